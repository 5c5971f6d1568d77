/*
 * Checks that PacketQueue hands back filled slots in the order they were filled. It also checks
 * that, in a queue built with 4, four fills leave sequences 2, 3 and 4, so only the oldest is
 * lost.
 */
package com.elvalio.itelmobiledialer.media;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The ring of slots that enqueue hands out to be filled and dequeue takes back in order.
 */
public class PacketQueueTest {

    @Test
    public void packetsComeOutAsTheyWereFilled() {
        PacketQueue queue = new PacketQueue(4, 20);
        queue.enqueue().setSequence(7);
        queue.enqueue().setSequence(8);
        assertEquals(7, queue.dequeue().getSequence());
        assertEquals(8, queue.dequeue().getSequence());
    }

    @Test
    public void anOverflowDropsOnlyTheOldest() {
        PacketQueue queue = new PacketQueue(4, 20);
        for (int seq = 1; seq <= 4; seq++) queue.enqueue().setSequence(seq);
        assertFalse(queue.isEmpty());
        // Sequence 1 is gone, so only three slots come back before isEmpty turns true.
        for (int seq = 2; seq <= 4; seq++) assertEquals(seq, queue.dequeue().getSequence());
        assertTrue(queue.isEmpty());
    }
}
