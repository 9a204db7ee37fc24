/*
 * Runs passwords through validatePassword with the sign-up rules of 6 to 25 characters and no
 * whitespace, and compares the first message of the callback's result.
 */
package com.alradex.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.passay.Rule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthUtilsTest {
    /** The first message for the password under the sign-up rules, "" when they accept it. */
    private static String check(String password) {
        List<Rule> rules = new AuthUtils.RuleBuilder().lengthBetween(6, 25).nonWhitespace().build();
        // The one-element array lets the lambda store its result; check relies on the callback
        // running before validatePassword returns, or it would return null.
        String[] message = {null};
        AuthUtils.validatePassword(RuntimeEnvironment.getApplication(), password, rules,
                (valid, validator, result) -> message[0] = valid ? "" : validator.getMessages(result).get(0));
        return message[0];
    }

    @Test
    public void signUpRulesTakeSixToTwentyFiveCharactersWithoutWhitespace() {
        assertEquals("", check("abcdef"));
        // Exactly 25 letters pass and 26 fail, and 6 letters also pass, so both ends of
        // lengthBetween are inclusive.
        assertEquals("", check("abcdefghijklmnopqrstuvwxy"));
        assertEquals("Password must be no more than 25 characters in length.", check("abcdefghijklmnopqrstuvwxyz"));
        // The rule messages are English texts and are compared literally.
        assertEquals("Password contains a whitespace character.", check("abc\tdef"));
    }
}
