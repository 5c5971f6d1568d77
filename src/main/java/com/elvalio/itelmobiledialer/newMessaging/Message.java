/*
 * Holds the state of one queued message or group operation: its content and type, its status, its
 * SIP dialog values (call ID, tags, branch and sequence number), its time stamp and its group
 * fields. Serialization stores instances in the saved queue; clone gives a copy that can be
 * changed without touching the queued original. Every field is a String, an enum or a primitive,
 * so the copy shares nothing that can change.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import java.io.Serializable;

/**
 * One instant message or group operation in MessageProcessor's retry queue, which is saved to
 * MSG_QUEUE.txt. The type and status pick the next packet; isSuccessful ends the retries.
 */
public class Message implements Serializable, Cloneable {
    /**
     * A fixed UID lets queues written before a compatible field change still be read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * MessageProcessor.run acts on IM_SEND, IM_RECEIVE, IM_ACK_SEND and the group requests sent
     * and received. IM_200_OK_SEND and IM_100_TRYING_SEND are not used.
     */
    public enum MessageType {
        /**
         * Only IM_SEND, IM_RECEIVE, IM_ACK_SEND and the four group types are acted on; the other
         * values are only names to compare against.
         */
        IM_100_TRYING,
        IM_SEND,
        IM_RECEIVE,
        IM_200_OK_RECV,
        IM_404_NOT_FOUND,
        IM_ACK_RECV,
        IM_200_OK_SEND,
        IM_ACK_SEND,
        IM_100_TRYING_SEND,
        IM_GROUP_SUBSCRIBE_SEND,
        IM_GROUP_SUBSCRIBE_RECV,
        IM_GROUP_UPDATE_SEND,
        IM_GROUP_UPDATE_RECV
    }

    public enum MessageStatus {
        IM_SEND_TRYING,
        IM_GROUP_CREATE,
        IM_GROUP_UPDATE_SUBJECT_CHANGE,
        IM_GROUP_UPDATE_ADD,
        IM_GROUP_UPDATE_REMOVE,
        IM_GROUP_QUERY,
        IM_GROUP_LEAVE
    }

    /**
     * The String fields start empty rather than null, so their getters give null only after an
     * explicit set to null.
     */
    public String msgContent = "";
    public MessageType msgType;
    /**
     * False until set, so a new message stays in the retry queue.
     */
    public boolean isSuccessful;
    public String callID = "";
    public boolean multiPart;
    /**
     * The multi-part fields are public, with no getters or setters.
     */
    public String multiPartNumber = "";

    private MessageStatus msgStatus;
    private String fromUser = "";
    private String fromTag = "";
    private String toTag = "";
    private String branch = "";
    private String user = "";
    private int sequenceNumber;
    private long timeStamp;
    private String groupId = "";
    private String groupName = "";
    private String groupMembers = "";

    @Override
    public Message clone() {
        try {
            return (Message) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone cannot throw here; the AssertionError
            // only marks that path as impossible.
            throw new AssertionError(e);
        }
    }

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    public void setMsgType(MessageType msgType) {
        this.msgType = msgType;
    }

    public MessageStatus getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(MessageStatus msgStatus) {
        this.msgStatus = msgStatus;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getFromTag() {
        return fromTag;
    }

    public void setFromTag(String fromTag) {
        this.fromTag = fromTag;
    }

    public String getToTag() {
        return toTag;
    }

    public void setToTag(String toTag) {
        this.toTag = toTag;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(String groupMembers) {
        this.groupMembers = groupMembers;
    }
}
