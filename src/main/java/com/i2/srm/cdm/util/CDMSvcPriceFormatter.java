package com.i2.srm.cdm.util;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * Formats prices for a locale, keeping one NumberFormat per locale in a cache.
 */
public class CDMSvcPriceFormatter {

    /**
     * This cache is shared by all callers, and the synchronized methods are its only writers.
     * Tests read it directly.
     */
    protected static HashMap _localeCache = new HashMap();

    /**
     * Formats the amount with two fraction digits for a locale written
     * language_country, such as "en_US" or "de_DE".
     */
    public static synchronized String format(double amount, String locale) {
        NumberFormat format = (NumberFormat) _localeCache.get(locale);
        if (format == null) {
            // A locale without "_" gets an empty country, e.g. "en".
            String[] parts = locale.split("_");
            format = NumberFormat.getNumberInstance(new Locale(parts[0], (parts.length > 1) ? parts[1] : ""));
            // Exactly two fraction digits are used, so 1234.5 in de_DE gives "1.234,50".
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);
            _localeCache.put(locale, format);
        }
        return format.format(amount);
    }

    /**
     * Empties the locale cache.
     */
    public static synchronized void cleanLocaleCache() {
        _localeCache.clear();
    }
}
