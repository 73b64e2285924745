package com.evtavan.catalogue;

/**
 * Представляет исключение, возникающее при проверке значения свойства.
 */

public class ValidationException extends RuntimeException {
    /**
     * This is fixed at 1. Changing it prevents reading instances serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
