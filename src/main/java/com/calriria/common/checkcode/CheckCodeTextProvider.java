/*
 * Base class for check-code text sources. The package-visible size, 4 by default, sets the text
 * length.
 */
package com.calriria.common.checkcode;

/**
 * 验证码文本提供器
 */
public abstract class CheckCodeTextProvider {
    int size = 4;

    public abstract String getText();
}
