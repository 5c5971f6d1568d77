package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.mobiledialer.oneworldvoip.oneworldvoip.R;

/**
 * The app's own resources that views read by array.
 */
public class AppResources {

    /**
     * Attribute arrays of the custom views, as declared in res/values/attrs.xml.
     */
    public static class Styleables {
        /** Index 0: the parallax ratio (float). */
        public static final int[] ParallaxScrollView = R.styleable.ParallaxScrollView;
        /** Index 0: the left text; index 1: the right text. */
        public static final int[] TwoTextButton = R.styleable.TwoTextButton;
    }
}
