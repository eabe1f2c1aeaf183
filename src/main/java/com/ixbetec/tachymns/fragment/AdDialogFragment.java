/*
 * Builds a two-button AlertDialog from string resources. The negative button has a null listener,
 * so pressing it only dismisses the dialog.
 */
package com.ixbetec.tachymns.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixbetec.tachymns.DonateActivity;
import com.ixbetec.tachymns.R;

/**
 * The donation reminder HomeActivity shows; its positive button opens DonateActivity.
 */
public class AdDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ad_dialog_title)
                .setMessage(R.string.ad_dialog_message)
                .setPositiveButton(R.string.ad_dialog_donate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Fragment.startActivity needs the fragment to still be attached to its
                        // activity at click time; otherwise it throws.
                        startActivity(new Intent(getActivity(), DonateActivity.class));
                    }
                })
                .setNegativeButton(R.string.ad_dialog_later, null)
                .create();
    }
}
