/*
 * Runs WechatUtils against a local TokenServer listening on the port of the configured token URL.
 * It checks that a token is cached together with its lifetime and fetched again on flush or
 * expiry, and that error answers throw without caching anything.
 */
package com.calriria.common.util

import org.junit.After
import org.junit.Test
import wechat.TokenServer

class WechatUtilsTest {

    private final String originalId = UUID.randomUUID().toString()
    private final TokenServer server = new TokenServer(new URL(PropertyUtils.getDefault('wechat.token.url')).port, [wxapp: 's3cret'], 7200)

    @After
    void stop() {
        // Each test builds its own server on the same port, so the server must be stopped before
        // the next test starts.
        server.stop()
    }

    @Test
    void theTokenIsFetchedOnceAndServedFromTheCacheWithinItsLifetime() {
        String token = WechatUtils.askToken(originalId, 'wxapp', 's3cret')
        assert token ==~ /[0-9a-f]{32}/
        assert CacheUtils.get('expires_in_wechat' + originalId) == '7200'
        assert WechatUtils.askToken(originalId, 'wxapp', 's3cret') == token
        // The second ask is answered from the cache, so the server still counts one request.
        assert server.requests == 1
        assert WechatUtils.flushToken(originalId, 'wxapp', 's3cret') != token
        assert server.requests == 2
    }

    @Test
    void anExpiredTokenIsFetchedAgain() {
        String token = WechatUtils.askToken(originalId, 'wxapp', 's3cret')
        CacheUtils.set('expires_in_wechat' + originalId, '0')
        assert WechatUtils.askToken(originalId, 'wxapp', 's3cret') != token
        assert server.requests == 2
    }

    @Test
    void anErrcodeInTheAnswerThrows() {
        ['wxapp': 'wrong', 'other': 's3cret'].each { appid, secret ->
            try {
                WechatUtils.askToken(originalId, appid, secret)
                assert false
            } catch (Exception e) {
                assert e.message ==~ /40(013|125) - invalid app.*/
            }
        }
        assert CacheUtils.get('access_token_wechat' + originalId) == null
    }
}
