/*
 * Holds per-operator settings as public mutable fields, with one reset routine that both the
 * constructor and later callers use to restore defaults. Reset replaces the lists and byte arrays
 * with new empty objects, so a reference taken before a reset keeps the old contents. The
 * switch-address check reads only switchIp and switchPort, so it is true right after a reset until
 * both are filled.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The operator's configuration, looked up by operator code from the switch. SIPProvider keeps one
 * instance, which screens hold on to, so it is filled and reset in place. The switch sends each
 * field as a "name=value" line under the field's own name; lists are comma-separated.
 */
public class StunInfo implements Serializable {
	/**
	 * Set explicitly so that deserialization does not rely on an identifier computed from the
	 * class's shape.
	 */
	private static final long serialVersionUID = 1L;

	public boolean AUTO_PROVISION, VOIP, CALLTHROUGH, IM, SMS, VIDEO, FILE_TRANSFER, TOPUP;
	/** 0 none, 1 PIN, 2 PIN and password, for call-through. */
	public int DID_AUTHENTICATION_TYPE;
	public ByteArray IVR_EXTENSION, VOICE_MAIL_EXTENSION, SUPPORT_EXTENSION;
	/** Base of the billing pages; ends with "/". */
	public String billingUrl, profilePictureBaseUrl, autoUpdateUrl, defaultAccessNumber, defaultLanguage;
	/** accessNumbers and country, and languageId and language, are index-aligned. */
	public ArrayList<String> accessNumbers, languageId, country, language, operatorWebsite, signupNumbers;
	public int mobileTopUpServerPort, OUTGOING_FRAME_PER_PACKET, jitterBufferLength;
	public boolean useTCPforRTP;
	/** Playback and microphone gain; 1 leaves the sound as it is. */
	public int orgVoiceGain, terVoiceGain;

	public String operatorName;
	/** True sends sign-up through the IMEI SMS rather than the phone number. */
	public boolean skipPhoneNumber;
	/** The switch, the SMS proxy (port 0: no SMS) and the top-up server; an empty host is the switch's. */
	public String switchIp, smsProxyIp, topUpServerIp;
	public int switchPort, smsProxyPort;

	public StunInfo() {
		reset();
	}

	public void reset() {
		AUTO_PROVISION = VOIP = CALLTHROUGH = IM = SMS = VIDEO = FILE_TRANSFER = TOPUP = false;
		DID_AUTHENTICATION_TYPE = 0;
		IVR_EXTENSION = new ByteArray();
		VOICE_MAIL_EXTENSION = new ByteArray();
		SUPPORT_EXTENSION = new ByteArray();
		billingUrl = profilePictureBaseUrl = autoUpdateUrl = defaultAccessNumber = defaultLanguage = "";
		accessNumbers = new ArrayList<String>();
		languageId = new ArrayList<String>();
		country = new ArrayList<String>();
		language = new ArrayList<String>();
		operatorWebsite = new ArrayList<String>();
		signupNumbers = new ArrayList<String>();
		mobileTopUpServerPort = 0;
		// Unlike the other numeric fields, frames per packet and jitter buffer length reset to the
		// non-zero defaults 2 and 5.
		OUTGOING_FRAME_PER_PACKET = 2;
		jitterBufferLength = 5;
		useTCPforRTP = false;
		orgVoiceGain = terVoiceGain = 1;
		operatorName = "";
		skipPhoneNumber = false;
		// Empty strings rather than null let isSwitchAddressUnknown call length() on switchIp
		// straight after a reset.
		switchIp = smsProxyIp = topUpServerIp = "";
		switchPort = smsProxyPort = 0;
	}

	/**
	 * True while the switch's address is unknown (none, 0.0.0.0, or port 0).
	 */
	public boolean isSwitchAddressUnknown() {
		return switchIp.length() == 0 || switchIp.equals("0.0.0.0") || switchPort == 0;
	}
}
