/*
 * Supplies check-code text as size random ASCII digits, with letters turned off, drawn from one
 * shared SecureRandom. The default is four digits.
 */
package com.calriria.common.checkcode;

import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

class AlphaNumericCheckCodeTextProvider extends CheckCodeTextProvider {
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public String getText() {
        return RandomStringUtils.random(size, 0, 0, false, true, null, RANDOM);
    }
}
