/*
 * Checks that EmoticonList places image spans over emoticon shortcuts without changing the text,
 * and that the pad entries point back into the full list.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class EmoticonListTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void shortcutsBecomeIcons() {
        Spannable s = EmoticonList.toSpannable(context, "hi :) see you :'( (heart)");
        // The text itself is unchanged; the icons are spans laid over the shortcuts.
        assertEquals("hi :) see you :'( (heart)", s.toString());
        ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
        assertEquals(3, spans.length);
        // Span ends are exclusive, so the two-character shortcut at 3 ends at 5 and the
        // three-character one at 14 ends at 17.
        assertEquals(3, s.getSpanStart(spans[0]));
        assertEquals(5, s.getSpanEnd(spans[0]));
        assertEquals(14, s.getSpanStart(spans[1]));
        assertEquals(17, s.getSpanEnd(spans[1]));
        assertNotNull(spans[2].getDrawable());
    }

    @Test
    public void nullAndPlainTextGiveNoIcons() {
        // null gives an empty spannable instead of throwing.
        assertEquals("", EmoticonList.toSpannable(context, null).toString());
        // A colon or parentheses alone are not a shortcut.
        Spannable s = EmoticonList.toSpannable(context, "a:b (c)");
        assertEquals(0, s.getSpans(0, s.length(), ImageSpan.class).length);
    }

    @Test
    public void padEntriesIndexTheFullList() {
        for (Emoticon e : EmoticonList.gridEmoticons) {
            // Each grid entry's index must point at that same entry in the full list.
            assertEquals(e, EmoticonList.emoticons.get(e.index));
        }
    }
}
