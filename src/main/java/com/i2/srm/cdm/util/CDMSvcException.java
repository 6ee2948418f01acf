package com.i2.srm.cdm.util;

/**
 * The checked exception of the CDM services and of the framework that calls them.
 */
public class CDMSvcException extends Exception {

    /**
     * Only a message is carried, with no cause.
     */
    public CDMSvcException(String message) {
        super(message);
    }
}
