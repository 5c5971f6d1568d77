/*
 * Plain holder of one top-up row. Status and time are stored as given, so callers interpret them.
 */
package com.elvalio.itelmobiledialer.database;

/**
 * One mobile top-up: id is the server's top-up id; status 1 success, 0 failure, else pending.
 */
public class TopUpRecord {
    public int id;
    public String mobileNumber;
    public String amount;
    public int status;
    public long time;
}
