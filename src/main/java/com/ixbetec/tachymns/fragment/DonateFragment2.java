/*
 * Collects a card number, expiry, CVV, currency and amount for a donation, mirrors them on a card
 * preview, and charges the card through the Paystack SDK. One shared text watcher reformats and
 * checks each field as it changes and moves focus on when a field is complete, while a focus
 * listener turns the preview to its back for the CVV. The donate button runs validateForm, which
 * builds the Card kept in transactionRequestData, then opens a progress dialog whose AppUtils
 * handler receives status text, and chargeCard wraps that Card in a Charge that submitTransaction
 * sends. onCreateView has to run first, because it binds the views and creates the dialog builder
 * the other methods reuse.
 */
package com.ixbetec.tachymns.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixbetec.tachymns.HomeActivity;
import com.ixbetec.tachymns.R;
import com.ixbetec.tachymns.apis.CardTheme;
import com.ixbetec.tachymns.apis.CardUtils;
import com.ixbetec.tachymns.apis.CreditCardView;
import com.ixbetec.tachymns.util.AppUtils;
import com.github.silvestrpredko.dotprogressbar.DotProgressBar;

import co.paystack.android.Paystack;
import co.paystack.android.PaystackSdk;
import co.paystack.android.Transaction;
import co.paystack.android.exceptions.ExpiredAccessCodeException;
import co.paystack.android.model.Card;
import co.paystack.android.model.Charge;

import java.util.Calendar;

public class DonateFragment2 extends Fragment {
    private CreditCardView creditCardView;
    private Button donateButton;
    private Spinner currencySpinner;
    private EditText cardNumberEdit, cardExpiryEdit, cardCvvEdit, amountEdit;
    /**
     * Starts at 3 and is replaced by setCvvLength once a full card number is known; the CVV branch
     * of the watcher compares against it to decide when to move focus to the amount.
     */
    private int cvvLength = 3;
    /**
     * One watcher instance serves all four fields, so afterTextChanged tells them apart by
     * comparing the hashCode of the changed Editable with the hashCode of each field's current
     * text.
     */
    private TextWatcher cardTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (cardNumberEdit.getText().hashCode() == s.hashCode()) {
                int currPosition = cardNumberEdit.getSelectionEnd();
                int lengthBeforeTextChange = cardNumberEdit.getText().length();
                // The raw input is regrouped with spaces; the caret position and old length are
                // read first because setText below resets both.
                String text = CardUtils.formatNumber(s.toString(), " ");
                int lengthAfterTextChange = text.length();
                // The watcher is detached around setText because setting text on the field would
                // call afterTextChanged again for the same field.
                cardNumberEdit.removeTextChangedListener(this);


                cardNumberEdit.setText(text);
                String possibleCardNumber = text.replace(" ", "");
                CardUtils.CardType currentCardType = CardUtils.detectCardType(possibleCardNumber);
                // The caret is capped at the full formatted length for the detected type, 17
                // characters for the AMEX grouping and 19 for four groups of four.
                int cardLength = (currentCardType == CardUtils.CardType.AMEX_CARD) ?
                        "XXXX XXXXXX XXXXX".length() : "XXXX XXXX XXXX XXXX".length();
                cardNumberEdit.setSelection(text.length() > cardLength ? cardLength : text.length());
                cardNumberEdit.addTextChangedListener(this);

                // When the text did not grow, as after a deletion inside the number, the caret
                // goes back to where the user was instead of jumping to the end; e.g. 9 characters
                // with the caret at 3, one deleted, gives 8 and the caret returns to 3.
                if (lengthAfterTextChange <= lengthBeforeTextChange && currPosition < lengthAfterTextChange) {
                    cardNumberEdit.setSelection(currPosition);
                }

                creditCardView.setCardNumber(text);

                // Once the digit count equals the full length for the detected type, the CVV
                // length is taken from the card theme and focus moves on to the expiry field.
                if (possibleCardNumber.length() == CardUtils.getNumberLength(currentCardType)) {
                    CardTheme cardTheme = CardTheme.forCardNumber(text);
                    setCvvLength(cardTheme.getCvvLength());
                    cardExpiryEdit.requestFocus();
                }


            } else if (cardExpiryEdit.getText().hashCode() == s.hashCode()) {
                // The slash is stripped so the digits can be split again; the first two are the
                // month and anything after them is the year.
                String text = s.toString().replace("/", "");
                String y = "";
                if (text.length() >= 2) {
                    String m = text.substring(0, 2);
                    if (text.length() > 2) {
                        y = text.substring(2);
                    }
                    int month = Integer.parseInt(m);
                    // A month outside 1 to 12 sets an error and returns before reformatting, so
                    // the field keeps what was typed.
                    if (month <= 0 || month >= 13) {
                        cardExpiryEdit.setError(getString(R.string.error_invalid_month));
                        return;
                    }

                    if (text.length() >= 4) {
                        int year = Integer.parseInt(y);
                        Calendar cal = Calendar.getInstance();
                        int yr = cal.get(Calendar.YEAR);
                        int mon = cal.get(Calendar.MONTH) + 1;
                        // Two-digit year is placed in the current millennium
                        year = ((yr / 1000) * 1000) + year;
                        // Example: entry 0230 gives month 2 and year 30 added to the thousands of
                        // the current year; it counts as expired if that year is earlier than the
                        // current one, or equal with month 2 before the current month.
                        if ((year < yr) || (year == yr && month < mon)) {
                            cardExpiryEdit.setError(getString(R.string.error_card_expired));
                            return;
                        }
                    }
                    // Only the month stays in text; the year goes to formatExpiry separately as y.
                    text = m;
                }

                int lengthBeforeTextChange = cardExpiryEdit.getText().length();
                int currPosition = cardExpiryEdit.getSelectionEnd();
                text = CardUtils.formatExpiry(text, y);
                cardExpiryEdit.removeTextChangedListener(this);
                cardExpiryEdit.setText(text);
                cardExpiryEdit.setSelection(text.length());
                cardExpiryEdit.addTextChangedListener(this);
                int lengthAfterTextChange = text.length();
                // Same caret restore as in the card number branch, applied after the expiry is
                // reformatted.
                if (lengthAfterTextChange <= lengthBeforeTextChange && currPosition < lengthAfterTextChange) {
                    cardExpiryEdit.setSelection(currPosition);
                }


                creditCardView.setCardExpiry(text);
                // A five-character expiry counts as complete, which moves focus to the CVV field.
                if (text.length() == 5) {
                    cardCvvEdit.requestFocus();
                }
            } else if (cardCvvEdit.getText().hashCode() == s.hashCode()) {
                // The CVV is mirrored on the preview as typed, and focus moves to the amount once
                // it reaches cvvLength digits.
                creditCardView.setCVV(s.toString());
                if (s.length() == cvvLength)
                    amountEdit.requestFocus();
            } else if (amountEdit.getText().hashCode() == s.hashCode()) {
                // The button label joins the donate text, the selected currency and the typed
                // amount; only edits to the amount field rebuild it, so choosing another currency
                // alone leaves the label as it was.
                String donateAmount = getResources().getString(R.string.donate_text);
                String currencyCode = currencySpinner.getSelectedItem().toString().trim();
                String amountString = donateAmount + " " + currencyCode + " " + s.toString();

                donateButton.setText(amountString);
            }
        }
    };

    private View.OnClickListener donateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.DonateButton:

                    if (validateForm()) {
                        // The progress dialog is shown before charging because it creates
                        // progressHandler, which the submitTransaction callbacks use to report the
                        // outcome.
                        showProgressDialog();
                        progressHandler.showMessage("Performing Transaction ... Please Wait");
                        progressHandler.showProgress();
                        // The charge only starts when request data was built in validateForm and
                        // its isValid() check passes.
                        if (transactionRequestData != null && transactionRequestData.isValid()) {
                            chargeCard(currencySpinner.getSelectedItem().toString().trim(), amountEdit.getText().toString());
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds a new Charge around the Card from validateForm and sends it; onError also calls this
     * again to resubmit.
     */
    private void chargeCard(String currency, String amount) {
        transactionRequest = new Charge();
        transactionRequest.setCard(transactionRequestData);
        transactionRequest.setEmail("noreply@donations.example");
        transactionRequest.setCurrency(currency);
        // The whole-number amount is converted to the currency's smallest unit by multiplying by
        // 100, e.g. "500" becomes 50000.
        transactionRequest.setAmount(Integer.parseInt(amount) * 100);
        transactionRequest.setSubaccount("ACCT_YOUR_SUBACCOUNT_CODE");
        // Sets the bearer of the charge to the subaccount set on the line above.
        transactionRequest.setBearer(Charge.Bearer.subaccount);
        submitTransaction();
    }

    /**
     * The CVV field is cut down first if it already holds more than the new length, because the
     * length filter set next limits later input and does not shorten existing text.
     */
    private void setCvvLength(int length) {
        if (cardCvvEdit != null && cardCvvEdit.getText().toString().length() > length) {
            cardCvvEdit.setText(cardCvvEdit.getText().toString().substring(0, length));
        }

        // setFilters replaces every filter on the field, so this length filter ends up as the only
        // one.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);
        cardCvvEdit.setFilters(FilterArray);

        cvvLength = length;

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append("X");
        }
        // The hint shows one X per allowed digit, e.g. "XXXX" for a length of 4.
        String hint = builder.toString();
        cardCvvEdit.setHint(hint);

    }

    /**
     * hasFocus is not read, so the branch for a field runs both when it gains focus and when it
     * loses it.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            switch (view.getId()) {

                case R.id.CardNumberView:
                    updateCardState(true);
                    cardNumberEdit.selectAll();
                    break;
                case R.id.CardExpiryView:
                    updateCardState(true);
                    cardExpiryEdit.selectAll();
                    break;
                case R.id.CardCvvView:
                    updateCardState(false);
                    cardCvvEdit.selectAll();
                    break;
                case R.id.AmountView:
                    updateCardState(true);
                    amountEdit.selectAll();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * AMEX cards keep their CVV on the front and are never flipped here. For other cards, front
     * fields flip a flipped preview back, and the CVV field (front false) flips it to the back if
     * it is not flipped already.
     */
    private void updateCardState(boolean front) {
        if (creditCardView.getCardType() == CardUtils.CardType.AMEX_CARD || front) {
            if (creditCardView.getCardType() != CardUtils.CardType.AMEX_CARD && front && creditCardView.isFlipped()) {
                creditCardView.flipToFront();
            }
            return;
        }

        if (!creditCardView.isFlipped())
            creditCardView.flipToBack();
    }


    /**
     * Built by validateForm and wrapped by chargeCard into transactionRequest; transactionResponse
     * is set only by the beforeValidate callback.
     */
    private Card transactionRequestData;
    private Charge transactionRequest;
    private Transaction transactionResponse;
    /**
     * Created once in onCreateView and reused for both the progress and success dialogs, so each
     * dialog sets its title and view again before create.
     */
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog progressDialog;
    private AppUtils progressHandler;

    private void submitTransaction() {
        // Cleared on each submit, so the failure message can tell whether beforeValidate was
        // reached during this attempt.
        transactionResponse = null;
        // Without a valid public key the SDK throws here instead of calling onError.
        try {
        // Results arrive through the callback, so the progress dialog stays open until onSuccess
        // or onError handles it.
        PaystackSdk.chargeCard(getActivity(), transactionRequest, new Paystack.TransactionCallback() {
            // Charge succeeded
            @Override
            public void onSuccess(Transaction transaction) {
                showSuccessDialog();
            }

            // Keeps the pending transaction
            @Override
            public void beforeValidate(Transaction transaction) {
                transactionResponse = transaction;
            }

            // Charge failed
            @Override
            public void onError(Throwable error, Transaction transaction) {
                // Expired access codes rebuild the request and resubmit instead of reporting, so the
                // progress dialog stays up.
                if (error instanceof ExpiredAccessCodeException) {
                    chargeCard(currencySpinner.getSelectedItem().toString(), amountEdit.getText().toString());
                    return;
                }

                // Errors leave the progress dialog open and report through progressHandler inside
                // it.
                progressHandler.hideProgress();

                // The wording depends on whether beforeValidate stored a transaction before the
                // error.
                if (transactionResponse == null) {
                    progressHandler.showMessage("Donation Failed: " + error.getMessage());
                } else {
                    progressHandler.showMessage("Transaction concluded with error: " + error.getMessage());
                }
            }

        });
        } catch (RuntimeException error) {
            progressHandler.hideProgress();
            progressHandler.showMessage("Donation Failed: " + error.getMessage());
        }
    }

    /**
     * Each call inflates a new progress view and replaces progressHandler with an AppUtils bound
     * to its bar and status text.
     */
    private void showProgressDialog() {
        dialogBuilder.setTitle("Progress");

        View dialogView = View.inflate(getContext(), R.layout.small_progress_bar, null);
        DotProgressBar progressBar = (DotProgressBar) dialogView.findViewById(R.id.progressBar);
        TextView progressStatus = (TextView) dialogView.findViewById(R.id.progressStatus);
        progressHandler = new AppUtils(getActivity(), progressBar, progressStatus);

        // Cancel only closes the dialog; this code does not stop a charge that is already running.
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        dialogBuilder.setView(dialogView);
        progressDialog = dialogBuilder.create();
        // Touches outside the dialog do not close it, so it closes only through Cancel or when the
        // success dialog replaces it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }

        });
    }

    /**
     * Closes the progress dialog and builds a success dialog in code, with a message and an OK
     * button that opens HomeActivity.
     */
    private void showSuccessDialog() {
        progressDialog.dismiss();
        dialogBuilder.setTitle("Payment Successful");

        LinearLayout messageLayout = new LinearLayout(getContext());
        messageLayout.setOrientation(LinearLayout.VERTICAL);
        int spacing = getResources().getDimensionPixelSize(R.dimen.small_margin);
        messageLayout.setPadding(spacing, spacing, spacing, spacing);

        TextView messageView = new TextView(getContext());
        messageView.setText(getResources().getString(R.string.donate_success_message));
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.large_font));
        messageLayout.addView(messageView);

        // The button's style is applied through both a themed context and the default style
        // argument so its text appearance comes from that style.
        Button button = new Button(new ContextThemeWrapper(getContext(),
                R.style.button_text),
                null, R.style.button_text
        );
        int buttonWidth = getResources().getDimensionPixelSize(R.dimen.success_button_size);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.END;
        button.setLayoutParams(layoutParams);

        Drawable backgroundDrawable = getResources().getDrawable(R.drawable.blue_button);
        button.setBackground(backgroundDrawable);
        button.setBackgroundColor(getResources().getColor(R.color.green_continue));
        button.setTextColor(getResources().getColor(R.color.white));
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setText(getResources().getString(android.R.string.ok));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                startActivity(intent);
            }
        });

        messageLayout.addView(button);

        dialogBuilder.setView(messageLayout);
        AlertDialog progressDialog = dialogBuilder.create();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // The shared builder still holds the Cancel button set for the progress dialog, so the
        // dialog's own buttons are hidden and the OK button in the layout is the only action.
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
    }

    /**
     * Checks run in order and the first failure returns false with an error on the field
     * concerned: network, number, number check validNumber(), CVV, CVV check validCVC(), expiry, amount, NGN
     * minimum.
     */
    private boolean validateForm() {

        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showSnackbar(cardNumberEdit, getResources().getString(R.string.error_no_internet));
            return false;
        }

        if (TextUtils.isEmpty(creditCardView.getCardNumber())) {
            cardNumberEdit.setError("Empty Card Number");
            return false;
        }

        // The card starts with the number only, with month and year 0 and an empty CVC; the steps
        // below fill these in and check each one in turn.
        transactionRequestData = new Card.Builder(creditCardView.getCardNumber().replace(" ", ""), 0, 0, "")
                .build();
        if (!transactionRequestData.validNumber()) {
            cardNumberEdit.setError("Invalid Card Number");
            return false;
        }

        if (TextUtils.isEmpty(creditCardView.getCVV())) {
            cardCvvEdit.setError("Empty CVV");
            return false;
        }

        transactionRequestData.setCvc(creditCardView.getCVV());
        if (!transactionRequestData.validCVC()) {
            cardCvvEdit.setError("Invalid CVV");
            return false;
        }

        // Month and year come from the preview's expiry text split at the slash, e.g. "05/27"
        // gives month 5 and year 27.
        transactionRequestData.setExpiryMonth(Integer.valueOf(Integer.parseInt(creditCardView.getExpiry().split("/")[0])));
        transactionRequestData.setExpiryYear(Integer.valueOf(Integer.parseInt(creditCardView.getExpiry().split("/")[1])));
        if (!transactionRequestData.validExpiryDate()) {
            AppUtils.showSnackbar(cardExpiryEdit, "Invalid Expiry Date");
            return false;
        }

        if (TextUtils.isEmpty(amountEdit.getText().toString())) {
            amountEdit.setError("Enter Amount");
            return false;
        }

        // Only NGN has a minimum here; amounts in other currencies pass once they are not empty.
        if(currencySpinner.getSelectedItem().toString().trim().equals("NGN") && Integer.parseInt(amountEdit.getText().toString()) < 100){
            amountEdit.setError("Minimum Donation Amount is NGN 100");
            return false;
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view and listener the other methods use, so the watcher, focus and click
        // handlers depend on this having run.
        View theView = inflater.inflate(R.layout.fragment_paystack_donate_simple, container, false);

        creditCardView = (CreditCardView) theView.findViewById(R.id.credit_card_view);
        donateButton = (Button) theView.findViewById(R.id.DonateButton);
        cardNumberEdit = (EditText) theView.findViewById(R.id.CardNumberView);
        cardExpiryEdit = (EditText) theView.findViewById(R.id.CardExpiryView);
        cardCvvEdit = (EditText) theView.findViewById(R.id.CardCvvView);
        amountEdit = (EditText) theView.findViewById(R.id.AmountView);

        // The same watcher is attached to all four fields, which is why its branches compare
        // Editables.
        cardNumberEdit.addTextChangedListener(cardTextWatcher);
        cardExpiryEdit.addTextChangedListener(cardTextWatcher);
        cardCvvEdit.addTextChangedListener(cardTextWatcher);
        amountEdit.addTextChangedListener(cardTextWatcher);

        cardNumberEdit.setOnFocusChangeListener(focusChangeListener);
        cardExpiryEdit.setOnFocusChangeListener(focusChangeListener);
        cardCvvEdit.setOnFocusChangeListener(focusChangeListener);
        amountEdit.setOnFocusChangeListener(focusChangeListener);

        donateButton.setOnClickListener(donateClickListener);

        TextView textView = (TextView) theView.findViewById(R.id.bottomNoteView);
        // Lets links in the bottom note text be tapped.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        String[] currencyArray = getResources().getStringArray(R.array.currency_array);


        currencySpinner = (Spinner) theView.findViewById(R.id.CurrencyView);
        ArrayAdapter<String> currencyAdapter = new ArrayAdapter<>(getContext(),
                R.layout.simple_spinner_item, currencyArray);
        currencyAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // Spinner entries come from the currency string array, and the trimmed selection is what
        // the watcher, validateForm and chargeCard read as the currency code.
        currencySpinner.setAdapter(currencyAdapter);
        currencySpinner.setMinimumHeight(amountEdit.getHeight());

        // Created here for showProgressDialog and showSuccessDialog to reuse.
        dialogBuilder = new AlertDialog.Builder(getContext());

        return theView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

}
