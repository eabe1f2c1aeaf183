package com.ixbetec.tachymns;

/**
 * Attribute arrays read by index. The ids must ascend along each array (res/values/attrs.xml
 * declares them in this order).
 */
public class Styleable {

    /** 0 expiry, 1 holder name, 2 number, 3 side, 4 outlines, 5 cvv, 6 flip enabled, 7 chip shown. */
    public static final int[] CreditCardView = {
            R.attr.cardExpiry,
            R.attr.cardHolderName,
            R.attr.cardNumber,
            R.attr.cardSide,
            R.attr.cardWithOutlines,
            R.attr.cvv,
            R.attr.flipEnabled,
            R.attr.showChip
    };
}
