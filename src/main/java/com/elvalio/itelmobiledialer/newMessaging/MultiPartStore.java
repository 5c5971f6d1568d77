/*
 * Collects the pieces of a multipart message under a numeric key and rejoins them in sequence
 * order. The caller adds a fragment, reads the joined text, then calls removeIfComplete, which
 * drops the key once its part count is reached. getFirstCallIdOrDefault lets later pieces reuse
 * the first stored piece's callId.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.MultiValueMap;

import java.util.Collections;
import java.util.List;

public class MultiPartStore {

    private MultiValueMap<Long, MessagePart> fragments;

    public MultiPartStore() { fragments = new MultiValueMap<>(); }

    public void addFragment(Long hashId, int sequence, String content, String callId) {
        MessagePart part = new MessagePart(sequence, content, callId);
        fragments.put(hashId, part);
    }

    /**
     * Sorts the stored list by sequence before concatenating, so parts that arrive out of order
     * still join correctly.
     */
    public String joinFragments(Long hashId) {
        List<MessagePart> fragmentsList = fragments.get(hashId);
        Collections.sort(fragmentsList);
        StringBuilder sb = new StringBuilder();
        for (MessagePart part : fragmentsList) sb.append(part.content);
        return sb.toString();
    }

    public String getFirstCallIdOrDefault(String callId, long hashId) {
        List<MessagePart> list = fragments.get(hashId);
        return (list == null || list.size() == 0) ? callId : list.get(0).callId;
    }

    public void removeIfComplete(Long hashId, int partCount) {
        List<MessagePart> parts = fragments.get(hashId);
        if (parts.size() == partCount) fragments.remove(hashId);
    }

    private class MessagePart implements Comparable {
        int sequence;
        String content;
        String callId;

        @Override
        public int compareTo(Object o) {
            return compareSequence((MessagePart) o);
        }

        MessagePart(int sequence, String content, String callId) {
            this.sequence = sequence;
            this.content = content;
            this.callId = callId;
        }

        /**
         * Orders parts by ascending sequence number; for example, parts 3, 1, 2 sort to 1, 2, 3.
         */
        public int compareSequence(MessagePart other) {
            return this.sequence - other.sequence;
        }
    }
}
