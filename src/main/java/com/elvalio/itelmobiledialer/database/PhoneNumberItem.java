/*
 * Plain field holder for one contact number, filled and read directly by callers.
 */
package com.elvalio.itelmobiledialer.database;

/**
 * One phone number of an address-book contact, with its type and the label shown for it.
 */
public class PhoneNumberItem {
    public String number;
    public String label;
    public int type;
}
