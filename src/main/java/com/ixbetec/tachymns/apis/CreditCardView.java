/*
 * Draws a payment card with a front and a back face. It keeps the number, holder name, expiry and
 * CVV as strings and mirrors each into text views of the inflated view_creditcard layout. The XML
 * constructors inflate that layout, read styled attributes and push them through the setters.
 * setCardNumber detects the card type and restyles either through applyTheme or, for known types,
 * through a posted refreshCardStyle that also runs a circular reveal of the new background. The
 * theme comes from currentTheme, which uses a CardThemeSelector when one is set and
 * CardTheme.forCardNumber otherwise. Flipping runs two paired animations, one on the outline
 * container and one on the card container, and tracks the shown side in flipped.
 */
package com.ixbetec.tachymns.apis;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbetec.tachymns.R;

import effects.animation.reveal.RevealAnimationUtils;
import effects.animation.reveal.RevealAnimator;

public class CreditCardView extends FrameLayout {

    private CardUtils.CardType cardType;
    private String cardNumber;
    private String cardHolderName;
    private String expiry;
    private String cvv;
    private boolean flipEnabled;

    private CardThemeSelector themeSelector;

    /**
     * Lets a caller replace the number-to-theme mapping. Set it through setSelectorLogic; it takes
     * effect at the next applyTheme or refreshCardStyle.
     */
    interface CardThemeSelector
    {
        CardTheme themeForNumber(String cardNumber);
    }

    private boolean flipped;
    private boolean outlinesEnabled;

    /**
     * Holds the last background id passed to revealBackground, so a repeat call with the same id
     * skips the animation.
     */
    private int currentBackground;

    /**
     * setCardHolderName cuts holder names that are longer than this resource value.
     */
    int maxNameLength;


    public void revealCardBackground(View container, View target, int background) {
        revealBackground(container, target, background);
    }

    public CardUtils.CardType getCardType() {
        return cardType;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getCVV() {
        return cvv;
    }


    /**
     * The code-only constructor inflates the layout but applies no attributes or theme, so callers
     * must set the values themselves.
     */
    public CreditCardView(Context context) {
        super(context);
        initView();
    }

    public CreditCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public CreditCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    public void setSelectorLogic(CardThemeSelector selector)
    {
        themeSelector = selector;
    }

    /**
     * initView must run first, because every findViewById below needs the inflated layout.
     */
    private void readAttributes(AttributeSet attrs)
    {
        initView();

        TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.CreditCardView,
                0, 0
        );

        String cardHolderName = typedArray.getString(R.styleable.CreditCardView_cardHolderName);
        String expiry = typedArray.getString(R.styleable.CreditCardView_cardExpiry);
        String cardNumber = typedArray.getString(R.styleable.CreditCardView_cardNumber);
        outlinesEnabled = typedArray.getBoolean(R.styleable.CreditCardView_cardWithOutlines, true);
        flipEnabled = typedArray.getBoolean(R.styleable.CreditCardView_flipEnabled, true);
        if(!typedArray.getBoolean(R.styleable.CreditCardView_showChip, true))
        {
            View chipContnr = findViewById(R.id.chip_container);
            if(chipContnr != null)
                chipContnr.setVisibility(INVISIBLE);
        }
        // A cvv attribute that is absent or 0 becomes an empty CVV in setCVV(int). A cardSide of 0
        // shows the back; any other value keeps the front.
        int cvv = typedArray.getInt(R.styleable.CreditCardView_cvv, 0);
        int side = typedArray.getInt(R.styleable.CreditCardView_cardSide, 1);

        // The setters run after initView so their findViewById calls find the views. applyTheme
        // runs last so it sees the final card number.
        setCardNumber(cardNumber);
        setCVV(cvv);
        setCardExpiry(expiry);
        setCardHolderName(cardHolderName);
        if(side == 0)
            showBackWithoutAnimation();

        applyTheme();
        typedArray.recycle();
    }

    // Pads s on the right with the given character and cuts the result to exactly n characters.
    public static String padRight(String s, int n, char pad) {
        // For example, padRight("12", 3, 'X') builds "12" + "XXX" = "12XXX" and keeps "12X". A
        // longer input such as "1234" becomes "123".
        return (s + String.format("%" + n + "s", "").replace(" ", Character.toString(pad))).substring(0, n);
    }

    public void flipToBack() {
        animateFlip(false, false);
        // flipped changes as soon as the animation starts, not when it ends.
        flipped = true;
    }

    private void animateFlip(boolean toFront, boolean noAnimation) {

        final View outlinesContainer = findViewById(R.id.card_outline_container);
        final View outlineFront = findViewById(R.id.front_card_outline);
        final View outlineBack = findViewById(R.id.back_card_outline);

        final View cardFront = findViewById(R.id.front_card_container);
        final View cardBack = findViewById(R.id.back_card_container);
        final View cardContainer = findViewById(R.id.card_container);

        // Without animation, only the two card faces swap visibility; the outline views are left
        // as they are.
        if(noAnimation)
        {
            cardFront.setVisibility(toFront ? VISIBLE : GONE);
            cardBack.setVisibility(toFront ? GONE : VISIBLE);
            return;
        }

        FlipAnimation flipAnimation = new FlipAnimation(outlineFront, outlineBack, outlineFront.getWidth()/2, outlineBack.getHeight()/2);
        flipAnimation.setInterpolator(new OvershootInterpolator(0.5f));
        flipAnimation.setDuration(600);
        if(toFront)
            flipAnimation.swapViews();
        flipAnimation.setTranslationAxis(3);
        flipAnimation.setRotationAxis(2);
        // The outline and card animations share interpolator, duration and axes so the two layers
        // turn in step. Only the flip toward the front calls swapViews, and it does so on both
        // animations.
        outlinesContainer.startAnimation(flipAnimation);

        FlipAnimation animn = new FlipAnimation(cardFront, cardBack, cardFront.getWidth()/2, cardBack.getHeight()/2);
        animn.setInterpolator(new OvershootInterpolator(0.5f));
        animn.setDuration(600);
        if(toFront)
            animn.swapViews();
        animn.setTranslationAxis(3);
        animn.setRotationAxis(2);
        cardContainer.startAnimation(animn);


    }

    private void initView() {
        // Starting from the default background id means the first revealBackground call with any
        // other id animates.
        currentBackground = R.drawable.card_color_round_rect_default;
        cardNumber = "";

        // This is read here because setCardHolderName, called later from readAttributes, depends
        // on it.
        maxNameLength = getResources().getInteger(R.integer.card_name_len);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_creditcard, this, true);

    }


    public void showBackWithoutAnimation() {
        animateFlip(false, true);
        flipped = true;
    }

    public void revealBackground(final View container, final View target, final int newBackground) {

        // The target gets the new background at once and the reveal uncovers it. The container
        // takes the same background only when the reveal ends.
        target.setBackgroundResource(newBackground);

        if(currentBackground == newBackground)
            return;

        int cx = target.getLeft();
        int cy = target.getTop();
        // The radius is four times the larger side; for example, a 300 by 190 px target gives 1200
        // px, so the circle grows well past the view.
        int radius = Math.max(target.getWidth(), target.getHeight()) * 4;
        // Below Lollipop the platform has no circular reveal, so a library animator is used. A
        // Handler delay that matches the 1000 ms duration stands in for an end listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            RevealAnimator anim = RevealAnimationUtils.createCircularReveal(target, cx, cy, 0, radius);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(1000);
            // The no-argument Handler binds to the calling thread's Looper, so this branch must
            // run on a thread that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              container.setBackgroundResource(newBackground);
                                          }
                                      }, 1000

            );
            target.setVisibility(VISIBLE);
            anim.start();
        } else {
            Animator anim = android.view.ViewAnimationUtils.createCircularReveal(target, cx, cy, 0, radius);
            target.setVisibility(View.VISIBLE);
            anim.setDuration(1000);
            anim.start();
            anim.addListener(new AnimatorListenerAdapter() {
                                 @Override
                                 public void onAnimationEnd(Animator animation) {
                                     super.onAnimationEnd(animation);
                                     container.setBackgroundResource(newBackground);
                                 }
                             }

            );
        }
        // This is recorded before the animation finishes, so a second call with the same id during
        // the reveal only resets the target background.
        currentBackground = newBackground;
    }

    public void refreshCardStyle()
    {
        // The theme is read here so the reveal uses the same background that applyTheme sets.
        CardTheme theme = currentTheme();

        final View cardFront = findViewById(R.id.front_card_outline);
        final View outlineContainer = findViewById(R.id.card_outline_container);

        applyTheme();
        // The reveal runs only when both flipping and outlines are enabled; otherwise applyTheme
        // alone restyles the card.
        if(flipEnabled && outlinesEnabled)
            revealCardBackground(outlineContainer
                    , cardFront
                    , theme.getBackground());
    }

    public void applyTheme() {

        CardTheme theme = currentTheme();

        final View outlineContainer = findViewById(R.id.card_outline_container);

        View chipCont = findViewById(R.id.chip_container);
        View chipInner = findViewById(R.id.chip_inner_view);
        View backCardOutline = findViewById(R.id.back_card_outline);
        View frontCardOutline = findViewById(R.id.front_card_outline);

        // Chip and logo drawables are set on every call, but the card background goes onto the
        // outlines only when outlinesEnabled is true.
        chipCont.setBackgroundResource(theme.getChipDrawable());
        chipInner.setBackgroundResource(theme.getChipInnerDrawable());

        ImageView logoView = outlineContainer.findViewById(R.id.logo_img);
        ImageView logoCenter = outlineContainer.findViewById(R.id.logo_center_img);
        logoView.setImageResource(theme.getLogoImage());
        logoCenter.setImageResource(theme.getLogoCenterImage());
        // The back face has its own logo_img, so the logo is set on both sides.
        View cardBack = findViewById(R.id.back_card_container);
        logoView = cardBack.findViewById(R.id.logo_img);
        logoView.setImageResource(theme.getLogoImage());

        if(outlinesEnabled) {
            frontCardOutline.setBackgroundResource(theme.getBackground());
            backCardOutline.setBackgroundResource(theme.getBackground());
        }

    }

    public CardTheme currentTheme()
    {
        // A selector set through setSelectorLogic takes precedence; otherwise the number's
        // detected type picks the theme.
        if(themeSelector != null)
            return themeSelector.themeForNumber(cardNumber);
        return CardTheme.forCardNumber(cardNumber);
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void flipToFront() {
        animateFlip(true, false);
        flipped = false;
    }

    public void setCVV(int cvv) {
        // Zero maps to an empty string, which the back face then shows as "XXX".
        setCVV(cvv == 0 ? "" : Integer.toString(cvv));
    }

    public void setCVV(String cvv) {
        if(cvv == null)
            cvv = "";
        this.cvv = cvv;
        TextView cvvView = findViewById(R.id.back_card_cvv);
        // The back always shows at least three characters, padded with X; the front shows the raw
        // value.
        cvvView.setText(padRight(cvv, 3, 'X'));
        cvvView = findViewById(R.id.front_card_cvv);
        cvvView.setText(cvv);
    }

    public void setCardExpiry(String value) {
        // Null becomes an empty string and skips formatExpiry.
        this.expiry = value == null ? "" : CardUtils.formatExpiry(value);
        TextView expiryView = findViewById(R.id.front_card_expiry);
        expiryView.setText(this.expiry);
    }

    public void setCardHolderName(String value) {
        if(value == null)
            value = "";
        // For example, with a limit of 20, a 25-character name keeps only its first 20 characters.
        if(value.length() > maxNameLength)
            value = value.substring(0, maxNameLength);
        this.cardHolderName = value;
        TextView cardHolderName = findViewById(R.id.front_card_holder_name);
        cardHolderName.setText(value);
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber == null ? "" : cardNumber;
        this.cardType = CardUtils.detectCardType(this.cardNumber);
        String formattedNumber = CardUtils.formatNumber(this.cardNumber, " ");
        TextView cardNumberView = findViewById(R.id.front_card_number);
        cardNumberView.setText(formattedNumber);
        View cvvView = findViewById(R.id.front_card_cvv);
        // The front CVV field is visible only for AMEX_CARD and is gone for every other type.
        cvvView.setVisibility(this.cardType == CardUtils.CardType.AMEX_CARD ? VISIBLE : GONE);
        // Known types restyle through post, which defers refreshCardStyle and its reveal to a
        // later message-loop turn. Unknown types restyle at once through applyTheme, with no
        // reveal.
        if(this.cardType != CardUtils.CardType.UNKNOWN_CARD)
            post(new Runnable() {
                @Override
                public void run() {
                    refreshCardStyle();

                }
            });
        else
            applyTheme();
    }

}
