/*
 * Only a static no-op hook; it keeps no state, so calls need no order.
 */
package com.elvalio.itelmobiledialer.media;

/**
 * Called on the player thread before each 10 ms frame is decoded. Nothing needs preparing per
 * frame, so it does nothing; whatever it does must stay cheap and non-blocking.
 */
public class PlaybackPreparer {

	public static void prepare() {
	}
}
