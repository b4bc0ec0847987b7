/*
 * Checks that readOptions takes a stored Boolean as given, even false, and keeps the default for a
 * key holding any other type.
 */
package io.github.zalmerel.themeimport;

import static org.junit.Assert.assertEquals;

import java.util.EnumSet;
import java.util.Map;

import org.junit.Test;

public class CatalogConfigTest {
    @Test
    public void storedBooleanWinsEvenWhenFalseAndOtherTypesKeepTheDefault() {
        assertEquals(EnumSet.complementOf(EnumSet.of(CatalogConfig.Option.WIDGET)),
                CatalogConfig.readOptions(Map.of("widget", false, "shop", "no", "home_video", true)));
    }
}
