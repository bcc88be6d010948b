/*
 * Plain JUnit checks, with no Robolectric runner, of how Utils.getBigDecimalValue reads an amount
 * from a page and how ACompte.getMessage maps a stored exception name to a BankUtils message.
 */
package fr.seldator.ebanking;

import static org.junit.Assert.assertEquals;

import ebanking.beans.Banque;
import ebanking.utils.Utils;

import fr.seldator.ebanking.beans.ACompte;
import fr.seldator.ebanking.utils.BankUtils;

import org.junit.Test;

/**
 * Rules that the app rests on: how a page's amount is read, and what a card's warning says.
 */
public class RulesTest {

    @Test
    public void onlyTheSeparatorBeforeTwoDigitsIsDecimal() {
        // The dot before three digits is grouping and is dropped, while the comma before two
        // digits is kept as the decimal.
        assertEquals("1234,56", Utils.getBigDecimalValue("1.234,56"));
        assertEquals("-12500.00", Utils.getBigDecimalValue("-12 500.00"));
    }

    private static ACompte card(String exception) {
        // Only the last argument, the exception's simple class name, matters here; null gives an
        // empty message.
        return new ACompte(1, "", "", Banque.BP, null, 0D, null, "", "", exception);
    }

    @Test
    public void aCardMessageTellsWhatStoppedItsRefresh() {
        assertEquals(BankUtils.MSG_AU, card("AuthentificationException").getMessage());
        assertEquals(BankUtils.MSG_EE, card("ParseException").getMessage());
        assertEquals(BankUtils.MSG_IO, card("SocketTimeoutException").getMessage());
        assertEquals("", card(null).getMessage());
    }
}
