package com.evtavan.util;

import java.util.UUID;

/**
 * A new random unique id, given by toString.
 */
public class RandomGuid {

    private final String guid = UUID.randomUUID().toString();

    public String toString() {
        return guid;
    }
}
