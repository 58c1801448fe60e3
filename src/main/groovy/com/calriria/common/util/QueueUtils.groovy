/*
 * Wraps a Redis Sentinel connection pool in static helpers for strings, hashes, lists, pub/sub,
 * Java-serialized objects and a hash-per-session store. A static initializer reads the pool
 * settings from PropertyUtils and falls back to numeric defaults. getPool builds the
 * JedisSentinelPool on first use and rebuilds it after it has been closed. Each data method runs
 * test() first, then validates its arguments, borrows a connection through getJedis, sends one or
 * two commands and returns the connection in finally through returnResource. Failures inside that
 * try are logged and become a null return (0 for getUserId), so callers see null both for missing
 * data and for errors.
 */
package com.calriria.common.util

import org.apache.commons.lang.StringUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import redis.clients.jedis.Jedis
import redis.clients.jedis.JedisPoolConfig
import redis.clients.jedis.JedisPubSub
import redis.clients.jedis.JedisSentinelPool

/**
 * All state is static, so every caller in the process shares one pool and one configuration.
 */
class QueueUtils {

    private static Logger log = LoggerFactory.getLogger(QueueUtils.class)

    /**
     * 14400 seconds; used as the sliding TTL of session hashes and as the default TTL of
     * setObject(key, o).
     */
    private static int DEFAULT_EXPIRE_TIME = 4 * 60 * 60 //默认的过期时间是4小时

    /**
     * Each of these is assigned exactly once in the static block below, where empty or non-digit
     * settings fall back to defaults.
     */
    private static final int MAX_TOTAL
    private static final int MAX_IDLE
    private static final int MAX_WAIT_MILLIS
    private static final String REDIS_REQUIREPASS
    private static final String MASTER_NAME

    /**
     * Comma-separated host:port list of sentinels; when it is unset, isConfig turns false and
     * test() stops every data call.
     */
    private static final String REDIS_SENTINEL_CONNECT
    /**
     * Every session hash lives under this prefix plus the lower-cased session id, which lets
     * delAllSession find them all with one pattern.
     */
    private static final String SESSION_PREFIX = "session_"      //session前缀



    /**
     * Cleared only in the static block when queue.redis.sentinel.connect is empty; nothing sets it
     * back.
     */
    private static boolean isConfig = true


    /**
     * Turns on stack traces for borrow failures in getJedis; set only when redis.show-log is
     * exactly "true", case included.
     */
    private static boolean displayLog = false

    static{
        // Each setting is read once at class load and is not re-read later.
        String maxTotal = PropertyUtils.getDefault("queue.redis.sentinel.max-total")
        String maxIdle = PropertyUtils.getDefault("queue.redis.sentinel.max-idle")
        String maxWaitMillis = PropertyUtils.getDefault("queue.redis.sentinel.max-wait-millis")
        String masterName = PropertyUtils.getDefault("queue.redis.sentinel.master-name")
        String redisRequirepass = PropertyUtils.getDefault("queue.redis.requirepass")
        String redisSentinelConnect = PropertyUtils.getDefault("queue.redis.sentinel.connect")
        // isNumeric accepts digits only, so values like "-1" or " 50" also fall back; with nothing
        // set, the pool allows 10000 connections, keeps up to 20 idle and waits 60000 ms to
        // borrow.
        if(StringUtils.isEmpty(maxTotal) || !StringUtils.isNumeric(maxTotal)){
            maxTotal = "10000"
        }
        if(StringUtils.isEmpty(maxIdle) || !StringUtils.isNumeric(maxIdle)){
            maxIdle = "20"
        }
        if(StringUtils.isEmpty(maxWaitMillis) || !StringUtils.isNumeric(maxWaitMillis)){
            maxWaitMillis = "60000"
        }
        if(StringUtils.isEmpty(masterName)){
            masterName = "master1"
        }
        if(StringUtils.isEmpty(redisRequirepass)){
            redisRequirepass = "<REDIS_PASSWORD>"
        }
        if(StringUtils.isEmpty(redisSentinelConnect)){
            isConfig = false
        }
        // Integer.valueOf still throws for a digit string beyond int range, which fails class
        // initialization, and every later use of QueueUtils then throws.
        MAX_TOTAL = Integer.valueOf(maxTotal)
        MAX_IDLE = Integer.valueOf(maxIdle)
        MAX_WAIT_MILLIS = Integer.valueOf(maxWaitMillis)
        MASTER_NAME = masterName
        REDIS_REQUIREPASS = redisRequirepass
        REDIS_SENTINEL_CONNECT = redisSentinelConnect

        String flag = PropertyUtils.getDefault("redis.show-log")
        if ("true".equals(flag)) {
            displayLog = true
        }
    }

    /**
     * Every data method calls this first and outside its try block, so the missing-configuration
     * exception reaches the caller instead of being logged and turned into null.
     */
    private static def test(){
        if(!isConfig){
            throw new Exception("未配置 queue redis")
        }
        return null
    }

    /**
     * Shared, lazily built pool; getPool and flush change it under the class lock, while the
     * getNum* gauges read it without that lock.
     */
    private static JedisSentinelPool pool = null
    /**
     * Runs under the class lock, so concurrent first calls create only one pool. A pool found
     * closed is destroyed and replaced; the null assignment after the try also covers a flush that
     * threw before clearing the field.
     */
    private static synchronized JedisSentinelPool getPool(){
        if(pool != null && pool.isClosed()){
            try {
                log.info("QueueUtils.getPool - flush pool")
                flush()
            } catch (Exception e) {
                log.warn("QueueUtils.getPool - destroy fail - ${e.getClass().getSimpleName()} - ${e.getMessage()}")
            }
            pool = null
        }

        if(pool == null){
            // testOnBorrow checks each connection as it is lent out, so a broken idle connection
            // is not handed to callers; LIFO reuses the most recently returned connection first.
            JedisPoolConfig config = new JedisPoolConfig()
            config.setMaxTotal(MAX_TOTAL) //设置最大连接数
            config.setMaxIdle(MAX_IDLE) //设置最大空闲数
            config.setMaxWaitMillis(MAX_WAIT_MILLIS) //设置最大阻塞时间，记住是毫秒数milliseconds
            config.setTestOnBorrow(true) // 借出连接时校验连接是否可用
            config.setLifo(true) // 后进先出, 默认true
            Set<String> sentinels = new HashSet<>()
            // Only getJedis reaches this, after test() has passed, so the connect string is
            // non-empty here. Empty entries are dropped and the set removes repeats, e.g.
            // "a:26379,,b:26379,a:26379" yields two sentinels.
            String[] sentinelsArr = REDIS_SENTINEL_CONNECT.split(",")
            for(String sentinel in sentinelsArr){
                if(StringUtils.isNotEmpty(sentinel)){
                    sentinels.add(sentinel)
                }
            }

            // The pool asks the sentinels for the current master registered as MASTER_NAME and
            // connects to it with the configured password.
            pool = new JedisSentinelPool(MASTER_NAME,sentinels,config,REDIS_REQUIREPASS)
            log.info("QueueUtils.getPool - new pool")
        }
        return pool
    }

    /**
     * Closes and destroys the pool and clears the field, so the next getPool call builds a fresh
     * one; it does nothing when no pool exists.
     */
    public synchronized static void flush() {
        if (pool != null) {
            pool.close()
            pool.destroy()
            pool = null
        }
    }

    /**
     * Borrows a connection and waits up to MAX_WAIT_MILLIS when all MAX_TOTAL are in use. A borrow
     * failure is logged and null comes back; callers then throw on their first command, and their
     * own catch logs it. While it waits, the class lock also holds back the other synchronized
     * statics such as flush.
     */
    public static synchronized Jedis getJedis() {
        test()
        Jedis j = null
        try {
            // The gauges run before getPool, so on the very first call they report -1 because no
            // pool exists yet.
            log.debug("获取Jedis实例: active:${getNumActive()}, idle:${getNumIdle()}, waiters:${getNumWaiters()}.")
            j = getPool().getResource()
        } catch (Exception e) {
            log.error("获取Jedis实例异常: active:${getNumActive()}, idle:${getNumIdle()}, waiters:${getNumWaiters()}. - ${e.getMessage()}")
            if(displayLog){
                e.printStackTrace()
            }
        }
        return j
    }

    /**
     * Closing a pooled Jedis hands it back to its pool; null is ignored so that finally blocks can
     * call this even when the borrow failed.
     */
    public static void returnResource(Jedis redis){
        if(redis!=null){
            try {
                redis.close()
            } catch (Exception e) {
                log.warn("QueueUtils.returnResource - close fail - ${e.getClass().getSimpleName()} - ${e.getMessage()}")
            }
        }
    }

    /************************************
     * Session操作
     *************************************/
    private static String GetSessionId(String sessionId) {
       // Lower-casing makes ids that differ only in case share one hash, e.g. "AbC" maps to
       // "session_abc". A null id throws here, and the caller's catch logs it.
       return SESSION_PREFIX + sessionId.toLowerCase()
    }

    /**
     * 根据sessionID获取用户ID
     * @return 用户ID,-1表示用户ID不是数字;0表示无此用户或出现异常
     */
    public static BigInteger getUserId(String sessionId) {
        test()
        Jedis j = null
        try {
            validateValue(sessionId)
            j = getJedis()
            String userId = j.hget(GetSessionId(sessionId), SessionConstants.KEY_USER_ID)
            if (StringUtils.isNotEmpty(userId)) {
                try {
                    // Parsing goes through Long, so "42" yields 42, while "4x" or a number beyond
                    // the long range yields -1; a missing or empty field falls through to the 0
                    // below.
                    return BigInteger.valueOf(Long.valueOf(userId))
                } catch (Exception e) {
                    return BigInteger.valueOf(-1L)
                }
            }
        } catch (Exception e) {
            log.error("QueueUtils.getUserId(${sessionId}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return BigInteger.valueOf(0L)
    }

    /**
     * Writes one field and then gives the whole hash a fresh four-hour TTL. The two commands are
     * separate, so a failure between them leaves the field written without the new expiry. Returns
     * 1 for a new field and 0 for an overwritten one.
     */
    public static Long setToSession(String sessionId, String key, String value) {
        test()
        Jedis j = null
        try {
            // sessionId is not checked here; a null id fails in GetSessionId and is logged like
            // any other error.
            validateValue(key, value)
            j = getJedis()
            Long v = j.hset(GetSessionId(sessionId), key, value)
            j.expire(GetSessionId(sessionId), DEFAULT_EXPIRE_TIME)
            return v
        } catch (Exception e) {
            log.error("QueueUtils.setToSession(${sessionId},${key},${value}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * 往session写数据
     * @param map 不能包含null值
     */
    public static String setToSession(String sessionId, Map<String, String> map) {
        test()
        Jedis j = null
        try {
            // validateValue checks the map's values for null but not its keys.
            validateValue(sessionId, map)
            j = getJedis()
            String v = j.hmset(GetSessionId(sessionId), map)
            j.expire(GetSessionId(sessionId), DEFAULT_EXPIRE_TIME)
            return v
        } catch (Exception e) {
            log.error("QueueUtils.setToSession(${sessionId},${map}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Reading also pushes the session's expiry four hours ahead, so an active session stays alive.
     * EXPIRE on a missing key has no effect, so reads never create a session.
     */
    public static String getFromSession(String sessionId, String key) {
        test()
        Jedis j = null
        try {
            j = getJedis()
            j.expire(GetSessionId(sessionId), DEFAULT_EXPIRE_TIME)
            return j.hget(GetSessionId(sessionId), key)
        } catch (Exception e) {
            log.error("QueueUtils.getFromSession(${sessionId},${key}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Same sliding refresh as the single-field read. For an absent session hgetAll gives an empty
     * map, so null here means an error.
     */
    public static Map<String, String> getFromSession(String sessionId) {
        test()
        Jedis j = null
        try {
            j = getJedis()
            j.expire(GetSessionId(sessionId), DEFAULT_EXPIRE_TIME)
            return j.hgetAll(GetSessionId(sessionId))
        } catch (Exception e) {
            log.error("QueueUtils.getFromSession(${sessionId}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Removes fields without touching the expiry, and Redis drops the hash itself once its last
     * field is gone. Returns the number of fields actually removed.
     */
    public static Long delFromSession(String sessionId, String... keys) {
        test()
        Jedis j = null
        try {
            // The keys array is passed through as the varargs array itself, so each key is checked
            // on its own.
            validateValue(keys)
            j = getJedis()
            return j.hdel(GetSessionId(sessionId), keys)
        } catch (Exception e) {
            log.error("QueueUtils.delFromSession(${sessionId},${keys}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Lists field names only and does not refresh the expiry.
     */
    public static Set<String>  getSessionKeys(String sessionId){
        test()
        Jedis j = null
        try {
            j = getJedis()
            return j.hkeys(GetSessionId(sessionId))
        } catch (Exception e) {
            log.error("QueueUtils.getSessionKeys(${sessionId}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Field count of the session hash; 0 for a missing session.
     */
    public static Long sessionLength(String sessionId){
        test()
        Jedis j = null
        try {
            validateValue(sessionId)
            j = getJedis()
            return j.hlen(GetSessionId(sessionId))
        } catch (Exception e) {
            log.error("QueueUtils.sessionLength(${sessionId}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Finds every session_* key with one KEYS command over the whole keyspace, then deletes them
     * one at a time. A key that expires in between just deletes nothing.
     */
    protected static void delAllSession(){
        test()
        Jedis j = null
        try {
            j = getJedis()
            Set<String> s = j.keys(SESSION_PREFIX + "*")
            for(String k in s){
                j.del(k)
            }
        } catch (Exception e) {
            log.error("QueueUtils.delAllSession() - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }

    }

    /**
     * Drops the whole session hash; returns 1 if it existed and 0 otherwise.
     */
    public static Long delSession(String sessionId){
        test()
        Jedis j = null
        try {
            j = getJedis()
            return j.del(GetSessionId(sessionId))
        } catch (Exception e) {
            log.error("QueueUtils.delSession(${sessionId}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Plain SET with no expiry; SET also clears any TTL the key had before.
     */
    public static String set(String key, String value) {
        test()
        Jedis j = null
        try {
            validateValue(key, value)
            j = getJedis()
            return j.set(key, value)
        } catch (Exception e) {
            log.error("QueueUtils.set(${key},${value}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }
    /**
     * SET and then a separate EXPIRE in seconds. Between the two the key exists with no TTL, and
     * if EXPIRE fails the value stays stored while the error is logged and null returned.
     */
    public static String set(String key, String value, int expire) {
        test()
        Jedis j = null
        try {
            validateValue(key, value)
            j = getJedis()
            String r = j.set(key, value)
            j.expire(key, expire)
            return r
        } catch (Exception e) {
            log.error("QueueUtils.set(${key},${value}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    public static String get(String key) {
        test()
        Jedis j = null
        try {
            j = getJedis()
            return j.get(key)
        } catch (Exception e) {
            log.error("QueueUtils.get(${key}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Arguments alternate key, value, key, value; e.g. mset("a","1","b","2") sets two keys in one
     * command.
     */
    public static String mset(String... keyvalues) {
        test()
        Jedis j = null
        try {
            validateValue(keyvalues)
            j = getJedis()
            return j.mset(keyvalues)
        } catch (Exception e) {
            log.error("QueueUtils.mset(${keyvalues}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Values come back in the order of keys, with null for each missing key.
     */
    public static List<String> mget(String... keys) {
        test()
        Jedis j = null
        try {
            j = getJedis()
            return j.mget(keys)
        } catch (Exception e) {
            log.error("QueueUtils.mget(${keys}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Deletes the plain string keys and then, one by one, the keys named by each string's Java
     * serialization, which is where setObject stores its values. The returned count covers only
     * the plain keys.
     */
    public static Long del(String... keys) throws IOException {
        test()
        Jedis j = null
        try {
            validateValue(keys)
            j = getJedis()
            Long v = j.del(keys)
            for (int i = 0; i < keys.length; i++) {
                j.del(serialize(keys[i]))
            }
            return v
        } catch (Exception e) {
            log.error("QueueUtils.del(${keys}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * KEYS * returns every key in the database in one reply.
     */
    public static Set<String> keys() {
        test()
        Jedis j = null
        try {
            j = getJedis()
            return j.keys("*")
        } catch (Exception e) {
            log.error("QueueUtils.keys() - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * The argument is wrapped in wildcards, so keys("abc") matches "xabcy"; glob characters inside
     * it such as * or ? keep their pattern meaning.
     */
    public static Set<String> keys(String key) {
        test()
        Jedis j = null
        try {
            j = getJedis()
            return j.keys("*" + key + "*")
        } catch (Exception e) {
            log.error("QueueUtils.keys(${key}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    public static String hget(String key, String field) {
        test()
        Jedis j = null
        try {
            j = getJedis()
            return j.hget(key, field)
        } catch (Exception e) {
            log.error("QueueUtils.hget(${key},${field}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Returns 1 when the field is new and 0 when an existing value is replaced.
     */
    public static Long hset(String key, String field, String value) {
        test()
        Jedis j = null
        try {
            validateValue(key, field, value)
            j = getJedis()
            return j.hset(key, field, value)
        } catch (Exception e) {
            log.error("QueueUtils.hset(${key},${field},${value}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * The expiry, in seconds, applies to the whole hash and not just this field, and it is reset
     * on every call.
     */
    public static Long hset(String key, String field, String value, int expire) {
        test()
        Jedis j = null
        try {
            validateValue(key, field, value)
            j = getJedis()
            Long r = j.hset(key, field, value)
            j.expire(key, expire)
            return r
        } catch (Exception e) {
            log.error("QueueUtils.hset(${key},${field},${value}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Binary variant for raw bytes; the field is a byte vararg, so a byte[] can be passed as is.
     */
    public static byte[] hget(byte[] key, byte... field) {
        test()
        Jedis j = null
        try {
            j = getJedis()
            return j.hget(key, field)
        } catch (Exception e) {
            log.error("QueueUtils.hget(${key},${field}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    public static Long hset(byte[] key, byte[] field, byte... value) {
        test()
        Jedis j = null
        try {
            // validateValue sees the three byte arrays as three objects and only checks that none
            // of them is null.
            validateValue(key, field, value)
            j = getJedis()
            return j.hset(key, field, value)
        } catch (Exception e) {
            log.error("QueueUtils.hset(${key},${field},${value}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    public static String hmset(String key, Map<String, String> hash) {
        test()
        Jedis j = null
        try {
            validateValue(key, hash)
            j = getJedis()
            return j.hmset(key, hash)
        } catch (Exception e) {
            log.error("QueueUtils.hmset(${key},${hash}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * l is an absolute Unix time in milliseconds; a time already in the past makes Redis delete
     * the hash at once.
     */
    public static String hmsetPexpireAt(String key, Map<String, String> hash, long l) {
        test()
        Jedis j = null
        try {
            validateValue(key, hash)
            j = getJedis()
            String v = j.hmset(key, hash)
            j.pexpireAt(key, l)
            return v
        } catch (Exception e) {
            log.error("QueueUtils.hmsetPexpireAt(${key},${hash},${l}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * i is a relative TTL in seconds, set after the write.
     */
    public static String hmsetExpire(String key, Map<String, String> hash, int i) {
        test()
        Jedis j = null
        try {
            validateValue(key, hash)
            j = getJedis()
            String v = j.hmset(key, hash)
            j.expire(key, i)
            return v
        } catch (Exception e) {
            log.error("QueueUtils.hmsetExpire(${key},${hash},${i}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * The fields array counts as one argument to validateValue, so null entries inside it are not
     * checked. Missing fields come back as null in matching positions.
     */
    public static List<String> hmget(String key, String... fields) {
        test()
        Jedis j = null
        try {
            validateValue(key, fields)
            j = getJedis()
            return j.hmget(key, fields)
        } catch (Exception e) {
            log.error("QueueUtils.hmget(${key},${fields}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Empty map for a missing key; null only after an error.
     */
    public static Map<String, String> hgetAll(String key) {
        test()
        Jedis j = null
        try {
            j = getJedis()
            return j.hgetAll(key)
        } catch (Exception e) {
            log.error("QueueUtils.hgetAll(${key}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Returns the number of subscribers that received the message, so 0 when nobody listens.
     */
    public static Long publish(String channel, String message) {
        test()
        Jedis j = null
        try {
            validateValue(channel, message)
            j = getJedis()
            return j.publish(channel, message)
        } catch (Exception e) {
            log.error("QueueUtils.publish(${channel},${message}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Jedis subscribe blocks the calling thread until jedisPubSub unsubscribes, so the connection
     * stays borrowed for that whole time and goes back only in finally.
     */
    public static void subscribe(JedisPubSub jedisPubSub, String... channels) {
        test()
        Jedis j = null
        try {
            validateValue(channels)
            j = getJedis()
            j.subscribe(jedisPubSub, channels)
        } catch (Exception e) {
            log.error("QueueUtils.subscribe(${channels}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
    }

    /**
     * Blocks like subscribe, but matches channels by glob patterns.
     */
    public static void psubscribe(JedisPubSub jedisPubSub, String... patterns) {
        test()
        Jedis j = null
        try {
            validateValue(patterns)
            j = getJedis()
            j.psubscribe(jedisPubSub, patterns)
        } catch (Exception e) {
            log.error("QueueUtils.psubscribe(${patterns}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
    }

    /**
     * Returns how many of the fields existed and were removed.
     */
    public static Long hmdel(String key, String... fields) {
        test()
        Jedis j = null
        try {
            validateValue(key, fields)
            j = getJedis()
            return j.hdel(key, fields)
        } catch (Exception e) {
            log.error("QueueUtils.hmdel(${key},${fields}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    public static Long hmdel(byte[] key, byte[]... field) {
        test()
        Jedis j = null
        try {
            validateValue(key, field)
            j = getJedis()
            return j.hdel(key, field)
        } catch (Exception e) {
            log.error("QueueUtils.hmdel(${key},${field}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Appends to the tail, creating the list if needed, and returns the new length; combined with
     * lpop this gives first-in-first-out order.
     */
    public static Long rpush(String key, String... strings) {
        test()
        Jedis j = null
        try {

            validateValue(key, strings)
            j = getJedis()
            return j.rpush(key, strings)
        } catch (Exception e) {
            log.error("QueueUtils.rpush(${key},${strings}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Values are pushed onto the head one after another, so lpush(k, "a", "b") leaves "b" in front
     * of "a".
     */
    public static Long lpush(String key, String... strings) {
        test()
        Jedis j = null
        try {
            validateValue(key, strings)
            j = getJedis()
            return j.lpush(key, strings)
        } catch (Exception e) {
            log.error("QueueUtils.lpush(${key},${strings}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Returns null for an empty or missing list as well as for an error.
     */
    public static String rpop(String key) {
        test()
        Jedis j = null
        try {
            validateValue(key)
            j = getJedis()
            return j.rpop(key)
        } catch (Exception e) {
            log.error("QueueUtils.rpop(${key}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    public static String lpop(String key) {
        test()
        Jedis j = null
        try {
            validateValue(key)
            j = getJedis()
            return j.lpop(key)
        } catch (Exception e) {
            log.error("QueueUtils.lpop(${key}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * 0 for a missing key.
     */
    public static Long llen(String key) {
        test()
        Jedis j = null
        try {
            validateValue(key)
            j = getJedis()
            return j.llen(key)
        } catch (Exception e) {
            log.error("QueueUtils.llen(${key}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * start and end are inclusive and may be negative to count from the tail, e.g. lrange(k, 0,
     * -1) returns the whole list.
     */
    public static List<String> lrange(String key, long start, long end) {
        test()
        Jedis j = null
        try {
            validateValue(key)
            j = getJedis()
            return j.lrange(key, start, end)
        } catch (Exception e) {
            log.error("QueueUtils.lrange(${key},${start},${end}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * count > 0 removes matches from the head, count < 0 removes them from the tail and 0 removes
     * them all; e.g. count 2 removes the first two equal values.
     */
    public static Long lrem(String key, long count, String value) {
        test()
        Jedis j = null
        try {
            validateValue(key, value)
            j = getJedis()
            return j.lrem(key, count, value)
        } catch (Exception e) {
            log.error("QueueUtils.lrem(${key},${count},${value}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * index may be negative to count from the tail; an index outside the list makes Redis reply
     * with an error, which is logged and becomes null.
     */
    public static String lset(String key, long index, String value) {
        test()
        Jedis j = null
        try {
            validateValue(key, value)
            j = getJedis()
            return j.lset(key, index, value)
        } catch (Exception e) {
            log.error("QueueUtils.lset(${key},${index},${value}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Keeps only the inclusive range, e.g. ltrim(k, 0, 99) keeps the first hundred entries.
     */
    public static String ltrim(String key, long start, long end) {
        test()
        Jedis j = null
        try {
            validateValue(key)
            j = getJedis()
            return j.ltrim(key, start, end)
        } catch (Exception e) {
            log.error("QueueUtils.ltrim(${key},${start},${end}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Moves the tail of srckey to the head of dstkey in one atomic command; null when srckey is
     * empty.
     */
    public static String rpoplpush(String srckey, String dstkey) {
        test()
        Jedis j = null
        try {
            validateValue(srckey, dstkey)
            j = getJedis()
            return j.rpoplpush(srckey, dstkey)
        } catch (Exception e) {
            log.error("QueueUtils.rpoplpush(${srckey},${dstkey}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Standard Java serialization, so the object must be Serializable. A String key serialized
     * this way differs from its plain bytes, which keeps setObject's keys apart from those written
     * by set.
     */
    public static byte[] serialize(Object object) throws IOException {
        if (object == null) {
            return null
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream()
        ObjectOutputStream oos = new ObjectOutputStream(baos)
        oos.writeObject(object)
        return baos.toByteArray()
    }

    /**
     * Reverses serialize; the stored object's class must be on the classpath, or readObject throws
     * ClassNotFoundException.
     */
    public static Object unserialize(byte... bytes) throws IOException,
            ClassNotFoundException {
        if (bytes == null) {
            return null
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes)
        ObjectInputStream ois = new ObjectInputStream(bais)
        return ois.readObject()
    }

    /**
     * Stores o under the serialized form of key. i is a TTL in seconds, and -1 skips EXPIRE so the
     * entry never expires. Serialization errors are caught below and become null.
     */
    public static String setObject(String key, Object o, int i) throws IOException {
        test()
        Jedis j = null
        try {
            validateValue(key, o)
            j = getJedis()
            String v = j.set(serialize(key), serialize(o))
            if (i != -1) {
                j.expire(serialize(key), i)
            }
            log.warn("redis保存对象")
            return v
        } catch (Exception e) {
            log.error("QueueUtils.setObject(${key},${o},${i}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Uses the four-hour default, i.e. 14400 seconds.
     */
    public static String setObject(String key, Object o) throws IOException {
        return setObject(key, o, DEFAULT_EXPIRE_TIME)
    }

    /**
     * Looks up by the serialized key, so it finds only values written by setObject and never a
     * plain string stored by set under the same name.
     */
    public static Object getObject(String key) throws IOException,
            ClassNotFoundException {
        test()
        Jedis j = null
        try {
            validateValue(key)
            j = getJedis()
            byte[] v = j.get(serialize(key))
            if (v == null) {
                return null
            }
            return unserialize(v)
        } catch (Exception e) {
            log.error("QueueUtils.getObject(${key}) - ${e.getMessage()}")
        } finally {
            returnResource(j)
        }
        return null
    }

    /**
     * Rejects a null argument list, any null argument and any Map with a null value; map keys are
     * not inspected, nor are the entries of an array passed alongside other arguments. It throws a
     * plain Exception, which each caller's catch logs.
     */
    public static void validateValue(Object... value) {
        if (value == null) {
            throw new Exception("Redis无法处理值为null的数据")
        }
        for (Object obj in value) {
            if (obj == null) {
                throw new Exception("Redis无法处理值为null的数据")
            } else if (obj instanceof Map) {
                for (Map.Entry e in ((Map) obj).entrySet()) {
                    if (e.getValue() == null) {
                        throw new Exception("Redis无法处理值为null的数据")
                    }
                }
            }
        }
    }

    /**
     * These gauges return -1 when no pool exists or it is closed, which keeps that case apart from
     * an empty pool in the logs.
     */
    public static int getNumActive() {
        if(pool != null && !pool.isClosed()){
            return pool.getNumActive()
        }
        return -1
    }
    public static int getNumIdle() {
        if(pool != null && !pool.isClosed()) {
            return pool.getNumIdle()
        }
        return -1
    }
    public static int getNumWaiters(){
        if(pool != null && !pool.isClosed()) {
            return pool.getNumWaiters()
        }
        return -1
    }
}
