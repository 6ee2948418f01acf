package com.i2.srm.cdm.api.common;

import com.i2.explore.xdapi.XDConnection;
import com.i2.srm.cdm.api.pricing.CDMSvcPricingManager;

/**
 * Connects the CDM services to the catalog and hands out their managers.
 */
public class CDMSvcConnector {

    private XDConnection _xdConnection;

    public CDMSvcConnector(XDConnection xdConnection) {
        _xdConnection = xdConnection;
    }

    /**
     * Gets a pricing manager on this connector's catalog connection.
     */
    public CDMSvcPricingManager getPricingManager() {
        // Each call makes a new manager, and every manager shares this one connection.
        return new CDMSvcPricingManager(_xdConnection);
    }
}
