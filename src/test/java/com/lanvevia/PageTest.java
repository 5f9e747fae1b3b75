/*
 * Checks Page's text lookup and its HTML page: a language without a table falls back to English, a
 * key without a text falls back to the key itself, and the page's lang attribute follows the same
 * choice.
 */
package com.lanvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the send page's texts in pt and en, English as the fallback. */
public class PageTest {

    @Test
    public void textsFallBackToEnglishThenToTheKey() {
        assertEquals("Pronto! O jogo está abrindo no relógio.", Page.t("pt", "okGame"));
        // German has no table, so the English text comes back.
        assertEquals("Done! The game is opening on the watch.", Page.t("de", "okGame"));
        assertEquals("nope", Page.t("pt", "nope"));
    }

    @Test
    public void thePageIsInTheWatchLanguageOrEnglish() {
        String pt = Page.html("pt");
        assertTrue(pt.startsWith("<!doctype html><html lang=\"pt\">"));
        assertTrue(pt.contains("<h1>Enviar para o relógio</h1>"));
        assertTrue(pt.contains("S=\"Enviando\""));
        assertTrue(Page.html("ja").startsWith("<!doctype html><html lang=\"en\">"));
    }
}
