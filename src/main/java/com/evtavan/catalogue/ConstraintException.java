package com.evtavan.catalogue;

/**
 * Представляет исключение, возникающее в процессе нарушения целостности базы данных.
 */


public class ConstraintException extends Exception {
    /**
     * This is fixed at 1. Changing it prevents reading instances serialized earlier.
     */
    private static final long serialVersionUID = 1L;
}
