/*
 * Lets the user pick a donation amount from a spinner and buy it as an in-app purchase through
 * BillingHelper. onCreateView builds the UI and starts the helper's asynchronous setup. The Donate
 * button maps the spinner position to a product id and launches the purchase flow with request
 * code 10001. The purchase result comes back through onActivityResult into the helper, which calls
 * purchaseListener; a recognised donation product is then consumed, and consumeListener reports
 * the outcome in a toast. iabHelper is shared by all these callbacks and is set to null in
 * onDestroy.
 */
package com.ixbetec.tachymns.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixbetec.tachymns.R;
import com.ixbetec.tachymns.billing.BillingHelper;
import com.ixbetec.tachymns.billing.BillingResult;
import com.ixbetec.tachymns.billing.Purchase;

public class DonateFragment extends Fragment {
    /**
     * Created in onCreateView and disposed in onDestroy; the purchase, consume and activity-result
     * callbacks return early when it is null.
     */
    private BillingHelper iabHelper;
    private Spinner moneySpinner;
    private Button donateButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Product id set by launchDonation from the spinner position; it keeps its previous value
     * (null at first) if the position is outside 1 to 6.
     */
    private String selectedSku;

    private BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (iabHelper == null) return;
            if (result.isFailure()) {
                showToast(getString(R.string.purchase_error));
                return;
            } else if (!isPurchaseValid(purchase)) {
                showToast(getString(R.string.error_verification));
                return;
            }
            String purchaseSku = purchase.getSku();
            // Only the six ids that launchDonation can select are consumed; for any other id
            // nothing further happens and no toast is shown.
            if (purchaseSku.equals("tachymns_one")
                    || purchaseSku.equals("tachymns_three")
                    || purchaseSku.equals("tachymns_five")
                    || purchaseSku.equals("tachymns_ten")
                    || purchaseSku.equals("tachymns_twenty")
                    || purchaseSku.equals("tachymns_fifty")) {
                iabHelper.consumeAsync(purchase, consumeListener);
            }
        }
    };

    private BillingHelper.ConsumeFinishedListener consumeListener = new BillingHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            if (iabHelper == null) return;
            if (result.isSuccess()) {
                showToast(getString(R.string.thank_you));
            } else {
                showToast(getString(R.string.error_consume));
            }
        }
    };

    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Position 0 counts as a non-amount entry, so the button stays disabled until an
            // amount is chosen; this keeps launchDonation's switch on positions 1 to 6.
            donateButton.setEnabled(adapterView.getSelectedItemPosition() != 0);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            donateButton.setEnabled(false);
        }
    };

    private View.OnClickListener donateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hides the soft keyboard before the purchase flow opens.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            if (view.getId() == R.id.DonateButton) {
                launchDonation();
            }
        }
    };

    private boolean isPurchaseValid(Purchase purchase) {
        purchase.verifyPayload();
        return true;
    }

    /**
     * Posts to the UI thread so it can be called from billing callbacks; the Toast is created
     * lazily with empty text and then reused for every message.
     */
    private void showToast(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("ShowToast")
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            }
        });
    }

    private void launchDonation() {
        // Positions follow the order of R.array.donate_array, with position 0 being the entry that
        // disables the button; for example, position 4 picks tachymns_ten.
        switch (moneySpinner.getSelectedItemPosition()) {
            case 1:
                selectedSku = "tachymns_one";
                break;
            case 2:
                selectedSku = "tachymns_three";
                break;
            case 3:
                selectedSku = "tachymns_five";
                break;
            case 4:
                selectedSku = "tachymns_ten";
                break;
            case 5:
                selectedSku = "tachymns_twenty";
                break;
            case 6:
                selectedSku = "tachymns_fifty";
                break;
        }
        // 10001 is the request code that comes back through onActivityResult to
        // handleActivityResult; the empty string is passed as the developer payload.
        iabHelper.launchPurchaseFlow(getActivity(), selectedSku, 10001, purchaseListener, "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the helper makes the listeners that check it ignore callbacks arriving after
        // destruction.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewContainer, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_google_donate, viewContainer, false);
        TextView lblAccountInfo = view.findViewById(R.id.lblAccountInfo);
        lblAccountInfo.setText(Html.fromHtml(getString(R.string.account_info), null, null));
        String[] moneyTexts = getResources().getStringArray(R.array.donate_array);
        moneySpinner = view.findViewById(R.id.spnMoney);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, moneyTexts);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        moneySpinner.setAdapter(adapter);
        donateButton = view.findViewById(R.id.DonateButton);
        moneySpinner.setAdapter(adapter);
        moneySpinner.setOnItemSelectedListener(spinnerListener);
        donateButton.setOnClickListener(donateClickListener);

        // The licence key string from resources is handed to the helper before setup; a failed
        // setup shows a toast with the result text appended.
        String base64EncodedPublicKey = getString(R.string.app_license);
        iabHelper = new BillingHelper(getContext(), base64EncodedPublicKey);
        iabHelper.enableDebugLogging(false);
        iabHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    showToast(getString(R.string.in_app_bill_error) + result);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAC Hymns", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (iabHelper == null) return;
        // The helper claims results for its own purchase flow; anything it does not handle goes to
        // the default Fragment handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("TAC Hymns", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}// End of class
