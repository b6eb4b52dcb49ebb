/*
 * Shows a dialog with one text field for an access code and passes the typed text to a callback.
 * No state is kept between requests.
 */
package com.example.eshowmedia.media;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.example.USHOW.R;

/**
 * Asks for the access code a host requests before it accepts the screen.
 */
public class AccessCodeManager {

	public interface AccessCodeCallback {
		void onCodeEntered(String hostName);
	}

	/**
	 * Created on the first getInstance call.
	 */
	private static AccessCodeManager instance;

	private AccessCodeManager() {
	}

	public static AccessCodeManager getInstance() {
		if (instance == null) {
			instance = new AccessCodeManager();
		}
		return instance;
	}

	/**
	 * Shows a dialog with one text field on the activity. OK hands the text to the callback;
	 * Cancel only closes the dialog.
	 */
	public void requestCode(Activity activity, final AccessCodeCallback callback) {
		// Final so the OK listener can read its text when the button is tapped.
		final EditText codeInput = new EditText(activity);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.access_code)
				.setView(codeInput)
				.setPositiveButton(R.string.ensure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is passed unchanged and may be empty. The callback's parameter
						// is named hostName but receives this text.
						callback.onCodeEntered(codeInput.getText().toString());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
