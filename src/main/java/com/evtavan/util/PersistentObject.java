/*
 * Base for stored objects: delete and persist run a subclass hook first, then hand the object to
 * the current thread's session.
 */
package com.evtavan.util;

public class PersistentObject {

    protected PersistentObject() {
    }

    final public void delete(){
        doDelete();
        HibernateUtil.currentSession().delete(this);
    }

    protected void doDelete(){};

    final public void persist(){
        doPersist();
        HibernateUtil.currentSession().persist(this);
    }

    protected void doPersist(){};

}
