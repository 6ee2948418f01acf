package com.i2.srm.coreservices.framework.client.cci.dispatcher;

import com.i2.srm.cdm.util.CDMSvcException;
import com.i2.srm.coreservices.framework.common.model.Command;

import java.util.ArrayList;

/**
 * This call gets a command and dispatch it to the corresponding manager
 */
public interface RequestProcessorIF {

    /**
     * Callers must allow for a null result, which the Pricing-only implementation returns for
     * other services.
     */
    public ArrayList processRequest(Command command) throws CDMSvcException;

    public void cleanPriceFormatterLocaleCache();

}
