package com.dorderex.sdk.android.code.util;

/**
 * The character rule for nicknames.
 */
public final class TextValidator {

    private TextValidator() {
    }

    /**
     * Whether the text holds only letters (of any script, so Chinese too), digits and
     * underscores. Spaces, punctuation, symbols and emoji are illegal.
     */
    public static boolean isValid(String text) {
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (!Character.isLetterOrDigit(codePoint) && codePoint != '_') {
                return false;
            }
            i += Character.charCount(codePoint);
        }
        return true;
    }
}
