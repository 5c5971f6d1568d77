/*
 * Builds the full emoticon list and a face-only subset from two parallel arrays when the class
 * loads. Message text is converted by scanning it left to right and laying an image span over each
 * shortcut found. The spans only cover the shortcut characters, so the underlying text stays
 * unchanged for copying or sending.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

import java.util.ArrayList;

/**
 * The emoticons and the conversion that shows their shortcuts as icons.
 */
public class EmoticonList {
    /**
     * Order matters to toSpannable, which takes the first shortcut in this order that matches at a
     * position. SHORTCUTS and ICONS must stay the same length and aligned, since the static block
     * reads ICONS at SHORTCUTS' indexes.
     */
    private static final String[] SHORTCUTS = { ":)", ":(", ";)", ":D", ":P", ":O", ":'(", ":@",
            "8)", ":|", ":*", ":$", "(heart)", "(star)", "(flower)", "(coffee)" };
    private static final int[] ICONS = { R.drawable.emo_smile, R.drawable.emo_sad,
            R.drawable.emo_wink, R.drawable.emo_laugh, R.drawable.emo_tongue,
            R.drawable.emo_surprised, R.drawable.emo_cry, R.drawable.emo_angry, R.drawable.emo_cool,
            R.drawable.emo_neutral, R.drawable.emo_kiss, R.drawable.emo_blush, R.drawable.emo_heart,
            R.drawable.emo_star, R.drawable.emo_flower, R.drawable.emo_coffee };
    /** The first FACES entries are faces. */
    private static final int FACES = 12;

    public static final ArrayList<Emoticon> emoticons = new ArrayList<Emoticon>();
    /**
     * The faces, for the SMS pad: their shortcuts still read as faces where the SMS arrives as
     * plain text.
     */
    public static final ArrayList<Emoticon> gridEmoticons = new ArrayList<Emoticon>();

    static {
        for (int i = 0; i < SHORTCUTS.length; i++) {
            emoticons.add(new Emoticon(i, SHORTCUTS[i], ICONS[i]));
        }
        // subList(0, 12) takes ":)" through ":$", and both lists share the same Emoticon objects.
        gridEmoticons.addAll(emoticons.subList(0, FACES));
    }

    /**
     * The text with an icon in place of each shortcut; null gives "".
     */
    public static Spannable toSpannable(Context context, String text) {
        if (text == null) {
            text = "";
        }
        SpannableString result = new SpannableString(text);
        int i = 0;
        while (i < text.length()) {
            Emoticon found = null;
            for (Emoticon emoticon : emoticons) {
                // Tries every shortcut at position i; for example, "hi :)" matches ":)" at 3 and
                // gets a span from 3 to 5.
                if (text.startsWith(emoticon.shortcut, i)) {
                    found = emoticon;
                    break;
                }
            }
            if (found == null) {
                i++;
            } else {
                result.setSpan(new ImageSpan(context, found.iconResId, ImageSpan.ALIGN_BOTTOM), i,
                        i + found.shortcut.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Jumps past the matched shortcut, so no second span can start inside it.
                i += found.shortcut.length();
            }
        }
        return result;
    }
}
