/*
 * Checks how ByteArray extracts header values that end at a carriage return, and how it takes a
 * body by a byte count.
 */
package com.elvalio.itelmobiledialer.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The header and body rules MessageProcessor reads SIP packets by.
 */
public class ByteArrayTest {
    private static final String PACKET = "MESSAGE sip:2002@host SIP/2.0\r\n"
            + "From: <sip:1001@host>;tag=abc\r\n"
            + "X-GroupCreator: 1001\r\n"
            + "Content-Length: 6\r\n\r\nh\u00e9llo";

    @Test
    public void headerValuesEndAtSlashRAndKeepTheKeyOnlyWhenAsked() {
        ByteArray packet = new ByteArray(PACKET);
        ByteArray out = new ByteArray();
        // Copies the text after the key, without the key, up to the next carriage return.
        assertTrue(packet.getStrValueUptoSlashR("From: <sip:", out, 150));
        assertEquals("1001@host>;tag=abc", out.toString());
        out.reset();
        // A missing key returns false and leaves out empty.
        assertFalse(packet.getStrValueUptoSlashR("To: ", out, 150));
        assertTrue(out.isEmpty());
        assertTrue(packet.getStrUptoSlashR("X-GroupCreator: ", out, 150));
        // getStrUptoSlashR keeps the key, so forward skips its 16 characters.
        out.forward(16);
        assertEquals("1001", out.toString());
        out.reset();
        // The limit of 8 caps the copy at eight characters, even though the value runs on.
        packet.getStrValueUptoSlashR("From:", out, 8);
        assertEquals(" <sip:10", out.toString());
    }

    @Test
    public void bodyIsTakenByContentLengthInBytes() {
        ByteArray work = new ByteArray(PACKET);
        // Skips the 16-character key, the 1-digit length and the 4-character blank line, which
        // lands on the body.
        work.forward(work.iTelStrstr("Content-Length: ") + 16 + 1 + 4);
        // The length counts bytes: é takes two in UTF-8, so the five-letter body is 6 bytes.
        ByteArray body = new ByteArray().append(work, 6);
        assertEquals("h\u00e9llo", body.toString());
        // A negative count copies nothing, and a count past the end is cut to the 6 bytes left.
        assertEquals("", new ByteArray().append(work, -1).toString());
        assertEquals(6, new ByteArray().append(work, 100).length);
    }
}
