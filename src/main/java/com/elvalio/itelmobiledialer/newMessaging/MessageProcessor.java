/*
 * Queues SIP instant messages and group-control requests, parses incoming SIP text into queued
 * Message objects, and resends unacknowledged entries from a background thread. Outgoing text
 * passes through buildOutgoingMessages and splitText, which cut it into 425-character pieces.
 * Group actions are built by createMessage. Both kinds go onto messageQueue through enqueue, which
 * also saves the queue to a private file and interrupts the thread. parseIncomingMessage matches
 * responses to queued entries by Call-ID and sets isSuccessful, the flag run checks to decide what
 * to resend. The thread is started only through startProcessor, and stopProcessor ends the loop
 * and saves the queue.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageProcessor extends Thread {
   
    /**
     * Shared counter for the sequence numbers of every message built here, both text pieces and
     * group requests; it is pre-incremented, so the first number is 1.
     */
    private int sequenceCounter;
    private SIPProvider sipProvider;
    private Context context;
    /**
     * Holds every pending and finished message; entries are matched by callID, and enqueue keeps
     * at most one per callID.
     */
    private List<Message> messageQueue;
    private MultiPartStore multiPartStore;
    /**
     * Set by startProcessor and cleared by stopProcessor; it is volatile so the loop in run sees
     * the clear from another thread.
     */
    private volatile boolean running = false;
    /**
     * Scratch buffers reused by every parse; because they are shared fields, parseIncomingMessage
     * does all its header extraction while holding this object's lock.
     */
    private ByteArray multiPartBuffer ;
    ByteArray valueBuffer ;
    ByteArray workBuffer ;
    /**
     * Static cap that enqueue trims against; it is raised whenever the queue grows past it and
     * reset to the trimmed count after trimming.
     */
    private static int maxQueueSize = 100;
    /**
     * Count kept alongside messageQueue and adjusted on every add and remove that enqueue makes.
     */
    private int queueSize;

    public MessageProcessor(Context context, SIPProvider sipProvider){
        multiPartBuffer = new ByteArray();
        valueBuffer = new ByteArray(1400);
        workBuffer = new ByteArray(2000);
        this.context = context;
        this.multiPartStore = new MultiPartStore();
        this.sipProvider = sipProvider;
        // loadQueue leaves messageQueue null when the file is missing or unreadable; the next
        // check then supplies an empty synchronized list.
        loadQueue();
        if(messageQueue == null){
            messageQueue = Collections.synchronizedList(new ArrayList<>());
        }
        queueSize = messageQueue.size();
        // A restored queue larger than the cap lifts the cap, so the first enqueue does not trim
        // it straight away.
        if(queueSize>maxQueueSize)maxQueueSize = queueSize;
    }

    /**
     * Reads the list that saveQueue wrote to the app's private file; any exception, including a
     * missing file or a failed read or cast, is swallowed and the queue stays unset.
     */
    public void loadQueue() {
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(
                    context.openFileInput("MSG_QUEUE.txt"));
            messageQueue = (List<Message>) objectInputStream.readObject();
            objectInputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the whole queue with Java serialization, replacing the file each time; enqueue calls
     * it after every change, so Message and its fields must be serializable for anything to be
     * saved, and failures are swallowed.
     */
    public void saveQueue() {
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                    context.openFileOutput("MSG_QUEUE.txt", Context.MODE_PRIVATE));
             objectOutputStream.writeObject(messageQueue);
            objectOutputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Splits the text, gives the provider one message carrying the full text, then queues every
     * piece for sending. An empty text yields no pieces and returns before anything is dispatched
     * or queued.
     */
    public void sendText(String user, String message, long timeStamp, boolean isGroup){
        List<Message> messages = buildOutgoingMessages(new String(user), new String(message), timeStamp,isGroup);
        if (messages.isEmpty()) return;
        StringBuilder fullMessageBuilder = new StringBuilder();

        for (Message m : messages) {
            fullMessageBuilder.append(m.msgContent);
        }

        // The clone keeps the first piece's callID, tags and sequence number but carries the
        // rejoined text, so the provider receives one message rather than several.
        Message tempMessage = messages.get(0).clone();
        tempMessage.msgContent = fullMessageBuilder.toString();
        sipProvider.dispatchMessageTo(tempMessage, message);
        // stored before it is sent, so the answers find it
        for (Message m : messages) enqueue(m);
        startProcessor();
    }

    /**
     * Builds one group-control request with a fresh sequence number and queues it; the type and
     * status chosen by the caller decide how run and later responses treat it.
     */
    public void enqueueNewMessage(String user, String groupName, String groupId, String members, Message.MessageStatus status, Message.MessageType type){
        enqueue(createMessage( groupId, groupName,user, members, type, status,++sequenceCounter));
        startProcessor();
    }

    /**
     * Parses one raw SIP message and updates the matching queued entry or creates a new one.
     * Headers are copied out in a fixed order through the shared buffers, the entry is looked up
     * by Call-ID, and a switch on type applies the rules for that response or request. Returns
     * null for trying or ack responses that match no suitable entry; otherwise returns the entry
     * used.
     */
    public Message parseIncomingMessage(ByteArray msgByteArray, String fromTag, int cSeq, int sequence, Message.MessageType type, Message.MessageStatus status) {
        Message incomingMessage = null;

        // The two scratch buffers are fields, so without this lock concurrent callers would
        // overwrite each other's values.
        synchronized (MessageProcessor.this) {
            valueBuffer.reset();
            workBuffer.reset();
            msgByteArray.getStrValueUptoSlashR("Call-ID: ", valueBuffer, 150);
            String call_ID = valueBuffer.toString();

            valueBuffer.reset();
            workBuffer.reset();
            msgByteArray.getStrValueUptoSlashR("From:", valueBuffer, 500);

            // The tag is cut out of the From value already extracted, not out of the whole
            // message.
            valueBuffer.getStrValueUptoSlashR("tag=", workBuffer, 74);
            String from_Tag = workBuffer.toString();

            valueBuffer.reset();
            workBuffer.reset();
            msgByteArray.getStrValueUptoSlashR("To:", valueBuffer, 500);

            valueBuffer.getStrValueUptoSlashR("tag=", workBuffer, 74);

            // With no To tag, a local tag is made from a fixed prefix plus two unique suffixes
            // from the provider.
            if (workBuffer.isEmpty()) {
                workBuffer.append("555");
                sipProvider.appendUniqueSuffix(workBuffer);
                sipProvider.appendUniqueSuffix(workBuffer);
            }

            String to_Tag = workBuffer.toString();

            valueBuffer.reset();
            msgByteArray.getStrValueUptoSlashR("branch=", valueBuffer, 99);
            String branch = valueBuffer.toString();

            valueBuffer.reset();
            msgByteArray.getStrValueUptoSlashR("Timestamp: ", valueBuffer, 150);

            // A missing or non-numeric Timestamp header falls back to the local clock; this value
            // is also the key that groups multipart fragments further down.
            long timeStamp;
            if (!valueBuffer.isEmpty()) {
                try {
                    timeStamp = Long.parseLong(valueBuffer.toString().trim());
                } catch (NumberFormatException e) {
                    timeStamp = System.currentTimeMillis();
                }
            } else {
                timeStamp = System.currentTimeMillis();
            }

            valueBuffer.reset();
            msgByteArray.getStrValueUptoSlashR("Content-Length: ", valueBuffer, 150);
            String contentLength = valueBuffer.toString();
            Log.i("MobileDialer", "Content Length: " + contentLength);

            String body;
            workBuffer.reset();
            // workBuffer gets its own copy, so forward can move through it while msgByteArray
            // stays intact for the header lookups that follow.
            workBuffer.copy(msgByteArray);
            String msgContentLatest = "";
            try {
                int len = Integer.parseInt(contentLength.trim());
                if (len > 0) {
                    // skip the header name, its value and the blank line to reach the body
                    int pos = workBuffer.iTelStrstr("Content-Length: ") + 16;
                    // Example: with contentLength "12" and the header name at index 300, pos = 300
                    // + 16 + 2 + 4 = 322, the first body byte; the 4 covers the line end plus the
                    // blank line. The untrimmed value's length is used, so surrounding whitespace
                    // shifts pos.
                    pos += contentLength.length();
                    pos += 4;
                    workBuffer.forward(pos);

                    valueBuffer.reset();
                    // Copies exactly len bytes of body; decoding as UTF-8 keeps multi-byte
                    // characters whole, with the platform charset as the fallback.
                    valueBuffer.append(workBuffer, len);

                    Log.i("MobileDialer", "Message Content: temp: " + workBuffer);

                    try {
                        msgContentLatest = new String(valueBuffer.getBytes(), "UTF-8");
                    } catch (Exception e) {
                        msgContentLatest = new String(valueBuffer.getBytes());
                    }

                    Log.i("MobileDialer", "Message Content: " + msgContentLatest);
                }
            } catch (Exception e) {
                // Reached when Content-Length is missing or not a number, or when the offset step
                // throws; the text after the blank line is then read instead, capped at 1000
                // bytes.
                workBuffer.reset();
                msgByteArray.getStrValueUptoSlashR("\r\n\r\n", workBuffer, 1000);
                try {
                    msgContentLatest = new String(workBuffer.getBytes(), "UTF-8");
                } catch (Exception ee) {
                    msgContentLatest = new String(workBuffer.getBytes());
                }
                Log.i("MobileDialer", "Message Content2: " + msgContentLatest);
            }

            body = msgContentLatest;

            valueBuffer.reset();
            workBuffer.reset();
            // The user part is the text between "<sip:" and the first "@"; to_User is the
            // addressee and from_User the sender.
            msgByteArray.getStrValueUptoSlashR("To: <sip:", valueBuffer, 150);

            int pos = valueBuffer.iTelStrstr("@");
            String to_User = workBuffer.append(valueBuffer, pos).toString();

            valueBuffer.reset();
            workBuffer.reset();
            msgByteArray.getStrValueUptoSlashR("From: <sip:", valueBuffer, 150);

            pos = valueBuffer.iTelStrstr("@");
            String from_User = workBuffer.append(valueBuffer, pos).toString();

            valueBuffer.reset();
            msgByteArray.getStrValueUptoSlashR("X-GroupID: ", valueBuffer, 150);
            String group_Id = valueBuffer.toString();

            valueBuffer.reset();
            msgByteArray.getStrValueUptoSlashR("Subject: ", valueBuffer, 150);
            String group_Name = valueBuffer.toString();

            valueBuffer.reset();
            msgByteArray.getStrValueUptoSlashR("X-Members: ", valueBuffer, 1000);
            String group_Members = valueBuffer.toString();

            // Scanning a copy keeps the loop clear of changes that other threads make to the
            // synchronized list. messageFound tells the cases below whether this Call-ID was
            // already queued, which separates a first arrival from a repeat.
            List<Message> snapshot = new ArrayList<>(messageQueue);

            boolean messageFound = false;
            for (Message m : snapshot) {
                if (m.callID.equals(call_ID)) {
                    messageFound = true;
                }
            }

            // Returns the queued entry with this Call-ID, keeping its stored type and status, or a
            // new entry built from the parsed headers; nothing is queued yet.
            Message message = findOrCreateMessage(msgByteArray.toString(), from_User, to_User, from_Tag, to_Tag, branch, call_ID, body, timeStamp, sequence, type, status, group_Id, group_Name, group_Members);

            switch (type) {
                // A 100 Trying counts only for a queued outgoing text still in IM_SEND; it reports
                // status 100 and marks the entry done, so run stops resending it.
                case IM_100_TRYING:
                    if (messageFound == false) {
                        return null;
                    } else if (messageFound == true && message.msgType != Message.MessageType.IM_SEND) {
                        return null;
                    }

                    if (message.msgType != Message.MessageType.IM_100_TRYING)
                        sipProvider.setMessageStatus(message.callID, (short) 100, message.getGroupId().length() != 0 ? true : false);
                    message.msgType = Message.MessageType.IM_100_TRYING;
                    message.isSuccessful = true;

                    Log.i("tamsin", "tamsin noob got " + type + " for " + message.msgContent + " caller id " + message.callID);
                    break;
                // For group requests, a 200 OK runs the matching provider callback only on the
                // first response, guarded by isSuccessful, and then marks the entry done. A status
                // with no group branch falls through into the IM_404_NOT_FOUND case and takes the
                // shared acknowledgement path there.
                case IM_200_OK_RECV:
                    if(message.getMsgStatus() == Message.MessageStatus.IM_GROUP_CREATE) {
                        if(message.isSuccessful == false) {
                            sipProvider.onGroupJoined(message.getFromUser(), message.getCallID(), message.getGroupId(), message.getGroupName(),
                                    message.getGroupMembers(), 1);
                            message.isSuccessful = true;
                        }
                        break;

                    } else if( message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE){
                        if(message.isSuccessful == false) {
                            sipProvider.handleGroupNameChange(message);
                            message.isSuccessful = true;
                        }
                        break;

                    }else if(message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD){
                        if(message.isSuccessful == false) {
                            sipProvider.handleGroupMembersAdded(message);
                            message.isSuccessful = true;
                        }
                        break;

                    }else if(message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE){
                        if(message.isSuccessful == false) {
                            sipProvider.handleGroupMembersUpdate(message);
                            message.isSuccessful = true;
                        }
                        break;

                    }else if(message.getMsgStatus() == Message.MessageStatus.IM_GROUP_QUERY){
                        valueBuffer.reset();
                        boolean isMeAdmin = false;
                        if(msgByteArray.getStrUptoSlashR("X-GroupCreator: ", valueBuffer, 150)) {
                            // The 16 skipped bytes equal the length of "X-GroupCreator: ", so the
                            // comparison with the local user name uses what follows that header
                            // name and sets the admin flag passed to onGroupInfo.
                            valueBuffer.forward(16);
                              if(valueBuffer.toString().equals(sipProvider.getUserName()))
                                isMeAdmin = true;
                        }
                        sipProvider.onGroupInfo(message.getCallID(), message.getGroupId(), group_Name, group_Members, isMeAdmin ? 1 : 0);
                        message.isSuccessful = true;
                        break;
                    }
                // A 404 for a group request only marks it done, with no callback. Any other 404,
                // and a plain 200 OK falling through from above, reports its code and turns the
                // entry into IM_ACK_SEND with isSuccessful false, so run sends one acknowledgement
                // and then marks it done.
                case IM_404_NOT_FOUND:

                    if(message.getMsgStatus() == Message.MessageStatus.IM_GROUP_CREATE) {
                        if (message.isSuccessful == false) {
                            message.isSuccessful = true;
                        }
                        break;
                    }else if( message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE){
                        if(message.isSuccessful == false) {
                            message.isSuccessful = true;
                        }
                        break;

                    }else if(message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD){
                        if(message.isSuccessful == false) {
                            message.isSuccessful = true;
                        }
                        break;

                    }else if(message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE){
                        if(message.isSuccessful == false) {
                            message.isSuccessful = true;
                        }
                        break;

                    }else if(message.getMsgStatus() == Message.MessageStatus.IM_GROUP_QUERY){
                        if(message.isSuccessful == false) {
                            message.isSuccessful = true;
                        }
                        break;
                    }

                    // The code comes from the incoming type: 200 for a fall-through OK, 404
                    // otherwise. The check keeps a repeated response from reporting again once the
                    // entry is already IM_ACK_SEND.
                    if (message.msgType != Message.MessageType.IM_ACK_SEND)
                        sipProvider.setMessageStatus(message.callID,
                                type == Message.MessageType.IM_200_OK_RECV ? (short) 200 : (short) 404, message.getGroupId().length() != 0 ? true : false);
                    message.msgType = Message.MessageType.IM_ACK_SEND;
                    message.isSuccessful = false;

                    // enqueue removes the entry stored under the same callID before adding it, so
                    // this moves the entry to the end instead of duplicating it.
                    enqueue(message);
                    Log.i("tamsin", "tamsin noob got " + type + " for " + message.msgContent + " caller id " + message.callID);
                    break;
                case IM_ACK_RECV:

                    // An ack finishes the exchange; an unknown Call-ID gets no entry, and null is
                    // returned.
                    message.isSuccessful = true;
                    if (messageFound == false) {
                        return null;
                    }

                    Log.i("tamsin", "tamsin noob got ack for " + message.msgContent + " caller id " + message.callID);
                    break;
                case IM_RECEIVE:

                    // Only the first copy of a message is delivered; a repeat whose Call-ID is
                    // already queued skips dispatch but is still re-queued, so run answers it
                    // again.
                    if (messageFound == false) {
                        if(msgByteArray.iTelStrstr("X-iTelMultiPartIM: ") != -1){

                            multiPartBuffer.reset();
                            new ByteArray(msgByteArray).getStrValueUptoSlashR("X-iTelMultiPartIM: ", multiPartBuffer, 1000);
                            String multiPartCount = multiPartBuffer.toString();
                            // Example: a header value of "2/3" gives partNumber 2 and partCount 3;
                            // any other shape leaves both at 0. Fragments share the Timestamp key,
                            // so each piece is dispatched under the first piece's Call-ID with the
                            // text joined so far, and the group is dropped once all 3 are held.
                            String[] components = multiPartCount.split("/");
                            int partNumber=0,partCount=0;
                            if(components.length == 2){
                                partNumber = Integer.parseInt(components[0]);
                                partCount = Integer.parseInt(components[1]);
                            }
                            call_ID = multiPartStore.getFirstCallIdOrDefault(call_ID, timeStamp);
                            multiPartStore.addFragment(timeStamp, partNumber, body, call_ID);
                            message.msgContent = multiPartStore.joinFragments(timeStamp);
                            multiPartStore.removeIfComplete(timeStamp, partCount);
                        }
                        Log.i("tamsin","from corwin vai "+timeStamp+" "+call_ID);
                        sipProvider.dispatchMessage(call_ID, message);
                    }

                    // isSuccessful false makes run send the reply for this message on its next
                    // pass.
                    message.isSuccessful = false;

                    enqueue(message);
                    Log.i("tamsin", "tamsin noob got message" + message.msgContent + " caller id " + message.callID);
                    break;
                case IM_GROUP_SUBSCRIBE_RECV:

                    // Queued before the leave check, so run replies even to a leave, which
                    // otherwise only deletes the group.
                    message.isSuccessful = false;
                    enqueue(message);
                    if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_LEAVE) {
                        sipProvider.handleGroupDeleted(message);
                        break;
                    }

                    if (messageFound == false) {
                        // A new subscription with no Subject joins under the name "Group"; the
                        // last argument is 0 here and 1 when the join comes from a 200 OK to our
                        // own create request.
                        String groupName = message.getGroupName().length() == 0 ? "Group" : message.getGroupName();
                        sipProvider.onGroupJoined(message.getFromUser(), message.getCallID(), message.getGroupId(), groupName,
                               message.getGroupMembers(), 0);
                    }

                    break;
                case IM_GROUP_UPDATE_RECV:
                    // The callbacks for this update run in run after the reply is sent, not here.
                    message.isSuccessful = false;
                    enqueue(message);
                    msgByteArray.toString();
                    break;
                default:
                    break;
            }

            incomingMessage = message;
        }
        // Every path that does not return null reaches this call, so the first handled message
        // starts the thread if it is not yet running.
        startProcessor();
        return incomingMessage;
    }

    /**
     * Keeps one entry per callID by first removing any existing one, trims completed entries once
     * the count reaches the cap, appends the message, saves the file and interrupts the thread.
     * The interrupt wakes run from its long sleep, so the new entry is processed without waiting.
     */
    private void enqueue(Message m) {
        int exists = indexOfCallId(m.callID);
        if(exists != -1){
            messageQueue.remove(exists);
            queueSize--;
        }
        // Trimming removes only entries marked isSuccessful, scanning from the front, and stops as
        // soon as fewer than 100 remain; pending entries are never dropped here. Example: with 100
        // entries, two of them done, removing the first done one gives 99 and the loop stops.
        if(queueSize>=maxQueueSize){
            for (int i = 0; i < messageQueue.size(); i++) {
                if(messageQueue.get(i).isSuccessful == true){
                    messageQueue.remove(i);
                    queueSize--;
                    if(queueSize<100)break;
                }
            }
            // The cap follows the trimmed count, so it can fall below 100; the check after the add
            // raises it again.
            maxQueueSize = queueSize;
        }
        queueSize++;

        messageQueue.add(m);
        if(queueSize>maxQueueSize)maxQueueSize = queueSize;
        saveQueue();
        this.interrupt();
        Log.i("tamsin","bal sal queue size "+maxQueueSize+" crnt size "+queueSize+" exists "+exists);
    }

    /**
     * Makes one IM_SEND message per piece of the split text. Each piece gets its own Call-ID, and
     * its from tag and branch are a fixed prefix plus a provider suffix. All pieces share one
     * timestamp taken here, and when there is more than one piece each is flagged multipart and
     * numbered "n/total".
     */
    private List<Message> buildOutgoingMessages( String user, String message, long timeStamp, boolean isGroup) {
        List<String> messages = splitText(message);
        List<Message> messageList = new ArrayList();
        int sequence = 0;
        long ts = System.currentTimeMillis();
        for (String msg : messages) {
            Message m = new Message();

            m.setCallID(generateCallId(sipProvider.getUserName()));
            m.setFromUser(sipProvider.getUserName());

            ByteArray fromTag = new ByteArray();
            fromTag.append("111");
            sipProvider.appendUniqueSuffix(fromTag);

            m.setFromTag(fromTag.toString());
            m.setMsgContent(msg);
            m.setMsgStatus(Message.MessageStatus.IM_SEND_TRYING);
            m.setMsgType(Message.MessageType.IM_SEND);
            m.setSequenceNumber(++sequenceCounter);
            m.setTimeStamp(ts);
            m.setToTag(sipProvider.getOutgoingToTag());
            m.setUser(user);

            if(isGroup){
                m.setGroupId(user);
            }

            ByteArray branch = new ByteArray();
            branch.append("z9hG4bK21584");
            sipProvider.appendUniqueSuffix(branch);
            m.setBranch(branch.toString());

            if (messages.size() > 1) {
                m.multiPart = true;
                // Example: a 900-character text gives 3 pieces numbered "1/3", "2/3" and "3/3".
                m.multiPartNumber = (++sequence) + "/" + messages.size();
            }
            messageList.add(m);
        }

        return messageList;
    }

    /**
     * Maximum number of characters per outgoing piece, used by splitText.
     */
    private static int MAXLENGTH = 425;

    /**
     * Sets the same identity fields as an outgoing text piece, plus group id, name and members; a
     * null type or status leaves the new Message's default.
     */
    private Message createMessage( String groupId, String groupName, String user,String members,Message.MessageType msgType, Message.MessageStatus msgStatus, int sequence){
        Message m = new Message();
        m.setCallID(generateCallId(sipProvider.getUserName()));
        m.setFromUser(sipProvider.getUserName());

        ByteArray fromTag = new ByteArray();
        fromTag.append("111");
        sipProvider.appendUniqueSuffix(fromTag);

        m.setFromTag(fromTag.toString());
        if(msgStatus != null)  m.setMsgStatus(msgStatus);
        if(msgType != null)  m.setMsgType(msgType);
        m.setSequenceNumber(sequence);
        m.setTimeStamp(System.currentTimeMillis());
        m.setToTag(sipProvider.getOutgoingToTag());
        m.setUser(user);

        m.setGroupId(groupId);
        m.setGroupName(groupName);
        m.setGroupMembers(members);

        ByteArray branch = new ByteArray();
        branch.append("z9hG4bK21584");
        sipProvider.appendUniqueSuffix(branch);
        m.setBranch(branch.toString());

        return m;
    }

    /**
     * Cuts the text into consecutive MAXLENGTH-character substrings, with the last one shorter.
     * Example: 900 characters gives capacity (900 + 424) / 425 = 3 and pieces 0-425, 425-850 and
     * 850-900. An empty string gives an empty list.
     */
    private static List<String> splitText(String message) {
        List<String> output = new ArrayList<String>((message.length() + MAXLENGTH - 1)
                / MAXLENGTH);
        for (int start = 0; start < message.length(); start += MAXLENGTH) {
            output.add(message.substring(start,
                    Math.min(message.length(), start + MAXLENGTH)));
        }
        return output;
    }

    /**
     * Searches a copy of the queue; a match keeps all its stored fields except the group id, which
     * is replaced only when the incoming message carries one. A new entry takes the To user as its
     * user, and an empty group id or name leaves the default.
     */
    private Message findOrCreateMessage(String request, String fromUser, String toUser, String fromTag, String toTag, String branch, String callId,
                                        String msgContent, long timeStamp, int sequence, Message.MessageType type,Message.MessageStatus status,
                                        String groupId, String grpName, String members) {
        List<Message> snap = new ArrayList<>(messageQueue);
        for (Message m : snap) {
            if (m.callID.equals(callId)) {
                if(groupId.length() != 0)  m.setGroupId(groupId);
                return m;
            }
        }
        Message m = new Message();
        m.setCallID(callId);
        m.setFromUser(fromUser);

        m.setFromTag(fromTag);
        m.setMsgContent(msgContent);
        m.setSequenceNumber(sequence);
        m.setTimeStamp(timeStamp);
        m.setToTag(toTag);
        m.setMsgType(type);
        m.setBranch(branch);
        m.setUser(toUser);

        if(groupId.length() != 0)  m.setGroupId(groupId);
        if(grpName.length() != 0) m.setGroupName(grpName);
        m.setGroupMembers(members);

        if(status != null) m.setMsgStatus(status);

        return m;
    }

    /**
     * Returns the index of the first entry with this callID, or -1 when none matches.
     */
    private int indexOfCallId(String callId) {
        for (int i = 0; i < messageQueue.size(); i++) {
            if (messageQueue.get(i).callID.equals(callId)) return i;
        }
        return -1;
    }

    /**
     * Decimal nanoTime followed by the user name; for example, nanoTime 5000 and user "u1" give
     * "5000u1".
     */
    public static String generateCallId(String user) {
        return Long.toString(System.nanoTime()) + user;

    }

    @Override
    public void run() {
        running = true;
        while (running) {
            boolean allSuccessful;
            List<Message> snapshot = new ArrayList<>(messageQueue);
            Log.i("tamsin", "tamsin pro p");
            allSuccessful = true;
            for (int m = snapshot.size() - 1; m >= 0; m--) {
                // Without an etag the loop waits one second before each entry, so a pass over n
                // entries takes about n seconds.
                if(SIPProvider.hasEtag == false){
                    try { Thread.sleep(1000); } catch (Exception e) { e.printStackTrace(); }
                }
                Message msg = snapshot.get(m);
                if(msg.isSuccessful == false) {
                    allSuccessful = false;

                    Log.i("tamsin", "tamsin pro processesing " + msg.msgType + " for " + msg.msgContent + " caller id " + msg.callID);
                    sipProvider.sendMessage(msg);
                    switch (msg.msgType){
                        case IM_RECEIVE:
                            sipProvider.sendMessage(msg);
                            Log.i("tamsin", "tamsin noob sending ok for " + msg.msgContent + " caller id " + msg.callID);
                            break;
                        case IM_GROUP_SUBSCRIBE_RECV:
                            Log.i("tamsin", "tamsin noob sending ok for " + msg.msgContent + " caller id " + msg.callID);
                            msg.isSuccessful = true;
                            break;
                        // A received group update is sent twice, then its subject or member change
                        // is applied through the provider, and it is marked done, so this happens
                        // once per entry.
                        case IM_GROUP_UPDATE_RECV:
                            sipProvider.sendMessage(msg);
                            if(msg.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE){
                                sipProvider.handleGroupNameChange(msg);
                            }
                            if(msg.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD){
                                sipProvider.handleGroupMembersAdded(msg);
                            }else if(msg.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE){
                                sipProvider.handleGroupMembersUpdate(msg);
                                Log.i("tamsin","tamsin noob was here "+msg.callID);
                            }
                            Log.i("tamsin", "tamsin noob sending ack for " + msg.msgContent + " caller id " + msg.callID);
                            msg.isSuccessful = true;
                            break;
                        case IM_SEND:
                            Log.i("tamsin", "tamsin noob sending " + msg.getMsgContent() + " caller id " + msg.callID);
                            break;
                        case IM_ACK_SEND:
                            Log.i("tamsin", "tamsin noob sending ack for " + msg.msgContent + " caller id " + msg.callID);
                            msg.isSuccessful = true;
                            break;
                        case IM_GROUP_SUBSCRIBE_SEND:
                            Log.i("tamsin", "tamsin noob sending " + msg.getMsgContent() + " caller id " + msg.callID);
                            break;
                        case IM_GROUP_UPDATE_SEND:
                            Log.i("tamsin", "tamsin noob sending ack for " + msg.msgContent + " caller id " + msg.callID);
                            break;
                        default:
                            break;
                    }

                }
            }
            try{
                if(allSuccessful == true){
                    // Integer.MAX_VALUE milliseconds is roughly 24 days, so in practice the thread
                    // waits for the interrupt from enqueue or stopProcessor.
                    Thread.sleep(Integer.MAX_VALUE);
                }else {
                    Thread.sleep(160);
                }
            } catch (InterruptedException e) {
                // The interrupt only ends the sleep; the loop runs again unless stopProcessor
                // cleared running first.
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the thread only when it is neither marked running nor alive; running is set before
     * start, so a second call returns at once.
     */
    public synchronized void startProcessor(){
        if(running) return;
        if(!isAlive()) {
            running = true;
            this.start();
            Log.i("tamsin", "tamsin here startMessageProcessor");
        }
    }
    /**
     * Clears running before interrupting so the woken loop exits, waits for it with join, then
     * saves the queue.
     */
    public synchronized void stopProcessor(){
        if(!running) return;
        running = false;
        this.interrupt();
        try {
            this.join();
        } catch (InterruptedException e) {
        }
        saveQueue();
        Log.i("tamsin", "tamsin here stopMessageProcessor");
    }
}
