/*
 * Holds one service request: its application, service and command names, an XML input-set node
 * inside a protocol document, a default-quantity map, a free-form model object, and an attribute
 * map. That map uses "SEARCH_ATTR" for the input name/value map and "RESULT_ATTR" for the list of
 * result properties. Setting a string input attribute writes the value into the first element of
 * that name under the input-set node and mirrors it into the search map. An "orderQty" value also
 * overwrites every default quantity. The list overload only checks that the element exists and
 * then stores the list as the model, which dispatchers read back through getModel.
 */
package com.i2.srm.coreservices.framework.common.model;

import com.i2.srm.coreservices.framework.common.protocol.ServiceProtocolInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This call defines the structure and composition of the Command objects. Also contains a util method for logging and
 * format the underline model
 */
public class Command implements CommandIF {

    static Logger _logger = Logger.getLogger(Command.class.getName());

    /**
     * Its descendants are searched by tag name; when it is null, both setRequestInputAttribute
     * overloads log and return false.
     */
    private Node _inputSetNode = null;

    /**
     * In this class only the keys "SEARCH_ATTR" and "RESULT_ATTR" are stored.
     */
    protected Map _attributes = new HashMap();

    // Command name
    //
    private String _commandName = null;

    private String _applicationName = null;

    private String _serviceName = null;

    private String _resultType = null;

    /**
     * Its values are overwritten in place on an "orderQty" update, and its keys are kept; when it
     * is null, the update is skipped.
     */
    private HashMap _defaultQTYhashMap = null;

    /**
     * Used to create text nodes that get appended under the input-set node. Under DOM rules it
     * must be the document that owns that node, or appendChild fails with WRONG_DOCUMENT_ERR.
     */
    private final Document _protocolDoc;

    /**
     * Replaced by addModel and by the list overload of setRequestInputAttribute.
     */
    Object _model = null;

    public Command(String applicationName, String serviceName, String commandName, String resultType, HashMap defaultQTYhashMap, Document protocolDoc,
            Node inputSetNode, HashMap inputHashMap, ArrayList resultProps) {
        _applicationName = applicationName;
        _serviceName = serviceName;

        _commandName = commandName;
        _inputSetNode = inputSetNode;
        _defaultQTYhashMap = defaultQTYhashMap;
        // The given map object itself is stored, so later string attribute sets put into it; when
        // none is given, the search map is created on the first such set.
        if (inputHashMap != null) {
            setAttribute("SEARCH_ATTR", inputHashMap);
        }
        // Stored even when null, in which case getReplyResultAtributes returns null.
        setAttribute("RESULT_ATTR", resultProps);

        _protocolDoc = protocolDoc;
        _logger.setLevel(ServiceProtocolInfo.getLoggerLevel());
    }

    public String getName() {
        return _commandName;
    }

    public String getApplicationName() {
        return _applicationName;
    }

    public String getServiceName() {
        return _serviceName;
    }

    public HashMap getDefaultQTYs() {
        return _defaultQTYhashMap;
    }

    private Object getAttribute(String name) {
        return _attributes.get(name);
    }

    /**
     * The name is only checked to exist in the XML; the list is neither written to the XML nor to
     * the search map, and it replaces any earlier model.
     */
    public boolean setRequestInputAttribute(String name, ArrayList resultModel) {
        if (_inputSetNode == null) {
            _logger.fatal("Command::setRequestInputAttribute(); inputSet node is null for service = " + _serviceName + "; command = " + _commandName);
            return false;
        }
        // getElementsByTagName matches all descendants, not just direct children.
        NodeList nl = ((Element) _inputSetNode).getElementsByTagName(name);

        // In the command, this attribute does not exist
        if (nl == null || nl.getLength() < 1) {
            return false;
        }

        addModel(resultModel);

        return true;
    }

    public boolean setRequestInputAttribute(String name, String value) {
        return setRequestAttribute(_inputSetNode, name, value);
    }

    private void updateDefaultQTYs(String qty) {
        if(_defaultQTYhashMap == null)
            return;
        
        Set entries = _defaultQTYhashMap.entrySet();
        Iterator iter = entries.iterator();

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            // For example, {a=1, b=5} with orderQty "10" becomes {a=10, b=10}.
            entry.setValue(qty);
        }
    }
    
    private boolean setRequestAttribute(Node node, String name, String value) {
        if (_inputSetNode == null) {
            _logger.fatal("Command::setRequestInputAttribute(); inputSet node is null for service = " + _serviceName + "; command = " + _commandName);
            return false;
        }
        long timeStart = System.currentTimeMillis();
        NodeList nl = ((Element) node).getElementsByTagName(name);

        // In the command, this attribute does not exist
        if (nl == null || nl.getLength() < 1) {
            return false;
        }
        // Only the first match is updated, even when several elements share the name.
        Node n = nl.item(0);
        if (!n.hasChildNodes()) {
            n.appendChild(_protocolDoc.createTextNode(value));

        } else {
            // There should be only one attribute with this name in the command
            // object
            n.getFirstChild().setNodeValue(value);
        }

        long XMLtime = System.currentTimeMillis();
        // Mirrors the XML value so getRequestInputAtribute can read it without searching the DOM.
        HashMap searchAttr = (HashMap) getAttribute("SEARCH_ATTR");
        if (searchAttr == null) {
            // Getting some SearchAttributes is the first time
            setAttribute("SEARCH_ATTR", searchAttr = new HashMap());
        }
        searchAttr.put(name, value);

        //If the QTYs are updated, we set them into the HashMap
        if(name.equals("orderQty"))
            updateDefaultQTYs(value);   
        
        long endTime = System.currentTimeMillis();
        // Reports the DOM update time and the map update time separately.
        _logger.info("setRequestInputAttribute = " + name + " xml time = " + (XMLtime - timeStart) + " hashMap time = " + (endTime - XMLtime));

        return true;
    }

    public String getRequestInputAtribute(String name) {
        HashMap searchAttr = (HashMap) getAttribute("SEARCH_ATTR");
        return (String) ((searchAttr == null) ? null : searchAttr.get(name));
    }

    public HashMap getRequestInputAtributes() {
        return (HashMap) getAttribute("SEARCH_ATTR");
    }

    public ArrayList getReplyResultAtributes() {
        return (ArrayList) getAttribute("RESULT_ATTR");
    }

    private void setAttribute(String name, Object value) {
        _attributes.put(name, value);
    }

    /**
     * Writes the XML of the given node to standard output for
     * debugging/support purposes. It does NOT persist the xml.
     */
    public void logXML(Node node) {
        try {
            // A new factory and identity transformer are built on every call, and errors are
            // logged rather than thrown.
            TransformerFactory xformFactory = TransformerFactory.newInstance();
            Transformer idTransformer = xformFactory.newTransformer();

            Source input = new DOMSource(node);
            Result output = new StreamResult(System.out);
            idTransformer.transform(input, output);
        } catch (TransformerConfigurationException e) {
            _logger.fatal("EXCEPTION:", e);
        } catch (TransformerException e) {
            _logger.fatal("EXCEPTION:", e);
        }
    }

    public void toXML() {
        logXML(_inputSetNode);
    }

    public boolean validateXMLComand() {
        // Always reports the command as valid.
        return true;
    }

    /**
     * Sets the model, replacing any previous one.
     */
    public void addModel(Object model) {
        // Only one model is kept, so this overwrites whatever was set before.
        _model = model;
    }

    public Object getModel() {
        return _model;
    }

}
