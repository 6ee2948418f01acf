/*
 * Runs Pricing commands from the shipped protocol through RequestProcessor against the
 * example/catalog folder and checks the rows returned. command, run and runOnList build and
 * dispatch commands; column pulls one field from every row so that whole result lists compare in
 * order. Expected values rest on that catalog's data and on the current date through the price
 * validity check, so changing either, or the protocol, means updating the numbers here.
 */
package com.i2.srm.coreservices.framework.client.cci.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.i2.explore.xdapi.XDConnection;
import com.i2.srm.cdm.util.CDMSvcException;
import com.i2.srm.coreservices.framework.common.model.Command;
import com.i2.srm.coreservices.framework.common.protocol.ServiceProtocolInfo;
import com.i2.srm.coreservices.framework.common.protocol.ServiceProtocolInfoTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

public class RequestProcessorTest {

    private ServiceProtocolInfo _protocol;

    private RequestProcessor _processor;

    @Before
    public void setUp() throws CDMSvcException {
        // Rebuilt before each test so inputs set on one command never carry into the next.
        _protocol = new ServiceProtocolInfo(ServiceProtocolInfoTest.PROTOCOL);
        _processor = new RequestProcessor(new XDConnection("example/catalog"));
    }

    /** Builds a Pricing command with the given input names and values. */
    private Command command(String name, String... inputs) throws CDMSvcException {
        Command command = _protocol.getCommand("Pricing", name, "Default");
        // Inputs come in name/value pairs; assertTrue makes an unknown input name fail the test at
        // once instead of being dropped.
        for (int i = 0; i < inputs.length; i += 2) {
            assertTrue(command.setRequestInputAttribute(inputs[i], inputs[i + 1]));
        }
        return command;
    }

    private ArrayList run(String name, String... inputs) throws CDMSvcException {
        return _processor.processRequest(command(name, inputs));
    }

    /** Runs SubTotal or NormalizePrice on the given price list. */
    private ArrayList runOnList(String name, ArrayList priceList, String... inputs) throws CDMSvcException {
        Command command = command(name, inputs);
        // The price list goes in as an ArrayList value, not as text.
        assertTrue(command.setRequestInputAttribute("priceList", priceList));
        return _processor.processRequest(command);
    }

    private static ArrayList column(ArrayList rows, String field) {
        ArrayList values = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            // A row without the field adds null, so positions still line up, e.g. the subtotal
            // row's missing extendedPrice.
            values.add(((HashMap) rows.get(i)).get(field));
        }
        return values;
    }

    @Test
    public void priceResultTakesTheBreakAtTheQuantityAndLeavesExpiredPricesOut() throws CDMSvcException {
        ArrayList rows = run("PriceResult", "itemId", "ITEM-1");
        // Without orderQty each price type uses its default quantity of 1, so extendedPrice equals
        // unitPrice, and the default en_US locale formats it the same way.
        assertEquals(Arrays.asList("SUP-A", "SUP-A", "SUP-B"), column(rows, "supplierId"));
        assertEquals(Arrays.asList("12.50", "10.20", "10.00"), column(rows, "extendedPrice"));
        assertEquals(Arrays.asList("12.50", "10.20", "10.00"), column(rows, "formattedPrice"));
        // Nine fields, the reply result attributes listed in ServiceProtocolInfoTest.
        assertEquals(9, ((HashMap) rows.get(0)).size());

        // Setting orderQty also sets every price type's default quantity to 10, so the 10 break
        // applies: 11.00 × 10 = 110.00; de_DE writes the decimal separator as a comma, giving
        // "11,00".
        rows = run("PriceResult", "itemId", "ITEM-1", "supplierId", "SUP-A", "orderQty", "10", "locale", "de_DE");
        assertEquals(Arrays.asList("11.00", "10.20"), column(rows, "unitPrice"));
        assertEquals(Arrays.asList("110.00", "102.00"), column(rows, "extendedPrice"));
        assertEquals(Arrays.asList("11,00", "10,20"), column(rows, "formattedPrice"));
    }

    @Test(expected = CDMSvcException.class)
    public void priceResultOfANonNumericQuantityFails() throws CDMSvcException {
        // "ten" is not a whole number, so the quantity parse fails.
        run("PriceResult", "itemId", "ITEM-1", "orderQty", "ten");
    }

    @Test
    public void priceResultWithNormalizeCurrencyEndsInTheSubTotal() throws CDMSvcException {
        ArrayList rows = run("PriceResult", "itemId", "ITEM-1", "normalizeCurrency", "EUR");
        // A subtotal row follows the three converted rows: it has no extendedPrice, and its
        // subTotal is 11.25 + 9.18 + 10.00 = 30.43.
        assertEquals(Arrays.asList("11.25", "9.18", "10.00", null), column(rows, "extendedPrice"));
        assertEquals(Arrays.asList(null, null, null, "30.43"), column(rows, "subTotal"));
        assertEquals(Arrays.asList("EUR", "EUR", "EUR", "EUR"), column(rows, "currency"));
    }

    @Test
    public void normalizePriceAndSubTotalOfAPriceResultList() throws CDMSvcException {
        // The two ITEM-2 rows start in different currencies (see subTotalOfMixedCurrenciesFails)
        // and both end in GBP.
        ArrayList rows = runOnList("NormalizePrice", run("PriceResult", "itemId", "ITEM-2"), "normalizeCurrency", "GBP");
        assertEquals(Arrays.asList("37.60", "40.00"), column(rows, "unitPrice"));
        assertEquals(Arrays.asList("GBP", "GBP"), column(rows, "currency"));

        // At quantity 1 extendedPrice equals unitPrice, so the subtotal is 37.60 + 40.00 = 77.60.
        rows = runOnList("SubTotal", rows);
        assertEquals(Arrays.asList(null, null, "77.60"), column(rows, "subTotal"));
        assertEquals("GBP", ((HashMap) rows.get(2)).get("currency"));
    }

    @Test(expected = CDMSvcException.class)
    public void subTotalOfMixedCurrenciesFails() throws CDMSvcException {
        // Without normalizing first, the two ITEM-2 rows are in different currencies.
        runOnList("SubTotal", run("PriceResult", "itemId", "ITEM-2"));
    }

    @Test(expected = CDMSvcException.class)
    public void normalizePriceIntoAnUnknownCurrencyFails() throws CDMSvcException {
        // JPY has no row in the currencies table, so looking up its rate fails.
        runOnList("NormalizePrice", run("PriceResult", "itemId", "ITEM-2"), "normalizeCurrency", "JPY");
    }

    @Test
    public void lowestPriceComparesInTheBaseCurrency() throws CDMSvcException {
        // With no itemId, every item is priced at quantity 100 and one row per item is kept, the
        // cheapest once converted.
        ArrayList rows = run("LowestPrice", "orderQty", "100");
        assertEquals(Arrays.asList("ITEM-1", "ITEM-2"), column(rows, "itemId"));
        assertEquals(Arrays.asList("9.75", "47.00"), column(rows, "unitPrice"));
        assertEquals(Arrays.asList("975.00", "4700.00"), column(rows, "extendedPrice"));
    }

    @Test
    public void priceLookups() throws CDMSvcException {
        ArrayList rows = run("PriceDetails", "itemId", "ITEM-2");
        assertEquals(Arrays.asList("47.00", "45.00"), column(rows, "unitPrice"));
        assertEquals(9, ((HashMap) rows.get(0)).size());

        rows = run("ContractInformation", "itemId", "ITEM-1");
        assertEquals(Arrays.asList("C-100", "C-200"), column(rows, "contractId"));

        rows = run("PriceBreakInformation", "itemId", "ITEM-1", "priceType", "List");
        assertEquals(Arrays.asList("1", "1", "10", "100"), column(rows, "minQty"));
        assertEquals(Arrays.asList("12.50", "10.00", "11.00", "9.75"), column(rows, "unitPrice"));

        // ITEM-1 has two SUP-B rows, and the second is outside its validity range.
        rows = run("ValidatePrice", "itemId", "ITEM-1", "supplierId", "SUP-B");
        assertEquals(Arrays.asList("true", "false"), column(rows, "isValid"));

        // GetPriceTypes returns plain strings, not rows.
        assertEquals(Arrays.asList("List"), run("GetPriceTypes", "itemId", "ITEM-1", "supplierId", "SUP-B"));
        assertEquals(Arrays.asList("List", "Contract"), run("GetSupportedPriceTypes"));
        assertEquals(Arrays.asList("1", "0.90", "0.80"), column(run("GetCurrencyList"), "rate"));
        // An item with no price rows gives an empty list, not a failure.
        assertEquals(0, run("PriceDetails", "itemId", "ITEM-9").size());
    }

    @Test(expected = CDMSvcException.class)
    public void unknownCommandFails() throws CDMSvcException {
        run("Bogus");
    }

    @Test
    public void unknownServiceGivesNull() throws CDMSvcException {
        // A service other than Pricing comes back as null rather than as an exception.
        assertNull(_processor.processRequest(_protocol.getCommand("Catalog", "PriceResult", "Default")));
    }

    @Test(expected = CDMSvcException.class)
    public void catalogWithoutThePricesFileFails() throws CDMSvcException {
        // The src folder has no prices.csv, so the file read fails and query turns the IOException
        // into CDMSvcException.
        new RequestProcessor(new XDConnection("src")).processRequest(command("PriceDetails"));
    }
}
