/*
 * Static forms of PersistentObject's delete and persist, calling the object's hook before the
 * session, plus access to the current thread's session.
 */
package com.evtavan.util;

import org.hibernate.Session;

public class PersistentObjectManager {

    public static void delete(PersistentObject po){
        po.doDelete();
        HibernateUtil.currentSession().delete(po);
    }

    public static void persist(PersistentObject po){
        po.doPersist();
        HibernateUtil.currentSession().persist(po);
    }

    public static Session currentSession(){
        return HibernateUtil.currentSession();
    }

}
