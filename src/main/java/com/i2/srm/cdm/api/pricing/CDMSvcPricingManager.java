/*
 * Answers pricing queries over the catalog's "prices" and "currencies" tables. Each public method
 * reads rows through query, which turns the connection's IOException into CDMSvcException. It then
 * filters, enriches or sorts the rows and narrows their fields with select. getApplicablePrices
 * picks one price break per item, supplier, price type and contract and adds quantity and
 * extendedPrice; getPricingInfo and getLowestPriceList build on it. Currency conversion divides by
 * the source rate and multiplies by the target rate, both read by getRates. Failures are logged at
 * fatal level and thrown as CDMSvcException through fail.
 */
package com.i2.srm.cdm.api.pricing;

import com.i2.explore.xdapi.XDConnection;
import com.i2.srm.cdm.util.CDMSvcException;
import com.i2.srm.cdm.util.CDMSvcPriceFormatter;
import com.i2.srm.coreservices.framework.common.util.CSVCFrameworkPropManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * The pricing service: looks prices and currencies up in the catalog's "prices"
 * and "currencies" tables, converts, totals and formats them. Every result is an
 * ArrayList; a row is a HashMap of String values.
 */
public class CDMSvcPricingManager {

    /**
     * Shared by all instances; query and fail write through it at fatal level just before
     * throwing.
     */
    static Logger _logger = Logger.getLogger(CDMSvcPricingManager.class.getName());

    /**
     * The amounts getNormalizedCurrencyList converts; a field a row lacks is skipped, so a
     * subtotal row, which holds subTotal but no unitPrice or extendedPrice, is converted as well.
     */
    private static final String[] AMOUNT_FIELDS = {"unitPrice", "extendedPrice", "subTotal"};

    /**
     * Set once by the constructor; every table read goes through it.
     */
    private XDConnection _xdConnection;

    public CDMSvcPricingManager(XDConnection xdConnection) {
        _xdConnection = xdConnection;
    }

    /**
     * PriceResult: the valid prices that apply at each price type's quantity, with
     * quantity, extendedPrice and, for a locale, formattedPrice; converted into
     * normalizeCurrency when it is given.
     */
    public ArrayList getPricingInfo(HashMap searchAttrs, ArrayList resultAttrs, HashMap defaultQTYs) throws CDMSvcException {
        // Passing defaultQTYs lets each price type use its own quantity; the other caller passes
        // null, so orderQty applies to every row there.
        ArrayList rows = getApplicablePrices(searchAttrs, defaultQTYs);
        String locale = (String) searchAttrs.get("locale");
        // The loop condition stops at once when no locale is given, so formattedPrice is added
        // only for a locale, and it is built from unitPrice, not extendedPrice.
        for (int i = 0; (locale != null) && (i < rows.size()); i++) {
            HashMap row = (HashMap) rows.get(i);
            row.put("formattedPrice", CDMSvcPriceFormatter.format(Double.parseDouble((String) row.get("unitPrice")), locale));
        }
        // Conversion runs after formatting, so getNormalizedCurrencyList formats the converted
        // unitPrice anew with the same locale; select runs last so conversion still sees currency
        // and every amount field.
        if (searchAttrs.get("normalizeCurrency") != null) {
            rows = getNormalizedCurrencyList(rows, searchAttrs);
        }
        return select(rows, resultAttrs);
    }

    /**
     * LowestPrice: for each item, the price that applies at orderQty (else 1) whose
     * unitPrice is lowest once converted into the base currency.
     */
    public ArrayList getLowestPriceList(HashMap searchAttrs, ArrayList resultAttrs) throws CDMSvcException {
        // Rates are read once per call; a row whose currency has no rate makes getRate throw and
        // the whole call fails.
        HashMap rates = getRates();
        // A LinkedHashMap keeps each item at the place of its first row even when a later, cheaper
        // row replaces the value; lowestBasePrices holds the converted price that later rows are
        // compared against.
        LinkedHashMap lowest = new LinkedHashMap();
        HashMap lowestBasePrices = new HashMap();
        ArrayList rows = getApplicablePrices(searchAttrs, null);
        for (int i = 0; i < rows.size(); i++) {
            HashMap row = (HashMap) rows.get(i);
            // Dividing by the row's rate expresses the price in units of rate 1, kept to ten
            // decimals so close prices still compare; e.g. 9.00 at rate 0.90 becomes
            // 10.0000000000, which loses to 9.75 at rate 1.
            BigDecimal basePrice = new BigDecimal((String) row.get("unitPrice"))
                    .divide(getRate(rates, row.get("currency")), 10, RoundingMode.HALF_UP);
            BigDecimal best = (BigDecimal) lowestBasePrices.get(row.get("itemId"));
            // Only a strictly lower price replaces the current one, so on a tie the first row read
            // is kept.
            if ((best == null) || (basePrice.compareTo(best) < 0)) {
                lowest.put(row.get("itemId"), row);
                lowestBasePrices.put(row.get("itemId"), basePrice);
            }
        }
        return select(new ArrayList(lowest.values()), resultAttrs);
    }

    /**
     * PriceDetails: every price row that matches the inputs, valid or not.
     */
    public ArrayList getPriceDetailsOverview(HashMap searchAttrs, ArrayList resultAttrs) throws CDMSvcException {
        // No validity check and no choice of price break here, so expired rows and every break row
        // are returned.
        return select(query("prices", searchAttrs), resultAttrs);
    }

    /**
     * ContractInformation: the matching price rows that have a contractId.
     */
    public ArrayList getContractDetails(HashMap searchAttrs, ArrayList resultAttrs) throws CDMSvcException {
        ArrayList rows = query("prices", searchAttrs);
        ArrayList contracts = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            HashMap row = (HashMap) rows.get(i);
            // A row counts as a contract price only when its contractId is non-empty.
            if (((String) row.get("contractId")).length() > 0) {
                contracts.add(row);
            }
        }
        return select(contracts, resultAttrs);
    }

    /**
     * PriceBreakInformation: the matching price rows in ascending minQty.
     */
    public ArrayList getPriceBreaksList(HashMap searchAttrs, ArrayList resultAttrs) throws CDMSvcException {
        ArrayList rows = query("prices", searchAttrs);
        // minQty is compared as a number, so "10" sorts after "9", where string order would put it
        // first; Collections.sort is stable, so rows with equal minQty keep the table's order.
        Collections.sort(rows, new Comparator() {
            public int compare(Object a, Object b) {
                return new BigDecimal((String) ((HashMap) a).get("minQty")).compareTo(new BigDecimal((String) ((HashMap) b).get("minQty")));
            }
        });
        return select(rows, resultAttrs);
    }

    /**
     * ValidatePrice: every matching price row with isValid "true" or "false".
     */
    public ArrayList getIsValidPriceList(HashMap searchAttrs) throws CDMSvcException {
        ArrayList rows = query("prices", searchAttrs);
        for (int i = 0; i < rows.size(); i++) {
            HashMap row = (HashMap) rows.get(i);
            // isValid is stored as the text "true" or "false", and the rows come back with all
            // their fields because this method takes no result fields.
            row.put("isValid", String.valueOf(isValid(row)));
        }
        return rows;
    }

    /**
     * GetPriceTypes: the distinct price types of the valid matching prices.
     */
    public ArrayList getAvailablePricingTypes(HashMap searchAttrs) throws CDMSvcException {
        ArrayList rows = query("prices", searchAttrs);
        ArrayList priceTypes = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            HashMap row = (HashMap) rows.get(i);
            // contains drops repeats and keeps first-seen order; types found only on rows that are
            // not valid today are left out.
            if (isValid(row) && !priceTypes.contains(row.get("priceType"))) {
                priceTypes.add(row.get("priceType"));
            }
        }
        return priceTypes;
    }

    /**
     * GetSupportedPriceTypes: the price types listed in SUPPORTED_PRICE_TYPES of
     * config.i2.CDMSvcProperties.
     */
    public ArrayList getSupportedPriceTypes() {
        // The value is split on commas without trimming, so "List, Contract" would yield "
        // Contract" with a leading space; the copy into a new ArrayList gives callers a list they
        // can grow, unlike the fixed-size one from Arrays.asList.
        String priceTypes = CSVCFrameworkPropManager.getProperties("config.i2.CDMSvcProperties").getString("SUPPORTED_PRICE_TYPES");
        return new ArrayList(Arrays.asList(priceTypes.split(",")));
    }

    /**
     * GetCurrencyList: every currency with its rate.
     */
    public ArrayList getListOfAvailableCurrencies(ArrayList resultAttrs) throws CDMSvcException {
        // Null criteria make the connection return every row of the table.
        return select(query("currencies", null), resultAttrs);
    }

    /**
     * NormalizePrice: a copy of each row with its amounts converted into attrs'
     * normalizeCurrency and its formattedPrice formatted anew.
     */
    public ArrayList getNormalizedCurrencyList(ArrayList priceList, HashMap attrs) throws CDMSvcException {
        // A null attrs map leaves currency null, so it fails the same way as a missing
        // normalizeCurrency.
        String currency = (attrs == null) ? null : (String) attrs.get("normalizeCurrency");
        if ((priceList == null) || (currency == null)) {
            throw fail("CDMSvcPricingManager::getNormalizedCurrencyList(); a price list and a normalizeCurrency are needed");
        }
        HashMap rates = getRates();
        // The target rate is resolved before the loop, so an unknown target currency fails even
        // for an empty list.
        BigDecimal targetRate = getRate(rates, currency);
        String locale = (String) attrs.get("locale");
        ArrayList normalized = new ArrayList(priceList.size());
        for (int i = 0; i < priceList.size(); i++) {
            // Each row is copied, so the caller's list keeps its original amounts; the copy is
            // shallow, which suffices because the values are Strings.
            HashMap row = new HashMap((HashMap) priceList.get(i));
            BigDecimal sourceRate = getRate(rates, row.get("currency"));
            for (int j = 0; j < AMOUNT_FIELDS.length; j++) {
                String amount = (String) row.get(AMOUNT_FIELDS[j]);
                if (amount != null) {
                    // Multiplying before dividing keeps precision; the result is rounded half-up
                    // to two places, e.g. 47.00 at rate 1 into rate 0.80 gives 47.00 × 0.80 / 1 =
                    // 37.60.
                    row.put(AMOUNT_FIELDS[j], new BigDecimal(amount).multiply(targetRate)
                            .divide(sourceRate, 2, RoundingMode.HALF_UP).toPlainString());
                }
            }
            // The currency is replaced only after the loop above, which has already read the
            // source rate from the old value.
            row.put("currency", currency);
            // Only rows that already had formattedPrice are formatted again, and only when attrs
            // gives a locale; otherwise any existing text keeps the unconverted amount.
            if ((row.get("formattedPrice") != null) && (locale != null)) {
                row.put("formattedPrice", CDMSvcPriceFormatter.format(Double.parseDouble((String) row.get("unitPrice")), locale));
            }
            normalized.add(row);
        }
        return normalized;
    }

    /**
     * SubTotal: the list's rows followed by a row holding subTotal, the sum of
     * their extendedPrice (a subtotal row has none), and their currency.
     */
    public ArrayList getCalculatedSubTotal(ArrayList priceList) throws CDMSvcException {
        if (priceList == null) {
            throw fail("CDMSvcPricingManager::getCalculatedSubTotal(); no price list; normalize the currency first");
        }
        // Starting from zero means an empty list yields just one row, with subTotal "0.00" and
        // currency null.
        BigDecimal subTotal = BigDecimal.ZERO;
        String currency = null;
        for (int i = 0; i < priceList.size(); i++) {
            HashMap row = (HashMap) priceList.get(i);
            // The first row fixes the currency and any later row in another currency fails the
            // whole call; a subtotal row from an earlier call carries a currency and is checked
            // like the rest.
            if ((currency != null) && !currency.equals(row.get("currency"))) {
                throw fail("CDMSvcPricingManager::getCalculatedSubTotal(); prices in " + currency + " and " + row.get("currency")
                        + "; normalize the currency first");
            }
            currency = (String) row.get("currency");
            // Rows without extendedPrice, such as an earlier subtotal row, add nothing.
            if (row.get("extendedPrice") != null) {
                subTotal = subTotal.add(new BigDecimal((String) row.get("extendedPrice")));
            }
        }
        HashMap total = new HashMap();
        // The sum is exact while adding and rounded once at the end, e.g. 11.25 + 9.18 + 10.00 =
        // 30.43.
        total.put("subTotal", subTotal.setScale(2, RoundingMode.HALF_UP).toPlainString());
        total.put("currency", currency);
        // The total is added to a new list that holds the same row maps, so the caller's list does
        // not grow.
        ArrayList result = new ArrayList(priceList);
        result.add(total);
        return result;
    }

    /**
     * For each item, supplier, price type and contract, the valid price break with the
     * largest minQty not above its quantity (defaultQTYs' value for the price type,
     * else orderQty, else 1), with quantity and extendedPrice.
     */
    private ArrayList getApplicablePrices(HashMap searchAttrs, HashMap defaultQTYs) throws CDMSvcException {
        // Parsed once for all rows: absent gives 1, and text that is not a whole number fails the
        // call.
        int orderQty = getQuantity(searchAttrs.get("orderQty"), 1);
        LinkedHashMap applicable = new LinkedHashMap();
        ArrayList rows = query("prices", searchAttrs);
        for (int i = 0; i < rows.size(); i++) {
            HashMap row = (HashMap) rows.get(i);
            // The quantity for a row is the defaultQTYs value for its priceType when there is one,
            // else orderQty.
            int quantity = getQuantity((defaultQTYs == null) ? null : defaultQTYs.get(row.get("priceType")), orderQty);
            // A row without minQty counts as 0, so it applies at any quantity.
            int minQty = getQuantity(row.get("minQty"), 0);
            // Rows that agree on all four fields compete for one slot; the LinkedHashMap keeps
            // groups in the order they first appear.
            String key = row.get("itemId") + "|" + row.get("supplierId") + "|" + row.get("priceType") + "|" + row.get("contractId");
            HashMap best = (HashMap) applicable.get(key);
            // A row wins when it is valid today, its minQty does not exceed the quantity, and its
            // minQty is strictly above the current best's. With breaks at 1, 10 and 100 and
            // quantity 10, the 10 break is kept whatever the row order. With equal minQty the
            // earlier row stays.
            if (isValid(row) && (minQty <= quantity) && ((best == null) || (getQuantity(best.get("minQty"), 0) < minQty))) {
                // The winning row is changed in place; extendedPrice is unitPrice × quantity
                // rounded half-up to two places, e.g. 11.00 × 10 = 110.00.
                row.put("quantity", String.valueOf(quantity));
                row.put("extendedPrice", new BigDecimal((String) row.get("unitPrice")).multiply(new BigDecimal(quantity))
                        .setScale(2, RoundingMode.HALF_UP).toPlainString());
                applicable.put(key, row);
            }
        }
        return new ArrayList(applicable.values());
    }

    private static int getQuantity(Object value, int defaultQuantity) throws CDMSvcException {
        try {
            // Null gives the default; otherwise the text must be a whole number, so "10" gives 10
            // while "ten" or "1.5" ends in CDMSvcException.
            return (value == null) ? defaultQuantity : Integer.parseInt((String) value);
        } catch (NumberFormatException e) {
            throw fail("CDMSvcPricingManager; quantity " + value + " is not a whole number");
        }
    }

    /** A price is valid when validFrom <= today <= validTo, an empty bound being open. */
    private static boolean isValid(HashMap row) {
        // Today is written as yyyy-MM-dd so that plain string comparison orders dates; the bounds
        // must use the same zero-padded form. It is recomputed on every call.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String validFrom = (String) row.get("validFrom");
        String validTo = (String) row.get("validTo");
        // Both bounds are inclusive, so a price is still valid on its validTo day.
        return ((validFrom.length() == 0) || (validFrom.compareTo(today) <= 0))
                && ((validTo.length() == 0) || (validTo.compareTo(today) >= 0));
    }

    private HashMap getRates() throws CDMSvcException {
        ArrayList rows = query("currencies", null);
        HashMap rates = new HashMap();
        for (int i = 0; i < rows.size(); i++) {
            HashMap row = (HashMap) rows.get(i);
            // Maps each currency code to its rate; if a currency appears twice, the later row's
            // rate wins.
            rates.put(row.get("currency"), new BigDecimal((String) row.get("rate")));
        }
        return rates;
    }

    private static BigDecimal getRate(HashMap rates, Object currency) throws CDMSvcException {
        BigDecimal rate = (BigDecimal) rates.get(currency);
        // A missing rate fails here rather than reaching the division as null.
        if (rate == null) {
            throw fail("CDMSvcPricingManager; currency " + currency + " is not in the currencies table");
        }
        return rate;
    }

    private ArrayList query(String table, HashMap criteria) throws CDMSvcException {
        try {
            return _xdConnection.query(table, criteria);
        } catch (IOException e) {
            // A failed read, such as a missing table file, is logged with its stack trace, and the
            // rethrown exception carries only the message.
            _logger.fatal("CDMSvcPricingManager::query(); table = " + table, e);
            throw new CDMSvcException(e.getMessage());
        }
    }

    /** Keeps only the result fields of each row; null result fields keep every field. */
    private static ArrayList select(ArrayList rows, ArrayList resultAttrs) {
        if (resultAttrs == null) {
            // Null result fields return the same list, not a copy.
            return rows;
        }
        ArrayList selected = new ArrayList(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            HashMap row = (HashMap) rows.get(i);
            HashMap fields = new HashMap();
            for (int j = 0; j < resultAttrs.size(); j++) {
                // Requested fields a row lacks are left out rather than set to null, so result
                // rows can differ in their keys.
                if (row.containsKey(resultAttrs.get(j))) {
                    fields.put(resultAttrs.get(j), row.get(resultAttrs.get(j)));
                }
            }
            selected.add(fields);
        }
        return selected;
    }

    /**
     * The exception is returned, not thrown, so callers write throw fail(...) and the compiler
     * sees that the path ends there.
     */
    private static CDMSvcException fail(String message) {
        _logger.fatal(message);
        return new CDMSvcException(message);
    }
}
