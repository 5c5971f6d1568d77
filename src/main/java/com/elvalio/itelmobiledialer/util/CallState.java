/*
 * Call phases. _200_OK takes its name from SIP's 200 OK success response.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * The state of the one SIP call the provider handles at a time (SIPProvider.callState). The call
 * screens close when it is READY again.
 */
public enum CallState {
    READY,
    CALLING,
    RINGING,
    _200_OK
}
