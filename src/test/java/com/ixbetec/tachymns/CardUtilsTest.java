/*
 * Plain JUnit checks of CardUtils: the type chosen from the leading digits, and how numbers and
 * expiry text are grouped and cut.
 */
package com.ixbetec.tachymns;

import static com.ixbetec.tachymns.apis.CardUtils.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The card rules the donation form and its card preview rest on. */
public class CardUtilsTest {

    @Test
    public void detectsTypeAndGroupsTheNumber() {
        assertEquals(CardType.VISA_CARD, detectCardType("4111 11"));
        assertEquals(CardType.MASTER_CARD, detectCardType("5105105105105100"));
        assertEquals(CardType.MASTER_CARD, detectCardType("2221000000000009"));
        assertEquals(CardType.AMEX_CARD, detectCardType("3714"));
        assertEquals(CardType.DISCOVER_CARD, detectCardType("6011111111111117"));
        assertEquals(CardType.DISCOVER_CARD, detectCardType("6500"));
        assertEquals(CardType.UNKNOWN_CARD, detectCardType("9999"));

        // Twenty digits are cut to Visa's 16 and then grouped in four blocks of four.
        assertEquals("4111 1111 1111 1111", formatNumber("41111111111111119999", " "));
        // The typed separators are dropped first, and the ten digits fill two groups plus part of
        // a third.
        assertEquals("5105 1051 05", formatNumber("5105-1051 05", " "));
        assertEquals("3782 822463 10005", formatNumber("3782822463100059", " "));
        assertEquals("3782 82", formatNumber("378282", " "));
    }

    @Test
    public void formatsTheExpiry() {
        assertEquals("03", formatExpiry("03"));
        assertEquals("03/2", formatExpiry("032"));
        // Only the first four digits count: "03/275" becomes 03275, which gives "03/27".
        assertEquals("03/27", formatExpiry("03/275"));
        assertEquals("03/27", formatExpiry("03", "27"));
    }
}
