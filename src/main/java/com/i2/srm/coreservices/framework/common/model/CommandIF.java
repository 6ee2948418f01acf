package com.i2.srm.coreservices.framework.common.model;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * This proposed API for commands. We should never want model-specific stuff (e.g.
 * CDMSvcAdvancedSearchModel) located in this class and probably the abstract super-class.
 */
public interface CommandIF {

    public String getName();

    public String getApplicationName();

    public String getServiceName();

    public HashMap getDefaultQTYs();

    /**
     * The list becomes the model only when the named element exists in the input set. Otherwise
     * this returns false.
     */
    public boolean setRequestInputAttribute(String name, ArrayList resultModel);

    public boolean setRequestInputAttribute(String name, String value);

    public String getRequestInputAtribute(String name);

    public HashMap getRequestInputAtributes();

    public ArrayList getReplyResultAtributes();

    public void logXML(Node node);

    public boolean validateXMLComand();

    /**
     * Each call replaces the model rather than adding to it.
     */
    public void addModel(Object model);

    public Object getModel();

    public void toXML();
}
