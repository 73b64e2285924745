/*
 * Objects built through this constructor always get a fresh random uid.
 */
package com.evtavan.util;

public class PersistentObjectWithDefaultGeneratedUid extends PersistentObjectWithUid {
    protected PersistentObjectWithDefaultGeneratedUid() {
        super(true);
    }
}
