package com.i2.srm.coreservices.framework.common.protocol;

import com.i2.srm.cdm.util.CDMSvcException;
import com.i2.srm.coreservices.framework.common.model.Command;

/**
 * Looks up one command from a protocol definition; ServiceProtocolInfo returns null when
 * serviceName or commandName is null.
 */
public interface ServiceProtocolInfoIF {

    /**
     * Gets a reference to a Command object. The attributes in this Command are
     *populated with the XML document and then the Command is returned to the caller.
     *
     * @return Command
     */
    public Command getCommand(String serviceName, String commandName, String resultType) throws CDMSvcException;
}
