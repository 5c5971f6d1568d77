/*
 * Receives one integer outcome code, such as RechargeHistoryLoader's codes 1 to 4.
 */
package com.elvalio.itelmobiledialer.dialer;

public interface ResultCallback {
	public void onResult(int resultCode);
}
