/*
 * Holds one emoticon as EmoticonList creates it: its list position, the text matched in messages
 * and the drawable drawn in its place.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * One emoticon: the text that stands for it and its icon.
 */
public class Emoticon {
    /** Position in EmoticonList.emoticons. */
    public int index;
    public String shortcut;
    public int iconResId;

    public Emoticon(int index, String shortcut, int iconResId) {
        this.index = index;
        this.shortcut = shortcut;
        this.iconResId = iconResId;
    }
}
