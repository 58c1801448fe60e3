/*
 * Turns Chinese characters into pinyin with no tones using pinyin4j, either per character or for a
 * whole string. charPinYin does the work: the string methods and the first-letter methods all go
 * through it, using lowercase output with ü written as v unless another format is passed in.
 */
package com.calriria.common.util

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

class PinYinHelper {
    /**
     * Set up once in the static block: lowercase, no tone marks, ü as v.
     */
    private final static HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat()
    private final static HanyuPinyinOutputFormat uppercaseFormat = new HanyuPinyinOutputFormat()
    static {
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE)
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE)
        defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V)

        uppercaseFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE)
        uppercaseFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE)
        uppercaseFormat.setVCharType(HanyuPinyinVCharType.WITH_V)
    }

    // CJK unified ideographs
    private static final hzRange = '\u4E00'..'\u9FA5'

    /**
     * A null format falls back to defaultFormat, and a space returns null. A character in hzRange
     * returns the first reading pinyin4j gives, so a character with several readings always gets
     * its first one; for example '中' gives "zhong". Any other character, such as 'A', and one in
     * hzRange that pinyin4j has no reading for, is returned unchanged.
     */
    final static String charPinYin(HanyuPinyinOutputFormat format, char hanZi) {
        String pinYin = null
        if(!format) format = defaultFormat
        if (hanZi == ' ') {
            return pinYin
        }
        if (hzRange.contains(hanZi)) {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(hanZi, format)
            pinYin = readings ? readings[0] : hanZi.toString()
        } else {
            pinYin = hanZi.toString()
        }
        return pinYin
    }

    /**
     * Every space is removed first, so no space reaches charPinYin. An input of only spaces
     * returns null, and "中 国A" gives "zgA".
     */
    final static String stringFirstLetter (String hzStr) {
        def hz = hzStr.replaceAll(' ', '')
        if(!hz) return null
        def hzChars= hz.toCharArray()
        def sb = new StringBuilder()
        hzChars.each { senzi ->
            sb.append(charPinYinFirstLetter(senzi))
        }
        return sb.toString()
    }

    /**
     * Only leading and trailing spaces are trimmed, and the readings are joined with no separator,
     * so "中国 A" gives "zhongguo A".
     */
    final static String stringPinYin (String hzStr) {
        if(!hzStr) return null
        def hz = hzStr.trim()
        def hzChars= hz.toCharArray()
        def sb = new StringBuilder()
        hzChars.each { senzi ->
            // spaces are kept as they are
            if(senzi==32) {
                // The space is appended directly because charPinYin returns null for a space, and
                // appending that null would add the text "null".
                sb.append(senzi)
            } else {
                sb.append(charPinYin(senzi))
            }
        }
        return sb.toString()

    }

    final static char charPinYinFirstLetter(HanyuPinyinOutputFormat format, char hanZi) {
        def py = charPinYin(format, hanZi)
        return py?.toCharArray()[0]
    }

    final static String charPinYin(char hanZi) {
        charPinYin(defaultFormat, hanZi)
    }

    final static char charPinYinFirstLetter(char hanZi) {
        charPinYinFirstLetter(defaultFormat, hanZi)
    }

}
