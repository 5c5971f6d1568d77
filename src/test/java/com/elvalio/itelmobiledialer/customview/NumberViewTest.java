/*
 * Checks NumberView's editing. A digit goes in at the cursor or replaces the selection. Delete
 * removes the selection, or else the character before the cursor. Digit and delete keys are not
 * consumed by the view itself.
 */
package com.elvalio.itelmobiledialer.customview;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class NumberViewTest {

    /**
     * Builds a view with the given text and selection; equal start and end give a plain cursor.
     */
    private NumberView numberView(String text, int start, int end) {
        NumberView view = new NumberView(RuntimeEnvironment.getApplication(), null);
        view.setText(text);
        view.setSelection(start, end);
        return view;
    }

    @Test
    public void insertGoesAtCursorAndReplacesSelection() {
        NumberView view = numberView("1234", 2, 2);
        view.insertDigit("9");
        // "1234" with the cursor at 2 becomes "12934", and the cursor moves past the new digit to
        // 3.
        assertEquals("12934", view.getText().toString());
        assertEquals(3, view.getSelectionStart());

        view = numberView("12345", 1, 3);
        view.insertDigit("+");
        // "12345" with 1 to 3 selected drops "23" for "+", and the cursor lands right after it, at
        // 2.
        assertEquals("1+45", view.getText().toString());
        assertEquals(2, view.getSelectionEnd());
    }

    @Test
    public void deleteRemovesSelectionElseCharacterBeforeCursor() {
        NumberView view = numberView("12345", 1, 3);
        view.deleteDigit();
        assertEquals("145", view.getText().toString());
        assertEquals(1, view.getSelectionStart());

        // With no selection, the character before the cursor goes: "145" with the cursor at 1
        // loses "1", and the cursor moves to 0.
        view.deleteDigit();
        assertEquals("45", view.getText().toString());
        assertEquals(0, view.getSelectionStart());

        // At position 0 there is nothing before the cursor, so the text stays as it is.
        view.deleteDigit();
        assertEquals("45", view.getText().toString());
    }

    @Test
    public void digitAndDeleteKeysAreLeftToTheScreen() {
        NumberView view = numberView("12", 2, 2);
        // onKeyDown returns false for both keys and the text is unchanged, so the keys pass on to
        // the screen.
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5)));
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        assertEquals("12", view.getText().toString());
    }
}
