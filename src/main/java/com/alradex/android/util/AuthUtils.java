/*
 * Password checking built on passay, plus small auth helpers. RuleBuilder collects rules in call
 * order, and all character-count methods feed one shared CharacterCharacteristicsRule whose
 * required count equals its number of sub-rules. validatePassword runs those rules with a message
 * resolver built once from a locale-specific asset, or passay's default messages if the asset
 * can't be read. It reports validity, validator and result to the callback on the calling thread.
 */
package com.alradex.android.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.alradex.android.AlradexLog;
import com.alradex.android.auth.AuthInfo;
import com.alradex.android.auth.AuthManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.passay.CharacterCharacteristicsRule;
import org.passay.CharacterRule;
import org.passay.EnglishCharacterData;
import org.passay.EnglishSequenceData;
import org.passay.IllegalSequenceRule;
import org.passay.LengthRule;
import org.passay.MessageResolver;
import org.passay.PasswordData;
import org.passay.PasswordUtils;
import org.passay.PasswordValidator;
import org.passay.PropertiesMessageResolver;
import org.passay.RepeatCharacterRegexRule;
import org.passay.Rule;
import org.passay.RuleResult;
import org.passay.RuleResultDetail;

public class AuthUtils {

    /**
     * Built on the first validation from the locale current at that time and never rebuilt
     * afterwards.
     */
    private static MessageResolver messageResolver;

    public static AuthInfo getAuthInfo() {
        return AuthManager.getInstance().getAuth();
    }

    public static String getAccountType(@NonNull Context context) {
        // E.g. package "org.sample.app" gives "org.sample.app.authentication".
        return String.format("%s.authentication", context.getPackageName());
    }

    public static void validatePassword(@NonNull Context context, @NonNull String password,
                                        @NonNull List<Rule> rules, @NonNull PasswordValidatorCallback callback) {
        final MessageResolver messageResolver = getMessageResolver(context);
        final PasswordValidator validator = new PasswordValidator(messageResolver, rules);
        final RuleResult result = validator.validate(new PasswordData(password));

        // The validator is handed over with the result so the callback can turn the result details
        // into messages with the same resolver.
        callback.onValidated(result.isValid(), validator, result);
    }

    /**
     * Synchronized so concurrent first calls build and store one resolver.
     */
    private static synchronized MessageResolver getMessageResolver(@NonNull Context context) {
        if (messageResolver == null) {
            Properties props;
            try {
                // E.g. language "en" gives asset "passay.messages.properties.en".
                String assetName = String.format("passay.messages.properties.%s",
                        StringUtils.lowerCase(Locale.getDefault().getLanguage()));
                InputStream is = context.getAssets().open(assetName);
                props = new Properties();
                // Read as UTF-8 so messages outside ASCII load correctly.
                props.load(new InputStreamReader(is, "utf-8"));
            } catch (IOException e) {
                AlradexLog.e(e, "failed to open the asset for locale %s.", Locale.getDefault());
                // Any read failure, such as no asset for the current language, falls back to
                // passay's default message properties.
                props = PropertiesMessageResolver.getDefaultProperties();
            }

            messageResolver = new PropertiesMessageResolver(props);
        }

        return messageResolver;
    }

    public static final class RuleBuilder {

        private CharacterCharacteristicsRule characteristicsRule;

        /**
         * Returned as is by build, so calls made after build still change the list that was handed
         * out.
         */
        private List<Rule> rules = new ArrayList<>();

        public RuleBuilder lengthBetween(int min, int max) {
            rules.add(new LengthRule(min, max));
            return this;
        }

        public RuleBuilder nonWhitespace() {
            rules.add(new IllegalWhitespaceRule());
            return this;
        }

        public RuleBuilder nonAlphabeticalSequence() {
            rules.add(new IllegalSequenceRule(EnglishSequenceData.Alphabetical));
            return this;
        }

        public RuleBuilder nonNumericalSequence(int min) {
            // min is the sequence length rejected, and false turns off wrapping; e.g. min 3
            // rejects "123".
            rules.add(new IllegalSequenceRule(EnglishSequenceData.Numerical, min, false));
            return this;
        }

        public RuleBuilder nonQwertySequence() {
            rules.add(new IllegalSequenceRule(EnglishSequenceData.USQwerty));
            return this;
        }

        public RuleBuilder nonRepeatCharacter(int max) {
            rules.add(new RepeatCharacterRegexRule(max));
            return this;
        }

        public RuleBuilder alphabeticalCharacterCount(int min) {
            CharacterCharacteristicsRule rule = getCharacteristicsRule();
            rule.getRules().add(new CharacterRule(EnglishCharacterData.Alphabetical, min));
            // Sets the required count to the number of sub-rules after each addition, so every
            // class added is mandatory; e.g. after alphabetical and digit counts both must be met,
            // and calling one method twice adds a second rule and raises the count to 3.
            rule.setNumberOfCharacteristics(rule.getRules().size());
            return this;
        }

        public RuleBuilder digitalCharacterCount(int min) {
            CharacterCharacteristicsRule rule = getCharacteristicsRule();
            rule.getRules().add(new CharacterRule(EnglishCharacterData.Digit, min));
            rule.setNumberOfCharacteristics(rule.getRules().size());
            return this;
        }

        public RuleBuilder specialCharacterCount(int min) {
            CharacterCharacteristicsRule rule = getCharacteristicsRule();
            rule.getRules().add(new CharacterRule(EnglishCharacterData.Special, min));
            rule.setNumberOfCharacteristics(rule.getRules().size());
            return this;
        }

        public RuleBuilder uppercaseCharacterCount(int min) {
            CharacterCharacteristicsRule rule = getCharacteristicsRule();
            rule.getRules().add(new CharacterRule(EnglishCharacterData.UpperCase, min));
            rule.setNumberOfCharacteristics(rule.getRules().size());
            return this;
        }

        public RuleBuilder lowercaseCharacterCount(int min) {
            CharacterCharacteristicsRule rule = getCharacteristicsRule();
            rule.getRules().add(new CharacterRule(EnglishCharacterData.LowerCase, min));
            rule.setNumberOfCharacteristics(rule.getRules().size());
            return this;
        }

        /**
         * Reuses the single characteristics rule if present; the first count call creates it and
         * adds it to the list at that point in the order.
         */
        private CharacterCharacteristicsRule getCharacteristicsRule() {
            CharacterCharacteristicsRule result = null;
            for (Rule rule : rules) {
                if (rule instanceof CharacterCharacteristicsRule) {
                    result = CharacterCharacteristicsRule.class.cast(rule);
                    break;
                }
            }

            if (result == null) {
                result = new CharacterCharacteristicsRule();
                rules.add(result);
            }

            return result;
        }

        public List<Rule> build() {
            return rules;
        }
    }

    /**
     * Rejects a password containing any character from WHITESPACE_CHARS.
     */
    private static class IllegalWhitespaceRule implements Rule {
        public static final String ILLEGAL_WHITESPACE_CODE = "ILLEGAL_WHITESPACE";

        public static final String WHITESPACE_CHARS = new String(new byte[]{9, 10, 11, 12, 13, 32}, Charset.forName("UTF-8"));

        public IllegalWhitespaceRule() {
        }

        @Override
        public RuleResult validate(PasswordData passwordData) {
            // Holds the password characters found in the set; empty means the rule passes.
            String matches = PasswordUtils.getMatchingCharacters(WHITESPACE_CHARS, passwordData.getPassword());
            if (matches.length() == 0) {
                return new RuleResult(true);
            }
            // passay's message for this code reads "Password %2$s a whitespace character.": the
            // detail must carry the character and the match behaviour, or formatting it throws.
            Map<String, Object> params = new LinkedHashMap<>();
            // Only the first offending character is reported.
            params.put("whitespaceCharacter", matches.charAt(0));
            params.put("matchBehavior", "contains");
            return new RuleResult(false, new RuleResultDetail(ILLEGAL_WHITESPACE_CODE, params));
        }
    }
}
