/*
 * Loads an XML protocol file into a DOM once, at construction, optionally validating it against
 * XML Schema, and then answers lookups for a service command by running XPath queries over that
 * document. getCommand reads the Application name, a deep copy of the command's Request/InputSet,
 * name-to-text maps from PriceFormat and DefaultQuantity, and, for a given result type, the
 * element names under the matching Reply/ResultSet. It bundles these with the document into a
 * Command. The class-wide logger's level is fixed once, from the CDM logger property, when the
 * class loads.
 */
package com.i2.srm.coreservices.framework.common.protocol;

import com.i2.srm.cdm.util.CDMSvcException;
import com.i2.srm.coreservices.framework.common.model.Command;
import com.i2.srm.coreservices.framework.common.util.CSVCFrameworkPropManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ServiceProtocolInfo implements ServiceProtocolInfoIF {

    /**
     * Shared by every instance and by the inner error handler; its level is set by the static
     * block below.
     */
    static Logger _logger = Logger.getLogger(ServiceProtocolInfo.class.getName());

    static {
        //set logging level values
        String level = CSVCFrameworkPropManager.getLoggerLevelValue();
        // A missing LOGGER_LEVEL property is treated as SEVERE; the java.util.logging-style names
        // are mapped onto log4j levels, so SEVERE becomes FATAL and FINER becomes DEBUG.
        if (level == null) {
            level = "SEVERE";
        }

        if (level.equals("SEVERE")) {
            _logger.setLevel(Level.FATAL);
        } else if (level.equals("WARNING")) {
            _logger.setLevel(Level.WARN);
        } else if (level.equals("INFO")) {
            _logger.setLevel(Level.INFO);
        } else if (level.equals("FINER")) {
            _logger.setLevel(Level.DEBUG);
        } else if (level.equals("OFF")) {
            _logger.setLevel(Level.OFF);
        } else {
            level = "SEVERE";
        }

    }

    static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    /**
     * Set once by loadXML and then only read; the same document is handed to every Command that
     * getCommand builds.
     */
    private Document _protocolDoc = null;
    /**
     * Read from the framework properties when each instance is created, before the constructor
     * calls loadXML; false when the key is absent or its value is anything but true, ignoring
     * case. loadXML may turn it off for this instance.
     */
    private boolean _validate = CSVCFrameworkPropManager.getBooleanValue("PROTOCOL_VALIDATION");

    /**
     * Gets the Logger Level
     *
     * @return Logger Level
     */
    public static Level getLoggerLevel(){
        // Returns null if no level was explicitly assigned, as log4j does for loggers that inherit
        // their level.
        return _logger.getLevel();
    }

    /**
     * Creates the protocol info by loading the given protocol file.
     *
     */
    public ServiceProtocolInfo(String protocolFileName) throws CDMSvcException {
        // Any parse or configuration failure surfaces as CDMSvcException, so a constructed
        // instance holds a parsed document.
        loadXML(protocolFileName);
    }

    /**
     * Gets a reference to this Command object. All values are
     * populated in a Command object and get returned to caller.
     *
     * @return Command
     */
    public Command getCommand(String serviceName, String commandName,
            String resultType) throws CDMSvcException {

        String applicationName = null;
        Node inputSetNode = null;
        int nodeListCount = 0;
        //elements under Request/PriceFormat
        HashMap priceFormattingHashMap = null;
        //elements under Request/DefaultQuantity
        HashMap defaultQTYhashMap = null;

        //list of element names under Reply/ResultSet
        ArrayList elementPathnameList = null;

        NodeList priceFormattingNodeList;
        NodeList defaultQtyNodeList;
        NodeList resultSetChildNodeList;
        Node tempChildNode;

        // get variables from protocol.xml
        if ((serviceName == null) || (commandName == null)) {
            // Missing keys are logged and answered with null rather than an exception, so callers
            // must check the result.
            _logger.fatal("ServiceProtocolInfo:getCommand(); input parameters serviceName or commandName is null. serviceName = " + serviceName + "; commandName = " + commandName);
            return null;
        }


        try {
            String sXPath = "//Application";
            Node node = XPathAPI.selectSingleNode(_protocolDoc, sXPath);
            if (node != null) {
                // Only the first Application element in the document is used, and its value is
                // taken from its first child node, normally its text.
                applicationName = node.getChildNodes().item(0).getNodeValue();
            }

            sXPath = "//Service[@Name='" + serviceName + "']/Command"
                    + "[@Name='" + commandName + "']/Request/InputSet";
            node = XPathAPI.selectSingleNode(_protocolDoc, sXPath);
            if (node != null) {
                // Deep clone so the Command gets its own subtree; edits to it do not change the
                // shared protocol document.
                inputSetNode = node.cloneNode(true);
            }

            sXPath = "//Service[@Name='" + serviceName + "']/Command"
                    + "[@Name='" + commandName + "']/Request/PriceFormat/child::*";
            priceFormattingNodeList = XPathAPI.selectNodeList(_protocolDoc, sXPath);
            if (priceFormattingNodeList != null) {
                priceFormattingHashMap = new HashMap();
                nodeListCount = priceFormattingNodeList.getLength();
                // Each child element becomes one entry keyed by its tag name with its first
                // child's value; for example <Decimals>2</Decimals> gives Decimals -> 2, an empty
                // element maps to null, and a repeated tag keeps the last value.
                for (int i = 0; i < nodeListCount; i++) {
                    node = priceFormattingNodeList.item(i);
                    String pfNodeName = node.getNodeName();
                    tempChildNode = node.getChildNodes().item(0);
                    String value = (tempChildNode != null) ? tempChildNode.getNodeValue() : null;
                    priceFormattingHashMap.put(pfNodeName, value);
                }
            }

            sXPath = "//Service[@Name='" + serviceName + "']/Command"
                    + "[@Name='" + commandName + "']/Request/DefaultQuantity/child::*";
            defaultQtyNodeList = XPathAPI.selectNodeList(_protocolDoc, sXPath);
            if (defaultQtyNodeList != null) {
                // The count is assigned inside the constructor call and serves as both the initial
                // capacity and the loop bound.
                defaultQTYhashMap = new HashMap(nodeListCount = defaultQtyNodeList.getLength());
                for (int i = 0; i < nodeListCount; i++) {
                    node = defaultQtyNodeList.item(i);
                    String priceMethod = node.getNodeName();
                    tempChildNode = node.getChildNodes().item(0);
                    String dfltQty = (tempChildNode != null) ? tempChildNode.getNodeValue() : null;
                    defaultQTYhashMap.put(priceMethod, dfltQty);
                }
            }

            // With a null result type the ResultSet lookup is skipped and the element list passed
            // on is null.
            if (resultType != null) {
                sXPath = "//Service[@Name='" + serviceName + "']/Command"
                        + "[@Name='" + commandName + "']/Reply/ResultSet" + "[@Type='"
                        + resultType + "']/child::*";
                resultSetChildNodeList = XPathAPI.selectNodeList(_protocolDoc, sXPath);
                nodeListCount = 0;
                if (resultSetChildNodeList != null) {
                    nodeListCount = resultSetChildNodeList.getLength();
                }

                // The list is created only when the matching ResultSet has at least one child, so
                // an empty ResultSet also yields null rather than an empty list.
                if (nodeListCount > 0) {
                    elementPathnameList = new ArrayList(nodeListCount);
                    for (int i = 0; i < nodeListCount; i++) {
                        // The cast holds because child::* selects only element nodes; names are
                        // collected in document order.
                        Element child = (Element) resultSetChildNodeList.item(i);
                        String nodeName = child.getNodeName();
                        elementPathnameList.add(nodeName);
                    }
                }
            }

        } catch (TransformerException x) {
            String errMsg = x.getMessage();
            _logger.fatal("EXCEPTION in ServiceProtocolInfo:getCommand() message = "
                    + errMsg);
            // XPath evaluation failures are rethrown as CDMSvcException carrying only the message.
            throw new CDMSvcException(x.getMessage());
        }

        return new Command(applicationName, serviceName, commandName, resultType,
                defaultQTYhashMap, _protocolDoc, inputSetNode,
                priceFormattingHashMap, elementPathnameList);

    }

    /** ****************************************************
     * This method loads the XML protocol file
     * into the _protocolDoc, a Document object.  When
     * validation is enabled, the XML is checked against its
     * XML Schema using a DOM Parser and a SAX ErrorHandler.
     *
     *
     */
    private void loadXML(String protocolFileName) throws CDMSvcException {

        try {

            DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();

            // Namespace awareness is needed for the JAXP schema-language attribute to apply during
            // validation.
            dbf.setNamespaceAware(true);

            // Checking for the ability to do Schema validation
            if (_validate) {
                try {
                    dbf.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
                } catch (IllegalArgumentException e) {
                    // A parser without JAXP schema support throws here; loading then continues
                    // without validation instead of failing.
                    _logger.warn("ServiceProtocolInfo::loadXML() Parser doesn't support XML Schema validation. Validation is set to FALSE. \n Exception message " + e.getMessage());
                    _validate = false;
                }
            }
            _logger.info("ServiceProtocolInfo:loadXML(); XML Schema validation is " + _validate);
            // Must follow the attribute check so that a failed check disables validation for this
            // parse.
            dbf.setValidating(_validate);
            File file = new File(protocolFileName);

            DocumentBuilder builder = dbf.newDocumentBuilder();
            // The handler makes recoverable validation errors abort the parse, which then reaches
            // the SAXException branch below.
            builder.setErrorHandler(new CSVCProtocolErrorHandler());

            _protocolDoc = builder.parse(file);
            file = null;

        } catch (ParserConfigurationException e) {
            _logger.fatal("ServiceProtocolInfo :loadXML()", e);
            throw new CDMSvcException(e.getMessage());
        } catch (SAXException e) {
            _logger.fatal("ServiceProtocolInfo :loadXML", e);
            throw new CDMSvcException(e.getMessage());
        } catch (IOException e) {
            _logger.fatal("ServiceProtocolInfo :loadXML()", e);
            throw new CDMSvcException(e.getMessage());
        }
    }

    /** ************************************************************
     * inner class CSVCProtocolErrorHandler for SAX Error handling
     *****************************************************************/
    private class CSVCProtocolErrorHandler implements ErrorHandler {

        public CSVCProtocolErrorHandler() {
        }

        /**
         * Warnings are only logged; parsing continues.
         */
        public void warning(SAXParseException x) throws SAXException {
            _logger.warn(" ServiceProtocolInfo::loadXML(); WARNING: " + x.getMessage());
            _logger.warn(" at line " + x.getLineNumber()
                    + " column " + x.getColumnNumber());
            _logger.warn(" in entity = " + x.getSystemId());
        }

        public void error(SAXParseException x) throws SAXException {
            _logger.fatal(" ServiceProtocolInfo::loadXML(); ERROR: " + x.getMessage());
            _logger.fatal(" at line " + x.getLineNumber()
                    + " column " + x.getColumnNumber());
            _logger.fatal(" in entity = " + x.getSystemId());
            // Rethrowing stops the parse, so builder.parse throws and loadXML reports a
            // CDMSvcException.
            throw x;
        }

        public void fatalError(SAXParseException x) throws SAXException {
            _logger.fatal(" ServiceProtocolInfo::loadXML(); FATAL ERROR: " + x.getMessage());
            _logger.fatal(" at line " + x.getLineNumber()
                    + " column " + x.getColumnNumber());
            _logger.fatal(" in entity = " + x.getSystemId());
            throw x;
        }
    }
}
