package com.elvalio.itelmobiledialer.video;

/**
 * The ringing screen of an incoming video call: the not-yet-answered screen with accept and
 * decline, which it shows for "from_dialer" "incoming".
 */
public class IncomingVideoCallAcitivity extends OutgoingVideoCallerAcitivity {
}
