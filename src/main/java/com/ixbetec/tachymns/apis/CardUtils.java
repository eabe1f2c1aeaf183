package com.ixbetec.tachymns.apis;

/**
 * Card type detection and the text formats of the card number and expiry.
 */
public class CardUtils {

    public enum CardType {
        VISA_CARD, MASTER_CARD, AMEX_CARD, DISCOVER_CARD, UNKNOWN_CARD
    }

    /**
     * The type follows the leading digits; anything but digits is ignored, so grouped text works.
     */
    public static CardType detectCardType(String number) {
        String digits = number.replaceAll("\\D", "");
        if (digits.startsWith("4"))
            return CardType.VISA_CARD;
        if (digits.matches("^(5[1-5]|2[2-7]).*"))
            return CardType.MASTER_CARD;
        if (digits.matches("^3[47].*"))
            return CardType.AMEX_CARD;
        if (digits.matches("^(6011|65|64[4-9]).*"))
            return CardType.DISCOVER_CARD;
        return CardType.UNKNOWN_CARD;
    }

    public static int getNumberLength(CardType type) {
        return type == CardType.AMEX_CARD ? 15 : 16;
    }

    /**
     * Groups the digits 4-4-4-4 (AMEX 4-6-5) joined by separator, cut to the type's length.
     */
    public static String formatNumber(String number, String separator) {
        String digits = number.replaceAll("\\D", "");
        CardType type = detectCardType(digits);
        if (digits.length() > getNumberLength(type))
            digits = digits.substring(0, getNumberLength(type));
        int[] groups = type == CardType.AMEX_CARD ? new int[]{4, 6, 5} : new int[]{4, 4, 4, 4};
        StringBuilder builder = new StringBuilder();
        int start = 0;
        for (int group : groups) {
            if (start >= digits.length())
                break;
            if (start > 0)
                builder.append(separator);
            int end = Math.min(start + group, digits.length());
            builder.append(digits, start, end);
            start = end;
        }
        return builder.toString();
    }

    public static String formatExpiry(String month, String year) {
        return formatExpiry(month + year);
    }

    /**
     * Digits past the month get a slash: "03" stays, "032" gives "03/2", "0327" gives "03/27".
     */
    public static String formatExpiry(String value) {
        String digits = value.replaceAll("\\D", "");
        if (digits.length() <= 2)
            return digits;
        return digits.substring(0, 2) + "/" + digits.substring(2, Math.min(4, digits.length()));
    }
}
