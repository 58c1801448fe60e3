/*
 * Keeps Spring Security OAuth2 access tokens, refresh tokens and their authentications in Redis
 * hashes, keyed by the Java-serialized token value. The same serialized value links the hashes, so
 * removal can find every related entry from a token string. `storeAccessToken` writes the token,
 * its authentication, a per-client index and (unless client-only) a per-user index, and queues its
 * expiry. The per-client and per-user token sets and the expiry queue are each read, changed in
 * Java and written back with WATCH/MULTI/EXEC. These optimistic loops retry every 10 ms until
 * `redisLockTimeOut` runs out. Expired tokens are purged by `flush`, which runs only from inside
 * `storeAccessToken`.
 */
package com.calriria.common.Redis

import com.calriria.common.util.CacheUtils
import com.calriria.common.util.LogUtil

import groovy.transform.EqualsAndHashCode

import java.util.concurrent.DelayQueue
import java.util.concurrent.Delayed
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.springframework.security.oauth2.common.OAuth2AccessToken
import org.springframework.security.oauth2.common.OAuth2RefreshToken
import org.springframework.security.oauth2.provider.OAuth2Authentication
import org.springframework.security.oauth2.provider.token.AuthenticationKeyGenerator
import org.springframework.security.oauth2.provider.token.DefaultAuthenticationKeyGenerator
import org.springframework.security.oauth2.provider.token.TokenStore

import redis.clients.jedis.Jedis
import redis.clients.jedis.Transaction

class RedisTokenStore implements TokenStore {
    /**
     * Redis hash keys, each the serialized form of a fixed name, set once in the constructor and
     * shared by every method; if serialization fails they stay null.
     */
    private byte[] accessTokenStore
    private byte[] authenticationToAccessTokenStore
    private byte[] userNameToAccessTokenStore
    private byte[] clientIdToAccessTokenStore
    private byte[] refreshTokenStore
    private byte[] accessTokenToRefreshTokenStore
    private byte[] authenticationStore
    private byte[] refreshTokenAuthenticationStore
    private byte[] refreshTokenToAccessTokenStore
    /**
     * Unlike the fields above, this key holds a single plain Redis string, the whole serialized
     * expiry queue, and it is serialized again on each use.
     */
    private String expiryQueue = "__token_store_expiryQueue"
    // 单位毫秒
    private long redisLockTimeOut = 60 * 1000
    private static final int DEFAULT_FLUSH_INTERVAL = 1000
    private AuthenticationKeyGenerator authenticationKeyGenerator = new DefaultAuthenticationKeyGenerator()
    /**
     * With the default of 1000, every thousandth `storeAccessToken` call across all threads purges
     * expired tokens before storing its own.
     */
    private int flushInterval = DEFAULT_FLUSH_INTERVAL
    /**
     * Counts calls to `storeAccessToken` since the last flush. Because it is reset after the
     * flush, a concurrent caller can push it past `flushInterval` while the reset is pending.
     */
    private AtomicInteger flushCounter = new AtomicInteger(0)

    /**
     * Serializes the hash key names once. Failure is only printed to stderr, leaving later calls
     * to use null keys.
     */
    RedisTokenStore() {
        try {
            accessTokenStore = CacheUtils.serialize("__token_store_accessTokenStore")
            authenticationToAccessTokenStore = CacheUtils.serialize("__token_store_authenticationToAccessTokenStore")
            userNameToAccessTokenStore = CacheUtils.serialize("__token_store_userNameToAccessTokenStore")
            clientIdToAccessTokenStore = CacheUtils.serialize("__token_store_clientIdToAccessTokenStore")

            refreshTokenStore = CacheUtils.serialize("__token_store_refreshTokenStore")
            accessTokenToRefreshTokenStore = CacheUtils.serialize("__token_store_accessTokenToRefreshTokenStore")
            authenticationStore = CacheUtils.serialize("__token_store_authenticationStore")
            refreshTokenAuthenticationStore = CacheUtils.serialize("__token_store_refreshTokenAuthenticationStore")
            refreshTokenToAccessTokenStore = CacheUtils.serialize("__token_store_refreshTokenToAccessTokenStore")
        } catch (Exception ex) {
            ex.printStackTrace()
        }
    }

    /**
     * token认证key生成策略
     * @param authenticationKeyGenerator
     */
    void setAuthenticationKeyGenerator(AuthenticationKeyGenerator authenticationKeyGenerator) {
        // Tokens stored before a swap were indexed with the old generator's keys, so
        // `getAccessToken` lookups by the new keys will not find them.
        this.authenticationKeyGenerator = authenticationKeyGenerator
    }

    /**
     * Delegates on the token's value string. Any exception, including a null token, is logged and
     * null is returned.
     */
    @Override
    OAuth2Authentication readAuthentication(OAuth2AccessToken oAuth2AccessToken) {
        try {
            return readAuthentication(oAuth2AccessToken.getValue())
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.readAuthentication() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        }
        return null
    }

    @Override
    OAuth2Authentication readAuthentication(String token) {
        OAuth2Authentication oAuth2Authentication  = null

        try {
            oAuth2Authentication  = (OAuth2Authentication)CacheUtils.unserialize(CacheUtils.hget(authenticationStore, CacheUtils.serialize(token)))
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.readAuthentication() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        }

        return oAuth2Authentication
    }

    /**
     * Each write is independent. An exception midway is logged and leaves the entries already
     * written in place, with no rollback.
     */
    @Override
    void storeAccessToken(OAuth2AccessToken oAuth2AccessToken, OAuth2Authentication oAuth2Authentication) {
        try {
            // 刷新计数器
            if (flushCounter.incrementAndGet() >= flushInterval) {
                flush()

                flushCounter.set(0)
            }

            // access token明细
            byte[] serializedAccessToken = CacheUtils.serialize(oAuth2AccessToken.getValue())

            // The serialized value is the shared key for `accessTokenStore`, `authenticationStore`
            // and `accessTokenToRefreshTokenStore`. That is what lets `removeAccessToken` clear
            // all three from a value string alone.
            CacheUtils.hset(accessTokenStore, serializedAccessToken, CacheUtils.serialize(oAuth2AccessToken))
            // 认证明细（包括用户名、客户端等）
            CacheUtils.hset(authenticationStore, serializedAccessToken, CacheUtils.serialize(oAuth2Authentication))
            // 根据token认证，取得access_token
            CacheUtils.hset(authenticationToAccessTokenStore, CacheUtils.serialize(authenticationKeyGenerator.extractKey(oAuth2Authentication)),CacheUtils.serialize(oAuth2AccessToken))

            // Client-only tokens have no user, so they go only into the per-client set. User
            // tokens go under the `clientId:userName` key from `getApprovalKey`.
            if (!oAuth2Authentication.isClientOnly()) {
                addToCollection(userNameToAccessTokenStore, CacheUtils.serialize(getApprovalKey(oAuth2Authentication)), oAuth2AccessToken)
            }

            addToCollection(clientIdToAccessTokenStore, CacheUtils.serialize(oAuth2Authentication.getOAuth2Request().getClientId()), oAuth2AccessToken)

            // Token失效时间管理
            if (oAuth2AccessToken.getExpiration() != null) {
                // 通过队列实现
                TokenExpiry expiry = new TokenExpiry(oAuth2AccessToken.getValue(), oAuth2AccessToken.getExpiration())

                // The queue entry keeps only the value and the expiry time in epoch milliseconds;
                // `flush` later removes the token by that value.
                putExpiryQueue(expiry)
            }

            // Both directions are written so `removeAccessTokenUsingRefreshToken` can find the
            // access token from a refresh value, and `removeAccessToken` can drop the reverse
            // link.
            if (oAuth2AccessToken.getRefreshToken() != null && oAuth2AccessToken.getRefreshToken().getValue() != null) {
                // refreshToken 对应 accessToken
                CacheUtils.hset(refreshTokenToAccessTokenStore, CacheUtils.serialize(oAuth2AccessToken.getRefreshToken().getValue()), serializedAccessToken)
                // accessToken 对应 refreshToken
                CacheUtils.hset(accessTokenToRefreshTokenStore, serializedAccessToken, CacheUtils.serialize(oAuth2AccessToken.getRefreshToken().getValue()))
            }
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.storeAccessToken() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        }
    }

    @Override
    OAuth2AccessToken readAccessToken(String tokenValue) {
        OAuth2AccessToken accessToken = null

        try {
            accessToken = (OAuth2AccessToken)CacheUtils.unserialize(CacheUtils.hget(accessTokenStore, CacheUtils.serialize(tokenValue)))
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.readAccessToken() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        }

        return accessToken
    }

    @Override
    void removeAccessToken(OAuth2AccessToken oAuth2AccessToken) {
        try {
            removeAccessToken(oAuth2AccessToken.getValue())
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.removeAccessToken() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        }
    }

    /**
     * Reads the token object before deleting it, because the per-user and per-client sets hold
     * whole token objects, and removing one from them relies on `Collection.remove`.
     */
    void removeAccessToken(String tokenValue) {
        try {
            byte[] serializeTokenValue = CacheUtils.serialize(tokenValue)
            OAuth2AccessToken oAuth2AccessToken = (OAuth2AccessToken)CacheUtils.unserialize(CacheUtils.hget(accessTokenStore, serializeTokenValue))

            // 删除token明细
            CacheUtils.hmdel(accessTokenStore, [serializeTokenValue] as byte[][])

            // 删除refreshToken信息
            CacheUtils.hmdel(accessTokenToRefreshTokenStore, [serializeTokenValue] as byte[][])

            // 删除认证信息
            OAuth2Authentication authentication = (OAuth2Authentication)CacheUtils.unserialize(CacheUtils.hget(authenticationStore, serializeTokenValue))

            // The authentication was read just before this delete. It is needed below to locate
            // the index entries.
            CacheUtils.hmdel(authenticationStore, [serializeTokenValue] as byte[][])

            // If no authentication was stored, the index sets and the authentication-key entry are
            // left untouched.
            if (authentication != null) {
                CacheUtils.hmdel(authenticationToAccessTokenStore, [CacheUtils.serialize(authenticationKeyGenerator.extractKey(authentication))] as byte[][])

                Collection accessTokens
                Jedis jedis = null
                Transaction transaction

                try {
                    // One pooled connection serves both optimistic loops and is returned in
                    // `finally`, even when a loop throws.
                    jedis = CacheUtils.getJedis()
                    long start = System.nanoTime()
                    byte[] serializeId = CacheUtils.serialize(getApprovalKey(authentication))

                    // Exits when the time budget is spent, when no set exists for this name, or
                    // when EXEC succeeds. A null EXEC result means the watched hash changed after
                    // WATCH, so the set is re-read after 10 ms. The set is looked up by the
                    // `clientId:userName` key that `storeAccessToken` wrote it under.
                    while (true) {
                        // 超时则放弃处理userNameToAccessTokenStore
                        if (redisLockTimeOut > 0 && ((System.nanoTime() - start) / 1000000) < redisLockTimeOut) {
                            jedis.watch([userNameToAccessTokenStore] as byte[][])
                            accessTokens = (Collection)CacheUtils.unserialize(jedis.hget(userNameToAccessTokenStore, serializeId))

                            if (accessTokens != null) {
                                accessTokens.remove(oAuth2AccessToken)
                                transaction = jedis.multi()
                                transaction.hset(userNameToAccessTokenStore, serializeId, CacheUtils.serialize(accessTokens))

                                // 针对userNameToAccessTokenStore来说, 获取锁失败则重试
                                if (transaction.exec() == null) {
                                    jedis.unwatch()

                                    Thread.sleep(10)  // 休眠等待

                                    continue
                                }
                            }
                        }

                        break
                    }

                    // Restarts the clock so the client-set loop gets its own full
                    // `redisLockTimeOut`, independent of the time the user-set loop took.
                    start = System.nanoTime()
                    byte[] serializeClientId = CacheUtils.serialize(authentication.getOAuth2Request().getClientId())

                    // Same optimistic pattern for the per-client set. On timeout the set keeps the
                    // token, and nothing is logged.
                    while (redisLockTimeOut > 0 && ((System.nanoTime() - start) / 1000000) < redisLockTimeOut) {
                        jedis.watch([clientIdToAccessTokenStore] as byte[][])

                        accessTokens = (Collection)CacheUtils.unserialize(jedis.hget(clientIdToAccessTokenStore, serializeClientId))

                        // No set for this client means there is nothing to remove, so there is no
                        // transaction to retry.
                        if (accessTokens == null) {
                            break
                        }

                        accessTokens.remove(oAuth2AccessToken)
                        transaction = jedis.multi()
                        transaction.hset(clientIdToAccessTokenStore, serializeClientId, CacheUtils.serialize(accessTokens))

                        if (transaction.exec() != null) {
                            break
                        }

                        jedis.unwatch()

                        Thread.sleep(10)  // 休眠等待
                    }
                } catch (Exception ex) {
                    LogUtil.logError("RedisTokenStore.removeAccessToken() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
                } finally {
                    CacheUtils.returnResource(jedis)
                }

                // 删除认证信息
                CacheUtils.hmdel(authenticationToAccessTokenStore, [CacheUtils.serialize(authenticationKeyGenerator.extractKey(authentication))] as byte[][])
            }
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.removeAccessToken() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        }
    }

    /**
     * Only the refresh token and its authentication are written here; the refresh-to-access links
     * are written by `storeAccessToken`.
     */
    @Override
    void storeRefreshToken(OAuth2RefreshToken oAuth2RefreshToken, OAuth2Authentication oAuth2Authentication) {
        try {
            byte[] refreshSerializedKey = CacheUtils.serialize(oAuth2RefreshToken.getValue())

            CacheUtils.hset(refreshTokenStore, refreshSerializedKey, CacheUtils.serialize(oAuth2RefreshToken))
            CacheUtils.hset(refreshTokenAuthenticationStore, refreshSerializedKey, CacheUtils.serialize(oAuth2Authentication))
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.storeRefreshToken() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        }
    }

    @Override
    OAuth2RefreshToken readRefreshToken(String tokenValue) {
        OAuth2RefreshToken refreshToken =  null

        try {
            refreshToken = (OAuth2RefreshToken)CacheUtils.unserialize(CacheUtils.hget(refreshTokenStore, CacheUtils.serialize(tokenValue)))
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.readRefreshToken() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        }

        return refreshToken
    }

    @Override
    OAuth2Authentication readAuthenticationForRefreshToken(OAuth2RefreshToken oAuth2RefreshToken) {
        OAuth2Authentication authentication = null

        try {
            authentication = (OAuth2Authentication)CacheUtils.unserialize(CacheUtils.hget(refreshTokenAuthenticationStore, CacheUtils.serialize(oAuth2RefreshToken.getValue())))
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.readAuthenticationForRefreshToken() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        }

        return authentication
    }

    /**
     * Drops the refresh token, its authentication and its link to an access token. The access
     * token itself and its reverse link stay until removed separately.
     */
    @Override
    void removeRefreshToken(OAuth2RefreshToken oAuth2RefreshToken) {
        try {
            byte[] refreshSerializedKey = CacheUtils.serialize(oAuth2RefreshToken.getValue())

            CacheUtils.hmdel(refreshTokenStore, [refreshSerializedKey] as byte[][])
            CacheUtils.hmdel(refreshTokenAuthenticationStore, [refreshSerializedKey] as byte[][])
            CacheUtils.hmdel(refreshTokenToAccessTokenStore, [refreshSerializedKey] as byte[][])
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.removeRefreshToken() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        }
    }

    /**
     * The refresh-to-access link is deleted first, then the whole access token is removed through
     * `removeAccessToken(String)`, which also clears its `accessTokenToRefreshTokenStore` entry.
     */
    @Override
    void removeAccessTokenUsingRefreshToken(OAuth2RefreshToken oAuth2RefreshToken) {
        try {
            byte[] refreshSerializedKey = CacheUtils.serialize(oAuth2RefreshToken.getValue())
            String refreshedAccessToken = (String)CacheUtils.unserialize(CacheUtils.hget(refreshTokenToAccessTokenStore, refreshSerializedKey))

            // 删除refresh token
            CacheUtils.hmdel(refreshTokenToAccessTokenStore, [refreshSerializedKey] as byte[][])

            if (refreshedAccessToken != null) {
                removeAccessToken(refreshedAccessToken)
            }
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.removeAccessTokenUsingRefreshToken() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        }
    }

    /**
     * Finds the token by the authentication's generated key, then checks that the token's own
     * stored authentication yields the same key. If it does not, the token is stored again under
     * the given authentication, rewriting every index and possibly triggering a flush.
     */
    @Override
    OAuth2AccessToken getAccessToken(OAuth2Authentication oAuth2Authentication) {
        String key = null
        String storedKey = null
        OAuth2AccessToken accessToken = null

        try {
            key = authenticationKeyGenerator.extractKey(oAuth2Authentication)

            accessToken = (OAuth2AccessToken)CacheUtils.unserialize(CacheUtils.hget(authenticationToAccessTokenStore, CacheUtils.serialize(key)))

            if (accessToken != null) {
                OAuth2Authentication storedAuthentication = readAuthentication(accessToken.getValue())

                if (storedAuthentication != null) {
                    try {
                        storedKey = authenticationKeyGenerator.extractKey(storedAuthentication)
                    } catch (Exception ex) {
                        LogUtil.logError("RedisTokenStore.getAccessToken(${storedKey}) - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
                    }
                } else {
                    LogUtil.logWarn("RedisTokenStore.getAccessToken() - authentication missing for stored access token")
                }
            }

            // `storedKey` stays null when the stored authentication is missing or key extraction
            // fails, so `key.equals(null)` is false and the token is re-stored. Example: `key` "k1"
            // and stored authentication giving "k1" means no write; giving "k2" means a rewrite.
            if (accessToken != null && !key.equals(storedKey)) {
                storeAccessToken(accessToken, oAuth2Authentication)
            }
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.getAccessToken() - ${key} - ${storedKey} - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        }

        return accessToken
    }

    /**
     * Reads the per-user set under the `clientId:userName` key. An absent entry gives an empty
     * set, but an exception gives null, so callers see two different empty results.
     */
    @Override
    Collection<OAuth2AccessToken> findTokensByClientIdAndUserName(String clientId, String userName) {
        Collection<OAuth2AccessToken> accessTokens = null

        try {
            accessTokens = (Collection<OAuth2AccessToken>)CacheUtils.unserialize(CacheUtils.hget(userNameToAccessTokenStore, CacheUtils.serialize(getApprovalKey(clientId, userName))))

            // The unmodifiable wrapper is a view over the freshly deserialized set, so it shares
            // nothing with Redis or other callers.
            return accessTokens != null ? Collections.unmodifiableCollection(accessTokens) : Collections.emptySet()
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.findTokensByClientIdAndUserName() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        }

        return null
    }

    @Override
    Collection<OAuth2AccessToken> findTokensByClientId(String clientId) {
        Collection<OAuth2AccessToken> accessTokens = null

        try {
            accessTokens = (Collection<OAuth2AccessToken>)CacheUtils.unserialize(CacheUtils.hget(clientIdToAccessTokenStore, CacheUtils.serialize(clientId)))

            // Same pattern as the user lookup: empty set when absent, null after a logged
            // exception.
            return accessTokens != null ? Collections.unmodifiableCollection(accessTokens) : Collections.emptySet()
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.findTokensByClientId() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        }

        return null
    }

    /**
     * Read-modify-write of one serialized `HashSet` inside a Redis hash. WATCH covers the whole
     * hash key, so a change to any field, even another client's set, aborts EXEC and forces a
     * retry. When the time budget runs out, the token is simply not added.
     */
    private void addToCollection(byte[] collectionName, byte[] key, OAuth2AccessToken accessToken) {
        Jedis jedis = null
        Collection<OAuth2AccessToken> tokens

        try {
            jedis = CacheUtils.getJedis()
            long start = System.nanoTime()

            // 超时则放弃
            while (redisLockTimeOut > 0 && ((System.nanoTime() - start) / 1000000) < redisLockTimeOut) {
                jedis.watch([collectionName] as byte[][])

                tokens = (Collection<OAuth2AccessToken>)CacheUtils.unserialize(jedis.hget(collectionName, key))

                if (tokens == null) {
                    // A `HashSet` means a token already present by `equals` is stored once, so
                    // re-storing the same token does not grow the set.
                    tokens = new HashSet<OAuth2AccessToken>()
                }

                tokens.add(accessToken)
                Transaction transaction = jedis.multi()
                // 将数据放入缓存
                transaction.hset(collectionName, key, CacheUtils.serialize(tokens))

                // 提交本地事务
                // 这里需要注意的是, 假设该事务执行之前, 缓存中的collectionName被修改, 该事务会不执行
                if (transaction.exec() != null) {
                    break
                }

                // Clears the failed watch before the next iteration sets a fresh one.
                jedis.unwatch()

                Thread.sleep(10)  // 休眠等待
            }
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.addToCollection() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        } finally {
            CacheUtils.returnResource(jedis)
        }
    }

    /**
     * Every call rewrites the entire serialized queue as one Redis string, so the cost of each
     * store grows with the number of queued tokens, and concurrent stores contend on this single
     * key.
     */
    private void putExpiryQueue(TokenExpiry expiry) {
        Jedis jedis = null
        DelayQueue delayQueue

        try {
            jedis = CacheUtils.getJedis()
            long start = System.nanoTime()
            byte[] serializedKey = CacheUtils.serialize(expiryQueue)

            while (redisLockTimeOut > 0 && ((System.nanoTime() - start) / 1000000) < redisLockTimeOut) {
                jedis.watch([serializedKey] as byte[][])
                delayQueue = (DelayQueue)CacheUtils.unserialize(jedis.get(serializedKey))

                if (delayQueue == null) {
                    delayQueue = new RedisDelayQueue<TokenExpiry>()
                }

                // 先删除再添加
                delayQueue.remove(expiry)
                // The queue orders entries by `TokenExpiry.compareTo`, so the soonest-expiring
                // token sits at the head for `flush`.
                delayQueue.put(expiry)

                Transaction transaction = jedis.multi()

                transaction.set(serializedKey, CacheUtils.serialize(delayQueue))

                if (transaction.exec() != null) {
                    break
                }

                jedis.unwatch()

                Thread.sleep(10)  // 休眠等待
            }
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.putExpiryQueue() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        } finally {
            CacheUtils.returnResource(jedis)
        }
    }

    /**
     * 生成 clientId:userName 形式的key
     * @param oAuth2Authentication
     * @return
     */
    private String getApprovalKey(OAuth2Authentication oAuth2Authentication) {
        String userName = ""
        String key = null

        try {
            // A missing user authentication gives an empty name, not null, so the key becomes
            // "web:" rather than "web". Any exception is logged and the method returns null.
            userName = oAuth2Authentication.getUserAuthentication() == null ? "" : oAuth2Authentication.getUserAuthentication().getName()
            key = getApprovalKey(oAuth2Authentication.getOAuth2Request().getClientId(), userName)
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.getApprovalKey() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        }

        return key
    }

    private String getApprovalKey(String clientId, String userName) {
        // Example: `("web", "alice")` gives "web:alice"; `("web", null)` gives "web" with no
        // colon.
        return clientId + (userName == null ? "" : ":" + userName)
    }

    /**
     * 判断token是否过期, 过期则删除
     */
    private void flush() {
        // Loads the queue, polls out every expired entry, removes each token, then writes the
        // remainder back under WATCH. If EXEC fails, the next pass re-reads the unchanged queue,
        // so the same expired tokens are removed again before retrying.
        Jedis jedis = null
        DelayQueue delayQueue
        TokenExpiry expiry

        try {
            jedis = CacheUtils.getJedis()
            long start = System.nanoTime()
            byte[] serializedKey = CacheUtils.serialize(expiryQueue)
            Transaction transaction

            while (redisLockTimeOut > 0 && ((System.nanoTime() - start) / 1000000) < redisLockTimeOut) {
                jedis.watch([serializedKey] as byte[][])

                // A missing queue is replaced by an empty one, so the first flush on an empty
                // store still writes an empty queue back.
                delayQueue = (DelayQueue)CacheUtils.unserialize(jedis.get(serializedKey))

                if (delayQueue == null) {
                    delayQueue = new RedisDelayQueue<TokenExpiry>()
                }

                // `poll` returns the head only when its delay is not positive, so this loop stops
                // at the first unexpired token, and later entries wait for a future flush.
                expiry = delayQueue.poll()

                while (expiry != null) {
                    // 对失效token做删除
                    removeAccessToken(expiry.getValue())

                    expiry = delayQueue.poll()
                }

                transaction = jedis.multi()
                transaction.set(serializedKey, CacheUtils.serialize(delayQueue))

                if (transaction.exec() != null) {
                    break
                }

                // 本次执行失败, 重新获取数据
                jedis.unwatch()

                Thread.sleep(10)  // 休眠等待
            }
        } catch (Exception ex) {
            LogUtil.logError("RedisTokenStore.flush() - ${ex.getClass().getSimpleName()} - ${ex.getMessage()}")
        } finally {
            CacheUtils.returnResource(jedis)
        }
    }

    /**
     * Lets `putExpiryQueue` and `flush` store the whole queue as one Redis value. `DelayQueue`
     * itself is not `Serializable`, so its entries are written and read here.
     */
    static class RedisDelayQueue<E extends Delayed> extends DelayQueue<E> implements Serializable {
        private void writeObject(ObjectOutputStream out) { out.writeObject(toArray()) }

        private void readObject(ObjectInputStream input) { ((Object[])input.readObject()).each { add((E)it) } }
    }

    // Token失效队列元素; entries of the same token value are equal, so that `putExpiryQueue`
    // removes the old entry before adding the new one.
    @EqualsAndHashCode(includes = 'value')
    static class TokenExpiry implements Delayed, Serializable {
        // The value the class had before equals/hashCode, so that queues already stored still read.
        private static final long serialVersionUID = 6528068322671148303L

        /**
         * Absolute expiry time in epoch milliseconds, taken from the token's expiration date.
         */
        private final long expiry
        final String value

        TokenExpiry(String value, Date date) {
            this.value = value
            this.expiry = date.getTime()
        }

        /**
         * Orders entries by remaining delay, soonest first, which sets the poll order in `flush`.
         */
        @Override
        int compareTo(Delayed other) {
            // 引用比较, Groovy的 == 会再次调用compareTo
            if (this.is(other)) {
                return 0
            }

            // Example: an entry expiring in 500 ms against one expiring in 2000 ms gives -1500, so
            // the result is -1 and the first is polled earlier. Comparing the signs avoids
            // narrowing a long difference to int.
            long diff = getDelay(TimeUnit.MILLISECONDS) - other.getDelay(TimeUnit.MILLISECONDS)

            return (diff == 0 ? 0 : ((diff < 0) ? -1 : 1))
        }

        @Override
        long getDelay(TimeUnit unit) {
            // Returns milliseconds whatever unit is passed. Within this class, only the sign and
            // relative order are used, and `DelayQueue.poll` only tests whether the value is
            // positive.
            return expiry - System.currentTimeMillis()
        }
    }
}
