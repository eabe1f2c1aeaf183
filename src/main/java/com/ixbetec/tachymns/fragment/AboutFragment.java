/*
 * Shows HTML-formatted text in a scrollable label and turns web addresses, email addresses and
 * phone numbers into links. Callers build it with newInstance, which stores the text and the
 * dual-pane flag in the argument bundle that onCreateView reads back.
 */
package com.ixbetec.tachymns.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixbetec.tachymns.R;

public class AboutFragment extends Fragment {
	/**
	 * Keeping the values in arguments rather than fields lets the fragment read them again when
	 * the system recreates it.
	 */
	public static AboutFragment newInstance(String text, boolean isDualPane) {
		AboutFragment f = new AboutFragment();

		Bundle bundle = new Bundle();
		bundle.putString("text", text);
		bundle.putBoolean("mDualPane", isDualPane);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about_layout, container, false);
		TextView lblView = view.findViewById(R.id.lblAbout);
		boolean isDualPane = getArguments().getBoolean("mDualPane");
		if (isDualPane) {
			lblView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		}
		lblView.setMovementMethod(new ScrollingMovementMethod());
		lblView.setText(Html.fromHtml(getArguments().getString("text"), null, null));
		Linkify.addLinks(lblView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		return view;
	}

}
