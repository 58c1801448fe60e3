/*
 * Exercises RedisTokenStore against a live store: each test writes OAuth2 access and refresh
 * tokens through the store and checks them back through the read, lookup-by-authentication and
 * find-by-client methods. Every test instance makes a random client id, so the client index holds
 * only that test's tokens and the exact list comparisons hold even when the Redis database is
 * shared. The expiry tests write the flushInterval field directly and sleep past a token's
 * expiration, so that the store call after the sleep is where expired entries are expected to be
 * dropped.
 */
package com.calriria.common.Redis

import org.junit.Test
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken
import org.springframework.security.oauth2.common.DefaultOAuth2RefreshToken
import org.springframework.security.oauth2.provider.OAuth2Authentication
import org.springframework.security.oauth2.provider.OAuth2Request

class RedisTokenStoreTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own UUID and sees no
     * tokens left from earlier tests or runs.
     */
    private final String client = 'client-' + UUID.randomUUID()
    private final RedisTokenStore store = new RedisTokenStore()

    /**
     * Authentication for this test's client with only the read scope; a null or empty user gives a
     * client-only authentication with no user part.
     */
    private OAuth2Authentication authentication(String user) {
        OAuth2Request request = new OAuth2Request([:], client, [], true, ['read'] as Set, [] as Set, null, [] as Set, [:])
        new OAuth2Authentication(request, user ? new UsernamePasswordAuthenticationToken(user, 'pw', []) : null)
    }

    /**
     * The refresh token's value is the access value with 'r-' in front. A null expiration means
     * the token never expires, which is what the surviving tokens in the expiry tests rely on.
     */
    private DefaultOAuth2AccessToken token(String value, Date expiration = null) {
        DefaultOAuth2AccessToken token = new DefaultOAuth2AccessToken(value)
        token.refreshToken = new DefaultOAuth2RefreshToken('r-' + value)
        token.expiration = expiration
        token
    }

    @Test
    void storedTokensAreFoundAndRemoved() {
        OAuth2Authentication auth = authentication('alice')
        // Expires a minute out, long enough to outlast every read in this test.
        DefaultOAuth2AccessToken access = token('a-' + client, new Date(System.currentTimeMillis() + 60000))
        store.storeAccessToken(access, auth)
        store.storeRefreshToken(access.refreshToken, auth)

        assert store.readAccessToken(access.value) == access
        assert store.readAuthentication(access).name == 'alice'
        assert store.readRefreshToken(access.refreshToken.value).value == access.refreshToken.value
        assert store.readAuthenticationForRefreshToken(access.refreshToken).OAuth2Request.clientId == client
        // A new but equal authentication is passed, so the lookup has to go by the
        // authentication's content and not by object identity.
        assert store.getAccessToken(authentication('alice')) == access
        assert store.findTokensByClientId(client) as List == [access]
        assert store.findTokensByClientIdAndUserName(client, 'alice') as List == [access]
        // A user with no tokens under this client gives an empty collection, not null.
        assert store.findTokensByClientIdAndUserName(client, 'bob').isEmpty()

        // Removing by refresh token and then the refresh token itself must clear every index the
        // two stores wrote: by value, by authentication, by client and by client plus user.
        store.removeAccessTokenUsingRefreshToken(access.refreshToken)
        store.removeRefreshToken(access.refreshToken)
        assert store.readAccessToken(access.value) == null
        assert store.readRefreshToken(access.refreshToken.value) == null
        assert store.getAccessToken(auth) == null
        assert store.findTokensByClientId(client).isEmpty()
        assert store.findTokensByClientIdAndUserName(client, 'alice').isEmpty()
    }

    @Test
    void clientOnlyTokensAreIndexedByClientAlone() {
        DefaultOAuth2AccessToken access = token('c-' + client)
        // With no user part the token is expected under the client index alone, so an empty user
        // name matches nothing.
        store.storeAccessToken(access, authentication(null))
        assert store.findTokensByClientId(client) as List == [access]
        assert store.findTokensByClientIdAndUserName(client, '').isEmpty()
        store.removeAccessToken(access)
        assert store.findTokensByClientId(client).isEmpty()
    }

    @Test
    void anExpiredTokenIsPurgedOnALaterStore() {
        // .@ sets the field directly and bypasses any setter.
        store.@flushInterval = 2
        // With 200 ms of life and the 400 ms sleep below, the token is past its expiry before the
        // second store runs.
        DefaultOAuth2AccessToken expired = token('e-' + client, new Date(System.currentTimeMillis() + 200))
        store.storeAccessToken(expired, authentication('carol'))
        Thread.sleep(400)
        DefaultOAuth2AccessToken fresh = token('f-' + client)
        store.storeAccessToken(fresh, authentication('dave'))
        assert store.readAccessToken(expired.value) == null
        // Only the fresh token is left in the client index, so the purge must remove the expired
        // token from that index as well as its value entry.
        assert store.findTokensByClientId(client) as List == [fresh]
    }

    @Test
    void aTokenStoredAgainWithALaterExpiryOutlivesItsFirstExpiry() {
        store.@flushInterval = 1
        DefaultOAuth2AccessToken access = token('s-' + client, new Date(System.currentTimeMillis() + 200))
        store.storeAccessToken(access, authentication('erin'))
        // The second store with an expiry an hour out must replace the first expiry record;
        // otherwise the purge after the sleep would drop a token that is still valid.
        access.expiration = new Date(System.currentTimeMillis() + 3600000)
        store.storeAccessToken(access, authentication('erin'))
        Thread.sleep(400)
        store.storeAccessToken(token('g-' + client), authentication('frank'))
        assert store.readAccessToken(access.value) == access
    }
}
