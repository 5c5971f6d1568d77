/*
 * Callback a parent fragment implements to learn a contact was clicked.
 */
package com.elvalio.itelmobiledialer.phonebook;

public interface OnContactClickedListener
{
	public void onContactClicked(int fragmentState);
}
