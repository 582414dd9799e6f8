/*
 * Runs on each edit of the field. The inserted text is checked one code point at a time, and what
 * is kept is then fitted into the room the rest of the text leaves. At most one toast is shown per
 * edit, and the illegal-character toast wins over the too-long one.
 */
package com.dorderex.sdk.android.code.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import com.dorderex.sdk.android.code.R;

/**
 * Nickname input: characters TextValidator rejects are dropped with the illegal-character toast,
 * and text beyond 16 characters is cut off with the too-long toast.
 */
public class NicknameInputFilter implements InputFilter {

    private static final int MAX_LENGTH = 16;

    private Context context;

    public NicknameInputFilter(Context context) {
        this.context = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        boolean illegal = false;
        String input = source.subSequence(start, end).toString();
        // The walk goes by code point, so a surrogate pair such as an emoji is judged and dropped
        // whole.
        for (int i = 0; i < input.length(); ) {
            int codePoint = input.codePointAt(i);
            String c = new String(Character.toChars(codePoint));
            if (TextValidator.isValid(c)) {
                kept.append(c);
            } else {
                illegal = true;
            }
            i += c.length();
        }
        // Length counts UTF-16 chars. For example, with 14 chars present and none replaced, room
        // is 2, and pasting "xyz" keeps "xy".
        int room = MAX_LENGTH - (dest.length() - (dend - dstart));
        boolean tooLong = kept.length() > room;
        if (tooLong) {
            int cut = Math.max(room, 0);
            // Cutting just after a high surrogate would insert half a pair, so that char goes too.
            if (cut > 0 && Character.isHighSurrogate(kept.charAt(cut - 1))) {
                cut--;
            }
            kept.setLength(cut);
        }
        if (illegal) {
            ToastUtil.showCAToast(context, context.getString(R.string.dorderex_sdk_illegal_character));
        } else if (tooLong) {
            ToastUtil.showCAToast(context, String.format(context.getString(R.string.dorderex_sdk_nickname_too_long),
                    context.getString(R.string.dorderex_sdk_nickname_maximum), MAX_LENGTH));
        }
        // null keeps the input as typed.
        return illegal || tooLong ? kept.toString() : null;
    }
}
