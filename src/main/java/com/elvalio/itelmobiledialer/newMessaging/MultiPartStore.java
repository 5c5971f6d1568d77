package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.MultiValueMap;

import java.util.Collections;
import java.util.List;

public class MultiPartStore {

    private MultiValueMap<Long, Fragment2> fragments;

    public MultiPartStore() { fragments = new MultiValueMap<>(); }

    public void addFragment(Long hashId, int sequence, String content, String name) {
        Fragment2 fragment2 = new Fragment2(sequence, content, name);
        fragments.put(hashId, fragment2);
    }

    public String joinFragments(Long hashId) {
        List<Fragment2> fragmentsList = fragments.get(hashId);
        Collections.sort(fragmentsList);
        StringBuilder sb = new StringBuilder();
        for (Fragment2 fragment2 : fragmentsList) sb.append(fragment2.content);
        return sb.toString();
    }

    public String getGroupNameOrDefault(String callId, long hashId) {
        List<Fragment2> list = fragments.get(hashId);
        return (list == null || list.size() == 0) ? callId : list.get(0).name;
    }

    public void removeIfComplete(Long hashId, int partCount) {
        List<Fragment2> parts = fragments.get(hashId);
        if (parts.size() == partCount) fragments.remove(hashId);
    }

    private class Fragment2 implements Comparable {
        int sequence;
        String content;
        String name;

        @Override
        public int compareTo(Object o) {
            return compareSequence((Fragment2) o);
        }

        Fragment2(int sequence, String content, String name) {
            this.sequence = sequence;
            this.content = content;
            this.name = name;
        }

        public int compareSequence(Fragment2 other) {
            return this.sequence - other.sequence;
        }
    }
}
