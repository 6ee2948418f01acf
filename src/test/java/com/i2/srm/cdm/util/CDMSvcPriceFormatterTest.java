/*
 * Checks that the dispatcher's cleanPriceFormatterLocaleCache empties the formatter's locale
 * cache: one format call fills the cache, then that call must leave it empty.
 */
package com.i2.srm.cdm.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.i2.srm.coreservices.framework.client.cci.dispatcher.RequestProcessor;

import org.junit.Test;

public class CDMSvcPriceFormatterTest {

    @Test
    public void cleanPriceFormatterLocaleCacheEmptiesTheCache() {
        CDMSvcPriceFormatter.format(1234.5, "de_DE");
        assertFalse(CDMSvcPriceFormatter._localeCache.isEmpty());
        new RequestProcessor(null).cleanPriceFormatterLocaleCache();
        assertTrue(CDMSvcPriceFormatter._localeCache.isEmpty());
    }
}
