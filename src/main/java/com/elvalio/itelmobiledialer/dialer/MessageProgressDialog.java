/*
 * A progress dialog that the back key cannot cancel, showing the message passed in.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.ProgressDialog;
import android.content.Context;

public class MessageProgressDialog extends ProgressDialog
{

	public MessageProgressDialog(Context context, String str)
	{
		super(context);
		setCancelable(false);
		this.setMessage(str);
	}

}
