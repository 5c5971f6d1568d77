/*
 * A plain mutable record with no logic, which CallLogDatabase.addCallLog copies field by field
 * into a call_log row.
 */
package com.elvalio.itelmobiledialer.database;

/**
 * One call for the call log: type 0 outgoing, 1 incoming, 2 missed, 3 call-through. time is in
 * ms and duration in whole seconds.
 */
public class CallInfo {
    public String number;
    public long time;
    public int type;
    public long duration;
}
