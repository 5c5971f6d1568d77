package com.elvalio.itelmobiledialer.util;

/**
 * Build settings shown on the sign-up and about screens.
 */
public class SignupConfig {
    /** Same as android:versionName in the manifest. */
    public static final String VERSION_NAME = "1.0";
}
