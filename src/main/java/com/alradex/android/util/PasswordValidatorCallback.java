/*
 * Receives the outcome of a Passay password check: validity, validator and rule result.
 */
package com.alradex.android.util;

import org.passay.PasswordValidator;
import org.passay.RuleResult;

public interface PasswordValidatorCallback {

    void onValidated(final boolean valid, final PasswordValidator validator, final RuleResult result);
}
