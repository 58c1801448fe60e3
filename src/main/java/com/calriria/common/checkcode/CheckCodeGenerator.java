/*
 * Base class for drawing given text into an image. Subclasses use the protected size, 50 by 20 by
 * default.
 */
package com.calriria.common.checkcode;

import java.awt.image.BufferedImage;

/**
 * 验证码生成器
 */
public abstract class CheckCodeGenerator {

    protected int width = 50;

    protected int height = 20;

    /**
     * 按指定文本生成验证码
     */
    public abstract BufferedImage generateCheckCode(String textStr);
}
