/*
 * Plain holder of one chat message row. Callers read and write its public fields directly, and it
 * has no behaviour of its own.
 */
package com.elvalio.itelmobiledialer.database;

/**
 * One IM row. type is 1 incoming, 0 outgoing; status is the delivery status (-1 queued, 100
 * pending, 200 delivered, 404 failed, 1000 incoming transfer); groupId is "" for one-to-one.
 */
public class ChatMessage {
    public String content;
    public String number;
    public int status;
    public long timestamp;
    public int type;
    public int read;
    public String groupId;
    public String callId;
}
