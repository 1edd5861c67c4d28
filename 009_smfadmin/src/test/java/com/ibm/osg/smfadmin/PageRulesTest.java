/*
 * Checks two things the console's pages depend on: how Utils.getLocale picks a locale from an
 * Accept-Language header, and how an HTMLTable writes a rowspan set for one of its cells.
 */
package com.ibm.osg.smfadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

/** Rules the console's pages rest on: the language picked from Accept-Language, merged table cells. */
public class PageRulesTest {

    @Test
    public void theLanguageOfHighestQualityIsPicked() {
        // The wildcard's q of 0.9 is higher than de's 0.8, yet de is expected, so only a named
        // language can win.
        assertEquals(new Locale("de"), Utils.getLocale("fr-CA;q=0.5, de;q=0.8, *;q=0.9"));
        Locale l = Utils.getLocale("zh-Hant-TW");
        assertEquals("zh", l.getLanguage());
        assertEquals("TW", l.getVariant());
        // A blank header is expected to fall back to the JVM's default locale.
        assertEquals(Locale.getDefault(), Utils.getLocale(" "));
    }

    @Test
    public void aRowSpanSetForACellIsWrittenWhenTheTableIsBuilt() {
        HTMLTable table = new HTMLTable(1, "packages", "package");
        table.createHeading(new String[] {"Package", "Importing bundles"});
        table.setRowSpan(0, 2, 0);
        table.createRow(new String[] {"org.example", "a"});
        table.createRow(new String[] {"b"});
        // The span is set before any row exists, yet the expected HTML shows it on the first row's
        // first cell; the one-value second row is expected to reference that cell through row0.
        String html = table.construct();
        assertTrue(html, html.contains("id=\"row0\" rowspan=\"2\">org.example</TD>"));
        assertTrue(html, html.contains("headers=\"package1 row0\" >b</TD>"));
    }
}
