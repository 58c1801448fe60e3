package com.calriria.common.util

import com.calriria.common.Constants
import org.junit.Test

import java.text.SimpleDateFormat

class CommonTest {

    @Test
    void serviceDomainsComeFromTheSettingsFirstThenFromTheCache() {
        assert Common.getServiceDomain(Constants.SERVICE_NAME_OP) == 'http://127.0.0.1:8080/op'
        assert Common.getOutsideServiceDomain(Constants.SERVICE_NAME_OP) == 'http://127.0.0.1:8081/op'

        String name = 'svc' + UUID.randomUUID().toString().replace('-', '')
        assert Common.getServiceDomain(name) == null
        CacheUtils.hset(SessionConstants.KEY_SERVICE_DOMAIN, SessionConstants.KEY_SERVICE_NAME + 'dev_' + name + '_07', 'http://p7')
        CacheUtils.hset(SessionConstants.KEY_SERVICE_DOMAIN, SessionConstants.KEY_SERVICE_NAME + 'dev_' + name + '_01', 'http://p1')
        assert Common.getServiceDomain(name, ' 07 ') == 'http://p7'
        assert Common.getServiceDomain(name, '08') == 'http://p1'
        CacheUtils.hset(SessionConstants.KEY_SERVICE_DOMAIN, SessionConstants.KEY_SERVICE_NAME + 'dev_' + name, 'http://all')
        assert Common.getServiceDomain(" $name ", '07') == 'http://all'
        assert Common.getOutsideServiceDomain(name) == null
        CacheUtils.hset(SessionConstants.KEY_SERVICE_DOMAIN, SessionConstants.KEY_OUTSIDE_SERVICE_NAME + 'dev_' + name, 'http://out')
        assert Common.getOutsideServiceDomain(name) == 'http://out'
    }

    @Test
    void theOnlineCountFollowsPlusAndMinus() {
        int online = Common.getOnlineCount()
        Common.plusOnlineCount()
        Common.plusOnlineCount()
        Common.minusOnlineCount()
        assert Common.getOnlineCount() == online + 1
    }

    @Test
    void datesAreFormattedAndParsed() {
        SimpleDateFormat seconds = new SimpleDateFormat('yyyy-MM-dd HH:mm:ss')
        assert Common.getNowCorrect2SecondWithWord() ==~ /\d{4}-\d\d-\d\d-\d\d:\d\d:\d\d/
        assert Common.getNowCorrect2MillisecondWithWord() ==~ /\d{4}-\d\d-\d\d-\d\d:\d\d:\d\d /
        assert Common.getNowYear() == Calendar.getInstance().get(Calendar.YEAR)
        assert Common.getTodayWithWord() == new SimpleDateFormat('yyyy-MM-dd').format(new Date())
        assert seconds.format(Common.getStringToDateStart('2024-03-05')) == '2024-03-05 00:00:00'
        assert seconds.format(Common.getStringToDateEnd('2024-03-05')) == '2024-03-05 23:59:59'
        Date before = new Date()
        assert Common.getStringToDateStart('not a date') >= before
    }

    @Test
    void theMacAddressIsOneOfThisHostsInterfaces() {
        assert Common.getMACAddress() in new File('/sys/class/net').listFiles().collect { new File(it, 'address').text.trim() }
    }
}
