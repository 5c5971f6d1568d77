/*
 * An EditText kept for display and cursor placement, whose text is edited through insertDigit and
 * deleteDigit at the current selection.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The dial pad's number field. It keeps its cursor and selection but never opens the soft
 * keyboard, and it leaves digit and delete keys to the screen, which plays the tone and calls
 * insertDigit or deleteDigit.
 */
public class NumberView extends EditText {

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setShowSoftInputOnFocus exists only from API 21; on older releases this code does not
        // suppress the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setShowSoftInputOnFocus(false);
        }
    }

    /**
     * Inserts at the cursor, replacing the selection if there is one, and puts the cursor after
     * the inserted text.
     */
    public void insertDigit(String digit) {
        // Without a selection both ends read -1 and clamp to 0. Text "12345" with 1..3 selected
        // becomes "1945" when "9" is inserted, with the cursor at 2.
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        getText().replace(start, end, digit);
        setSelection(start + digit.length());
    }

    /**
     * Deletes the selection, or else the character before the cursor.
     */
    public void deleteDigit() {
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        if (start == end) {
            if (start == 0) {
                return;
            }
            // Text "145" with the cursor at 2 loses the "4" at index 1, leaving "15" with the
            // cursor at 1.
            start--;
        }
        getText().delete(start, end);
        setSelection(start);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // getNumber() is non-zero for any key that carries a number or symbol. Such keys and
        // delete are reported unhandled, so they pass on to the hosting screen instead of editing
        // the text.
        if (event.getNumber() != 0 || keyCode == KeyEvent.KEYCODE_DEL) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
