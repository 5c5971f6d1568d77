/*
 * Plain holder pairing a subscriber number with its presence state and note, filled field by
 * field.
 */
package com.elvalio.itelmobiledialer.database;

/**
 * A subscriber's presence; id is the address-book contact id.
 */
public class PresenceEntry {
    public int id;
    public String number;
    public int presenceState;
    public String presenceNote;
}
