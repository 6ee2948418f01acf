/*
 * Routes a Command to a pricing operation and returns that operation's result list. processRequest
 * checks the command's service name and, for "Pricing", hands the command to
 * processPricingRequest. That method wraps the stored XDConnection in a new connector, gets the
 * pricing manager, and picks the manager call by the command name, passing in the command's search
 * attributes, result attributes, default quantities or model. An unknown service name is logged
 * and yields null, while an unknown pricing command name is logged and thrown as CDMSvcException.
 * cleanPriceFormatterLocaleCache does not touch the connection and only clears the formatter's
 * static locale cache.
 */
package com.i2.srm.coreservices.framework.client.cci.dispatcher;

import com.i2.explore.xdapi.XDConnection;
import com.i2.srm.cdm.api.common.CDMSvcConnector;
import com.i2.srm.cdm.api.pricing.CDMSvcPricingManager;
import com.i2.srm.cdm.util.CDMSvcException;
import com.i2.srm.cdm.util.CDMSvcPriceFormatter;
import com.i2.srm.coreservices.framework.common.model.Command;
import com.i2.srm.coreservices.framework.common.protocol.ServiceProtocolInfo;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * This call gets a command and dispatch it to the corresponding manager
 */
public class RequestProcessor implements RequestProcessorIF {
    /**
     * The logger is static and shared by all instances, and each constructor call resets its level
     * from ServiceProtocolInfo.
     */
    static Logger _logger = Logger.getLogger(RequestProcessor.class.getName());

    /**
     * Kept for the object's lifetime; each pricing request wraps it in a fresh CDMSvcConnector
     * rather than reusing one.
     */
    XDConnection _xdConnection;

    public RequestProcessor(XDConnection xdConnection) {
        _xdConnection = xdConnection;
        _logger.setLevel(ServiceProtocolInfo.getLoggerLevel());
    }

    /**
     * The service name is compared exactly and case-sensitively, and a null service name throws
     * NullPointerException from equals.
     */
    public ArrayList processRequest(Command command) throws CDMSvcException {
        ArrayList result = null;

        //  Based on the service's name, we delegate request to
        //  the corresponding dispatcher.
        //
        if (command.getServiceName().equals("Pricing")) {
            result = processPricingRequest(command);
        } else {
            _logger.fatal("ProcessRequest() service name = " + command.getServiceName() + " is unknown");
        }

        return result;
    }

    private ArrayList processPricingRequest(Command command) throws CDMSvcException {
        ArrayList resultList = null;

        CDMSvcConnector cdmSvcConnector = new CDMSvcConnector(_xdConnection);
        CDMSvcPricingManager svcPricingManager = cdmSvcConnector.getPricingManager();

        String commandName = command.getName();
        
        // Command names are matched exactly and case-sensitively; a null name throws
        // NullPointerException.
        if (commandName.equals("PriceResult")) {
            // getDefaultQTYs returns null when the command was built without a default-quantity
            // map.
            resultList = svcPricingManager.getPricingInfo(
                    command.getRequestInputAtributes(),
                    command.getReplyResultAtributes(),
                    command.getDefaultQTYs());
            // When currency normalization is requested, we also do a calculatedSubTotal for convenience
            // of the client
            //
            if (command.getRequestInputAtribute("normalizeCurrency") != null) {
                // Only the presence of "normalizeCurrency" in the search map matters, so a stored
                // value such as "false" still triggers the subtotal over the list just returned.
                resultList = svcPricingManager.getCalculatedSubTotal(resultList);
            }
        } else if (commandName.equals("SubTotal")) {
            // SubTotal and NormalizePrice take their list from the command's model, set through
            // addModel or the list overload of setRequestInputAttribute; a model that is not an
            // ArrayList fails with ClassCastException.
            resultList = svcPricingManager.getCalculatedSubTotal((ArrayList) command.getModel());
        } else if (commandName.equals("NormalizePrice")) {
            resultList = svcPricingManager.getNormalizedCurrencyList(
                    (ArrayList) command.getModel(),
                    command.getRequestInputAtributes());
        } else if (commandName.equals("ValidatePrice")) {
            resultList = svcPricingManager.getIsValidPriceList(command.getRequestInputAtributes());
        } else if (commandName.equals("GetPriceTypes")) {
            resultList = svcPricingManager.getAvailablePricingTypes(command.getRequestInputAtributes());
        } else if (commandName.equals("GetSupportedPriceTypes")) {
            // Needs no input from the command.
            resultList = svcPricingManager.getSupportedPriceTypes();
        } else if (commandName.equals("LowestPrice")) {
            resultList = svcPricingManager.getLowestPriceList(command.getRequestInputAtributes(), command.getReplyResultAtributes());
        } else if (commandName.equals("PriceDetails")) {
            resultList = svcPricingManager.getPriceDetailsOverview(command.getRequestInputAtributes(), command.getReplyResultAtributes());
        } else if (commandName.equals("ContractInformation")) {
            resultList = svcPricingManager.getContractDetails(command.getRequestInputAtributes(), command.getReplyResultAtributes());
        } else if (commandName.equals("PriceBreakInformation")) {
            resultList = svcPricingManager.getPriceBreaksList(command.getRequestInputAtributes(), command.getReplyResultAtributes());
        } else if (commandName.equals("GetCurrencyList")) {
            resultList = svcPricingManager.getListOfAvailableCurrencies(command.getReplyResultAtributes());
        } else {
            _logger.fatal("RequestProcessor:processPricingRequest() unknown ProcessName = " + commandName);
            // Unlike an unknown service, an unknown pricing command is both logged and thrown to
            // the caller.
            throw new CDMSvcException("ERROR: processPricingRequest() unknown ProcessName = " + commandName);
        }

        return resultList;
    }

    /**
     * Clears a static cache, so the effect reaches beyond this instance.
     */
    public void cleanPriceFormatterLocaleCache() {
        CDMSvcPriceFormatter.cleanLocaleCache();
    }

}
