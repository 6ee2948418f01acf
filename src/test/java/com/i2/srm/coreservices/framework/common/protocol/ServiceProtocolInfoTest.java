/*
 * Checks how ServiceProtocolInfo reads the shipped protocol into Command objects, that a protocol
 * breaking its schema is refused, how Command accepts and stores inputs, and two values read from
 * the framework properties. Each test builds its own ServiceProtocolInfo; only the schema test
 * writes a file, into a TemporaryFolder that JUnit removes afterwards.
 */
package com.i2.srm.coreservices.framework.common.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.i2.srm.cdm.util.CDMSvcException;
import com.i2.srm.coreservices.framework.common.model.Command;
import com.i2.srm.coreservices.framework.common.util.CSVCFrameworkPropManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceProtocolInfoTest {

    /**
     * Relative to the working directory; RequestProcessorTest reuses it, and the schema path is
     * derived from it by swapping .xml for .xsd.
     */
    public static final String PROTOCOL = "src/main/resources/config/i2/CDMSvcProtocol.xml";

    /**
     * JUnit requires a rule field to be public.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void commandFromTheShippedProtocol() throws CDMSvcException {
        Command command = new ServiceProtocolInfo(PROTOCOL).getCommand("Pricing", "PriceResult", "Default");
        assertEquals("CDMSvc", command.getApplicationName());
        // Default quantities are held per price type as strings.
        assertEquals("1", command.getDefaultQTYs().get("List"));
        assertEquals("1", command.getDefaultQTYs().get("Contract"));
        assertEquals("en_US", command.getRequestInputAtribute("locale"));
        assertEquals(Arrays.asList(new String[] {"itemId", "supplierId", "priceType", "contractId", "currency",
                "unitPrice", "quantity", "extendedPrice", "formattedPrice"}), command.getReplyResultAtributes());
    }

    @Test(expected = CDMSvcException.class)
    public void protocolBreakingTheSchemaFails() throws Exception {
        File protocol = _folder.newFile("broken.xml");
        String schema = new File(PROTOCOL.replace(".xml", ".xsd")).toURI().toString();
        // The file names the schema by a file URI so it resolves from the temporary folder; a
        // Service with no commands is meant to break that schema.
        Files.write(protocol.toPath(), ("<Protocol xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:noNamespaceSchemaLocation=\"" + schema + "\"><Service Name=\"Pricing\"/></Protocol>").getBytes("UTF-8"));
        new ServiceProtocolInfo(protocol.getPath());
    }

    @Test
    public void setRequestInputAttributeFillsTheInputSetAndTheInputs() throws CDMSvcException {
        Command command = new ServiceProtocolInfo(PROTOCOL).getCommand("Pricing", "PriceResult", "Default");
        assertTrue(command.setRequestInputAttribute("itemId", "ITEM-1"));
        // Setting the same input twice keeps the later value.
        assertTrue(command.setRequestInputAttribute("itemId", "ITEM-2"));
        assertTrue(command.setRequestInputAttribute("orderQty", "10"));
        // An input the command does not declare returns false and is not stored.
        assertFalse(command.setRequestInputAttribute("color", "red"));
        assertEquals("ITEM-2", command.getRequestInputAtribute("itemId"));
        assertFalse(command.getRequestInputAtributes().containsKey("color"));
        // Setting orderQty also sets every price type's default quantity.
        assertEquals("10", command.getDefaultQTYs().get("List"));
        assertEquals("10", command.getDefaultQTYs().get("Contract"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // toXML prints to System.out, so output is captured here and the original stream is
        // restored in finally even if toXML throws.
        System.setOut(new PrintStream(out));
        try {
            command.toXML();
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("<itemId>ITEM-2</itemId>"));
        assertTrue(out.toString().contains("<orderQty>10</orderQty>"));

        // An unknown command name still yields a Command, but it has no model and accepts no
        // inputs.
        Command unknown = new ServiceProtocolInfo(PROTOCOL).getCommand("Pricing", "NoSuchCommand", "Default");
        assertFalse(unknown.setRequestInputAttribute("priceList", new ArrayList()));
        assertNull(unknown.getModel());
    }

    @Test
    public void propertiesReaderGivesTheShippedValues() {
        assertTrue(CSVCFrameworkPropManager.getBooleanValue("PROTOCOL_VALIDATION"));
        assertEquals("SEVERE", CSVCFrameworkPropManager.getLoggerLevelValue());
    }
}
