package com.soldevo.locale.api;

/**
 * Intent extras of the Locale plug-in protocol.
 */
public final class Intent {
    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    public static final String EXTRA_STRING_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
}
