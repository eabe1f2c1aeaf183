/*
 * Holds the drawable resource ids and CVV length that style a card view, with preset themes for
 * four card types plus a default. forCardType maps a CardUtils.CardType to one of these presets.
 * forCardNumber detects the type from the number, then picks background and chip drawables from a
 * hash of the first three characters and writes them into the preset it returns. The presets are
 * shared static instances, so values set by forCardNumber stay on them for later calls.
 */
package com.ixbetec.tachymns.apis;

import com.ixbetec.tachymns.R;

public class CardTheme {

    public static final CardTheme VISA_THEME = new CardTheme(
            R.drawable.card_color_round_rect_purple,
            R.drawable.chip,
            R.drawable.chip_inner,
            android.R.color.transparent,
            R.drawable.ic_billing_visa_logo,
            3
    );

    public static final CardTheme MASTERCARD_THEME = new CardTheme(
            R.drawable.card_color_round_rect_pink,
            R.drawable.chip_yellow,
            R.drawable.chip_yellow_inner,
            android.R.color.transparent,
            R.drawable.ic_billing_mastercard_logo,
            3
    );

    public static final CardTheme AMEX_THEME = new CardTheme(
            R.drawable.card_color_round_rect_green,
            android.R.color.transparent,
            android.R.color.transparent,
            R.drawable.img_amex_center_face,
            R.drawable.ic_billing_amex_logo1,
            4
    );
	
	public static final CardTheme DISCOVER_THEME = new CardTheme(
            R.drawable.card_color_round_rect_brown,
            android.R.color.transparent,
            android.R.color.transparent,
            android.R.color.transparent,
            R.drawable.ic_billing_discover_logo,
            3
    );

    public static final CardTheme DEFAULT_THEME = new CardTheme(
            R.drawable.card_color_round_rect_default,
            R.drawable.chip,
            R.drawable.chip_inner,
            android.R.color.transparent,
            android.R.color.transparent,
            3
    );
	
	/**
	 * Any type without its own case, including an unknown one, falls through to DEFAULT_THEME.
	 */
	public static CardTheme forCardType(CardUtils.CardType type)
	{
		switch (type)
		{
			case VISA_CARD:
				return VISA_THEME;
			case MASTER_CARD:
				return MASTERCARD_THEME;
			case AMEX_CARD:
				return AMEX_THEME;
			case DISCOVER_CARD:
				return DISCOVER_THEME;
			default:
				return DEFAULT_THEME;
		}
	}
	
	public static CardTheme forCardNumber(String number)
	{
		// A null or empty number skips card type detection entirely.
		if(number == null || number.length() < 1)
			return DEFAULT_THEME;
		CardTheme theme = forCardType(CardUtils.detectCardType(number));
		// A number that maps to DEFAULT_THEME, or one shorter than three characters, gets the
		// unchanged DEFAULT_THEME from the final return.
		if(theme != DEFAULT_THEME && number.length() >= 3) {
			// Pick background and chip colours from a hash of the first three digits
			int backgrounds[] = new int[]{
					R.drawable.card_color_round_rect_brown,
					R.drawable.card_color_round_rect_green,
					R.drawable.card_color_round_rect_pink,
					R.drawable.card_color_round_rect_purple,
					R.drawable.card_color_round_rect_blue
			};
			// Worked example: "411".hashCode() is 51540, so bgIndex is 51540 % 5 = 0 (brown) and
			// chipIndex is 51540 % 3 = 0 (chip and chip_inner). Flipping the sign keeps both
			// remainders non-negative for array indexing.
			int hashCode = number.substring(0, 3).hashCode();
			if(hashCode < 0)
				hashCode *= -1;
			int bgIndex = hashCode % backgrounds.length;
			// One chipIndex selects from both chip arrays, so the outer and inner chip drawables
			// stay paired; index 2 hides the chip with a transparent colour.
			int chipIndex = hashCode % 3;
			theme.setBackground(backgrounds[bgIndex]);
			int chipDrawables[] = new int[]{
					R.drawable.chip,
					R.drawable.chip_yellow,
					android.R.color.transparent
			};
			int chipInnerDrawable[] = new int[]{
					R.drawable.chip_inner,
					R.drawable.chip_yellow_inner,
					android.R.color.transparent
			};
			theme.setChipDrawable(chipDrawables[chipIndex]);
			theme.setChipInnerDrawable(chipInnerDrawable[chipIndex]);
			return theme;
		}
		return DEFAULT_THEME;
	}

    public CardTheme(int backgroundDrawable, int chipDrawable,
                     int chipInnerDrawable,
                     int logoCenterImage,
                     int logoImage, int cvvLength)
    {
        this.background = backgroundDrawable;
        this.chipDrawable = chipDrawable;
        this.chipInnerDrawable = chipInnerDrawable;
        this.logoCenterImage = logoCenterImage;
        this.logoImage = logoImage;
        this.cvvLength = cvvLength;
    }

    private int background;
    private int chipDrawable;
    private int chipInnerDrawable;
    private int logoImage;
    private int logoCenterImage;
    /**
     * Every constructor call overwrites this default with its cvvLength argument.
     */
    private int cvvLength = 3;

    public int getCvvLength() {
        return cvvLength;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public int getBackground() {
        return background;
    }

    public void setChipInnerDrawable(int chipInnerDrawable) {
        this.chipInnerDrawable = chipInnerDrawable;
    }

    public int getLogoCenterImage() {
        return logoCenterImage;
    }

    public void setChipDrawable(int chipDrawable) {
        this.chipDrawable = chipDrawable;
    }

    public int getChipInnerDrawable() {
        return chipInnerDrawable;
    }

    public int getChipDrawable() {
        return chipDrawable;
    }

    public int getLogoImage() {
        return logoImage;
    }
}
