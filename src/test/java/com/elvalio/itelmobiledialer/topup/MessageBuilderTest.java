/*
 * Checks how MessageBuilder frames a message: a four-byte header holding the type, then fields
 * made of a two-byte tag, a two-byte length and the value, read back with readType and
 * readUnsignedShort.
 */
package com.elvalio.itelmobiledialer.topup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MessageBuilderTest {

    @Test
    public void framesHeaderAndFieldsAndCopiesWholeMessage() {
        MessageBuilder builder = new MessageBuilder(0x0102);
        builder.writeHeader();
        builder.addString(7, "abc");
        builder.addInt(9, 70000);
        byte[] message = MessageBuilder.copyPayload(builder.getBytes());

        assertEquals(0x0102, MessageBuilder.readType(message));
        // 4 header bytes, then the string field at 2 + 2 + 3 = 7 bytes, then the int field at 2 +
        // 2 + 2 = 6 bytes.
        assertEquals(4 + 7 + 6, message.length);
        assertEquals(7, MessageBuilder.readUnsignedShort(message, 4));
        assertEquals(3, MessageBuilder.readUnsignedShort(message, 6));
        // The string data sits at offsets 8 to 10, so 'c' is at 10.
        assertEquals('c', message[10]);
        // The int field's value starts at offset 15, after its tag at 11 and length at 13. 70000
        // is 0x11170, and only its low 16 bits, 0x1170, are read back there.
        assertEquals(0x1170, MessageBuilder.readUnsignedShort(message, 15));
    }
}
