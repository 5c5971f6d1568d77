/*
 * Feeds Fletcher32 one byte per update and checks the value it returns.
 */
package com.elvalio.itelmobiledialer.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Fletcher32Test {
    private static long checksum(int... bytes) {
        Fletcher32 fletcher = new Fletcher32();
        for (int b : bytes) fletcher.updateBytes(new byte[] {(byte) b});
        return fletcher.getValue();
    }

    @Test
    public void bytesAreSummedUnsignedAndTheValueIsAnUnsigned32BitNumber() {
        // 0x80 is taken as 128, not -128, so both running sums are 0x80.
        assertEquals(0x00800080L, checksum(0x80));
        // The value is compared as a long, which shows it is returned unsigned.
        assertEquals(0xffffffffL, checksum(0x00));
    }
}
