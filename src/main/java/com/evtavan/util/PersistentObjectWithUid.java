package com.evtavan.util;

public class PersistentObjectWithUid extends PersistentObject{

    /**
     * Leaves uid null until setUid is called.
     */
    protected PersistentObjectWithUid() {
        super();
    }

    protected PersistentObjectWithUid(boolean toGenerateUid) {
        super();
        // The flag is not read; this constructor always generates a uid.
        uid = new RandomGuid().toString();
    }

    private String uid;

    public String getUid() {
        return uid;
    }

    protected void setUid(String guid) {
        uid = guid;
    }

    /**
     * Equal only to PersistentObjectWithUid instances with the same uid. equals and hashCode both use
     * uid, so a null uid throws, and changing uid moves the object's hash.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PersistentObjectWithUid) ) return false;
        if (getUid().equals(((PersistentObjectWithUid) other).getUid()))
            return true;
        return false;
    }

    public int hashCode() {
        return getUid().hashCode();
    }

}
