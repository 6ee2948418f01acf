/*
 * Holds two resource bundles loaded when the class is first used: the framework properties, which
 * the typed getters read, and the CDM service properties, read only for LOGGER_LEVEL. Each getter
 * swallows every exception, so a missing key or unparseable value yields its default of null,
 * false, 0 or 0.0 instead of failing.
 */
package com.i2.srm.coreservices.framework.common.util;

import java.util.ResourceBundle;

/**
 * Manages the reading of the framework properties
 * (config.i2.FRWSvcProperties) and the logger level from
 * config.i2.CDMSvcProperties.
 *
 */
public class CSVCFrameworkPropManager {

    protected static ResourceBundle _csvc_framework_props = ResourceBundle.getBundle("config.i2.FRWSvcProperties");
    
    protected static ResourceBundle _csvc_pricingAPI_props = ResourceBundle.getBundle("config.i2.CDMSvcProperties");
    
    public static ResourceBundle getProperties() {
        return(_csvc_framework_props);
    }
    
    /**
     * Unlike the getters, this lets a MissingResourceException for an unknown bundle name reach
     * the caller.
     */
    public static ResourceBundle getProperties(String propertiesfilename) {
        return(ResourceBundle.getBundle(propertiesfilename));
    }
    
    /**
     * Replaces only the framework bundle reference; the CDM bundle and the logger level are
     * untouched.
     */
    public static void reset() {
        _csvc_framework_props = ResourceBundle.getBundle("config.i2.FRWSvcProperties");
    }
    
     public static String getStringValue(String key) {
       String value = null;
       try { 
         value = _csvc_framework_props.getString(key);
       }
       catch (Exception e) { }
       return(value);
    }
       
    public static boolean getBooleanValue(String key) {
       boolean value = false;
       try { 
         // Only the text true, in any case, gives true; for example yes gives false.
         value = new Boolean(_csvc_framework_props.getString(key)).booleanValue();
       }
       catch (Exception e) { }
       return(value);
    }
    /**
     *  Get the logger level set in CDMSvcProperties
     * 
     * @return the logger level
     * 
     */
    public static String getLoggerLevelValue(){
        String value =null;
        //CDMSvcProperties
        try {
            value =_csvc_pricingAPI_props.getString("LOGGER_LEVEL");
        }catch (Exception e) {}
        return(value);
    }
     
    public static int getIntValue(String key) {
       int value = 0;
       try {
         // Integer.parseInt rejects surrounding spaces, so a value such as "12 " returns 0.
         value = Integer.parseInt(_csvc_framework_props.getString(key));
        }
       catch (Exception e) { }
       return(value);
    }
    public static float getFloatValue(String key) {
       float value = 0;
       try { 
         value = Float.parseFloat(_csvc_framework_props.getString(key));
       }
       catch (Exception e) { }
       return(value);
    }
}
