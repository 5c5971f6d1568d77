/*
 * Callback the host activity implements to receive a chosen contact's details.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;

public interface OnContactSelectedListener
{
	public void onContactSelected(Bundle contactInfo);
}
