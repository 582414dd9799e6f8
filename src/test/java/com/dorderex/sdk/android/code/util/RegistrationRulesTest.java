/*
 * Checks the registration input rules at two levels. Static validators are called on whole
 * strings, and NicknameInputFilter is attached to a real EditText. There each edit passes through
 * the filter, and the toast it shows is read back through ShadowToast.
 */
package com.dorderex.sdk.android.code.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.TextView;

import com.dorderex.sdk.android.code.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The input rules of registration: account and password characters, the nickname rule and its
 * input filter, and the identity check.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The EditText gets only the nickname filter, so every setText, append or replace goes through
     * it.
     */
    private EditText nicknameInput() {
        EditText edit = new EditText(context);
        edit.setFilters(new InputFilter[] {new NicknameInputFilter(context)});
        return edit;
    }

    /**
     * Reads the latest toast's text, taking its view to be a TextView.
     */
    private String latestToastText() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void accountNamesAndPasswordsTakeLettersDigitsAndUnderscoreOnly() {
        assertTrue(DeviceUtil.isValidInput("Player_01"));
        assertFalse(DeviceUtil.isValidInput("pass word"));
        // Account names refuse letters outside Latin, which nicknames accept.
        assertFalse(DeviceUtil.isValidInput("玩家123"));
        // An empty string is invalid.
        assertFalse(DeviceUtil.isValidInput(""));
    }

    @Test
    public void nicknamesTakeLettersOfAnyScriptDigitsAndUnderscore() {
        assertTrue(TextValidator.isValid("玩家_007"));
        assertTrue(TextValidator.isValid("Player"));
        assertFalse(TextValidator.isValid("Pl ayer"));
        assertFalse(TextValidator.isValid("a!b"));
        // An emoji (a surrogate pair) is not a letter or digit and is refused.
        assertFalse(TextValidator.isValid("smile\uD83D\uDE00"));
    }

    @Test
    public void nicknameInputDropsIllegalCharactersAndSaysSo() {
        EditText edit = nicknameInput();
        // The space and "!" are removed and the rest is kept in order, with one illegal-character
        // toast.
        edit.setText("a b!玩家");

        assertEquals("ab玩家", edit.getText().toString());
        assertEquals(context.getString(R.string.dorderex_sdk_illegal_character), latestToastText());
    }

    @Test
    public void nicknameInputStopsAtSixteenCharacters() {
        EditText edit = nicknameInput();
        edit.setText("abcdefghij");
        // 10 + 10 characters would make 20, so the append is cut to keep 16.
        edit.append("klmnopqrst");

        assertEquals("abcdefghijklmnop", edit.getText().toString());
        // The message is the too-long template filled with the maximum label and 16.
        assertEquals(String.format(context.getString(R.string.dorderex_sdk_nickname_too_long),
                context.getString(R.string.dorderex_sdk_nickname_maximum), 16), latestToastText());

        // Replacing a selection counts only the text that stays.
        edit.getText().replace(0, 4, "WXYZ");
        // Four characters replace four, so the length stays 16 and the edit is kept whole.
        assertEquals("WXYZefghijklmnop", edit.getText().toString());
    }

    @Test
    public void identityNeedsAChecksummedIdNumberAndAChineseName() {
        // An 18-character number passes with its check character in either case.
        assertTrue(DeviceUtil.isValidIdNumber("11010519491231002X"));
        assertTrue(DeviceUtil.isValidIdNumber("11010519491231002x"));
        // The same number with a different last character fails.
        assertFalse("wrong check character", DeviceUtil.isValidIdNumber("110105194912310021"));
        // A 15-digit number passes, while a 13-digit one fails.
        assertTrue(DeviceUtil.isValidIdNumber("110105491231002"));
        assertFalse(DeviceUtil.isValidIdNumber("1101054912310"));

        assertTrue(DeviceUtil.isValidName("张三"));
        // A middle dot between parts of a name is allowed.
        assertTrue(DeviceUtil.isValidName("阿沛·阿旺晋美"));
        // One character is too short, and Latin letters fail.
        assertFalse(DeviceUtil.isValidName("张"));
        assertFalse(DeviceUtil.isValidName("John"));
    }
}
