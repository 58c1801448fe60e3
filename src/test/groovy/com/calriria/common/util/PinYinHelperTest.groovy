/*
 * Checks PinYinHelper on mixed Chinese and Latin text, and on single characters with and without
 * an explicit output format.
 */
package com.calriria.common.util

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import org.junit.Test

class PinYinHelperTest {

    @Test
    void fullPinyinAndFirstLettersOfMixedText() {
        // Outer blanks are trimmed, the inner space and the Latin letters are kept, and 绿 comes
        // out as lv, while stringFirstLetter below drops spaces.
        assert PinYinHelper.stringPinYin(' 中国 Ab绿 ') == 'zhongguo Ablv'
        assert PinYinHelper.stringFirstLetter('中 国Ab') == 'zgAb'
        assert PinYinHelper.stringPinYin('中\u4E06国') == 'zhong\u4E06guo'
        assert PinYinHelper.stringFirstLetter('   ') == null && PinYinHelper.stringPinYin('') == null
        HanyuPinyinOutputFormat upper = new HanyuPinyinOutputFormat(caseType: HanyuPinyinCaseType.UPPERCASE)
        assert PinYinHelper.charPinYin(upper, '中' as char) == 'ZHONG1'
        assert PinYinHelper.charPinYinFirstLetter(upper, '国' as char) == 'G' as char
        // A null format falls back to lowercase without a tone number.
        assert PinYinHelper.charPinYin(null, '国' as char) == 'guo' && PinYinHelper.charPinYin(' ' as char) == null
    }
}
