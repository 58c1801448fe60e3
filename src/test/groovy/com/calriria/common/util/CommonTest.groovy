/*
 * Checks Common's service-domain lookup, online counter, date helpers and MAC address against the
 * settings and a live cache. The service name is random, so the cache entries written here match
 * no configured service.
 */
package com.calriria.common.util

import com.calriria.common.Constants
import org.junit.Test

import java.text.SimpleDateFormat
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class CommonTest {

    @Test
    void serviceDomainsComeFromTheSettingsFirstThenFromTheCache() {
        // Known services come from the settings, with different ports for the inside and outside
        // addresses.
        assert Common.getServiceDomain(Constants.SERVICE_NAME_OP) == 'http://127.0.0.1:8080/op'
        assert Common.getOutsideServiceDomain(Constants.SERVICE_NAME_OP) == 'http://127.0.0.1:8081/op'

        String name = 'svc' + UUID.randomUUID().toString().replace('-', '')
        assert Common.getServiceDomain(name) == null
        // Cache fields are the service-name prefix, the environment 'dev_', the name and an
        // optional '_' plus suffix.
        CacheUtils.hset(SessionConstants.KEY_SERVICE_DOMAIN, SessionConstants.KEY_SERVICE_NAME + 'dev_' + name + '_07', 'http://p7')
        CacheUtils.hset(SessionConstants.KEY_SERVICE_DOMAIN, SessionConstants.KEY_SERVICE_NAME + 'dev_' + name + '_01', 'http://p1')
        // The suffix is trimmed: ' 07 ' finds the _07 entry.
        assert Common.getServiceDomain(name, ' 07 ') == 'http://p7'
        // There is no _08 entry and no entry without a suffix yet, so the lookup falls back to the
        // _01 entry.
        assert Common.getServiceDomain(name, '08') == 'http://p1'
        CacheUtils.hset(SessionConstants.KEY_SERVICE_DOMAIN, SessionConstants.KEY_SERVICE_NAME + 'dev_' + name, 'http://all')
        assert Common.getServiceDomain(" $name ", '07') == 'http://p7'
        // Once an entry with no suffix exists, it wins over _01 for an unknown suffix, while an
        // exact suffix still wins over it; the name is trimmed too.
        assert Common.getServiceDomain(name, '08') == 'http://all'
        // Outside domains use their own prefix, so the entries above do not count.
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
        // Two increments and one decrement leave the count one higher than before, whatever
        // earlier tests left.
        assert Common.getOnlineCount() == online + 1
    }

    @Test
    void datesAreFormattedAndParsed() {
        SimpleDateFormat seconds = new SimpleDateFormat('yyyy-MM-dd HH:mm:ss')
        assert Common.getNowCorrect2SecondWithWord() ==~ /\d{4}-\d\d-\d\d-\d\d:\d\d:\d\d/
        // Same shape as the seconds form plus one trailing space.
        assert Common.getNowCorrect2MillisecondWithWord() ==~ /\d{4}-\d\d-\d\d-\d\d:\d\d:\d\d /
        assert Common.getNowYear() == Calendar.getInstance().get(Calendar.YEAR)
        assert Common.getTodayWithWord() == new SimpleDateFormat('yyyy-MM-dd').format(new Date())
        assert seconds.format(Common.getStringToDateStart('2024-03-05')) == '2024-03-05 00:00:00'
        // The end of a day is its last whole second.
        assert seconds.format(Common.getStringToDateEnd('2024-03-05')) == '2024-03-05 23:59:59'
        Date before = new Date()
        // An unparsable string gives the current time instead of an exception.
        assert Common.getStringToDateStart('not a date') >= before
    }

    @Test
    void requestThreadsFormattingAtOnceEachGetTheirOwnTime() {
        ThreadLocal<Date> now = new ThreadLocal<>()
        // new Date() returns the thread's own instant where one is set and falls back to the real
        // constructor elsewhere.
        Date.metaClass.constructor = { -> now.get() ?: Date.getConstructor().newInstance() }
        try {
            ExecutorService threads = Executors.newFixedThreadPool(8)
            // Eight threads each format 2000 times at a fixed instant; each set must hold exactly
            // one string, so no call may pick up another thread's time or a garbled result.
            List<Future<Set<String>>> results = (0..7).collect { int k ->
                threads.submit({
                    // k * 123456789012 ms puts the instants about 3.9 years apart: k = 2 lands
                    // 246913578024 ms after the epoch.
                    now.set(new Date(k * 123456789012L))
                    (1..2000).collect { Common.getNowCorrect2Millisecond() + Common.getToday() } as Set
                } as Callable<Set<String>>)
            }
            results.eachWithIndex { Future<Set<String>> result, int k ->
                Date at = new Date(k * 123456789012L)
                assert result.get() == [new SimpleDateFormat('yyyyMMddHHmmssSSS').format(at) + new SimpleDateFormat('yyyyMMdd').format(at)] as Set
            }
            threads.shutdown()
        } finally {
            // Removes the Date override so later tests get the real constructor.
            GroovySystem.metaClassRegistry.removeMetaClass(Date)
        }
    }

    @Test
    void theMacAddressIsOneOfThisHostsInterfaces() {
        // Reads the interface addresses from Linux's sysfs, so this test needs a Linux host, and
        // the result must match one of them in sysfs's text form.
        assert Common.getMACAddress() in new File('/sys/class/net').listFiles().collect { new File(it, 'address').text.trim() }
    }
}
