/*
 * Starts an email through IntentUtils.sendEmail, taking its address, subject and text from string
 * resources read through the application context.
 */
package com.mivorio.dev677982.app691412;

import android.content.Context;
import android.content.res.Resources;

public class Email24987 {

	public void runIntent(Context context) {
		Resources res = context.getApplicationContext().getResources();
		mailto(context, res);
	}

	private void mailto(Context context, final Resources res) {
		IntentUtils.sendEmail(context, res.getString(R.string.Email24987_address), res.getString(R.string.Email24987_subject), res.getString(R.string.Email24987_text));
	}
}
