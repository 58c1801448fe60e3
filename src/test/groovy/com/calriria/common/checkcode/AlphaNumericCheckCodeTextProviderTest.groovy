/*
 * The provider's text is as many decimal digits as its size: four by default, then six on twenty
 * draws.
 */
package com.calriria.common.checkcode

import org.junit.Test

class AlphaNumericCheckCodeTextProviderTest {

    @Test
    void theTextHasTheProvidersSizeInDigits() {
        AlphaNumericCheckCodeTextProvider provider = new AlphaNumericCheckCodeTextProvider()
        assert provider.text ==~ /[0-9]{4}/
        provider.size = 6
        assert (1..20).collect { provider.text }.every { it ==~ /[0-9]{6}/ }
    }
}
