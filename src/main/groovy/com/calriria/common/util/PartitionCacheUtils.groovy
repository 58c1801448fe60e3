/*
 * Static helper around a Redis master found through Sentinel, set up from properties when the
 * class loads. Each public operation first calls test(), which throws if no sentinel list is
 * configured. It then borrows a connection from one shared, lazily built pool through getJedis(),
 * runs one or a few commands, and hands the connection back in a finally block through
 * returnResource(). Failures inside the try are logged and the caller gets null, or a fixed
 * default. Session helpers keep one hash per session under a prefixed, lowercased key with a
 * sliding four-hour expiry. Object helpers store Java-serialized keys and values.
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
 * 缓存 partition redis
 *
 */
class PartitionCacheUtils {

	private static Logger log = LoggerFactory.getLogger(PartitionCacheUtils)

	/**
	 * Expiry in seconds used by the session helpers and by setObject without a timeout; it is set
	 * to 14400 below.
	 */
	private static int DEFAULT_EXPIRE_TIME     // 默认失效时间
	private static final int MAX_TOTAL               // jedis对象池最多创建多少个jedis对象
	private static final int MAX_IDLE                // jedis对象池最多保持多少个空闲jedis对象
	private static final int MAX_WAIT_MILLIS         // 当没有可用的instance时。pool会等待（忙等待）用户自定义的一段时间，并在其中尝试获得一个新的instance，如果超时，则报出异常
	/**
	 * Passed as the password when the sentinel pool is built.
	 */
	private static final String REDIS_REQUIREPASS
	private static final String MASTER_NAME          // redis sentinel的master name
	/**
	 * Comma-separated sentinel host list; if it is missing, isConfig is set to false.
	 */
	private static final String REDIS_SENTINEL_CONNECT
	private static final String SESSION_PREFIX = "session_" //session缓存用户为sessionid的前缀
	/**
	 * Stays false only when no sentinel list was configured, which makes test() throw on every
	 * operation.
	 */
	private static boolean isConfig
	/**
	 * When true, getJedis prints the stack trace of a failed borrow as well as logging it.
	 */
	private static boolean displayLog = false

	static {

		// Assume configured; it is cleared below only when the sentinel list is empty.
		isConfig = true
		// 4 hours: 4 * 60 * 60 = 14400 seconds.
		DEFAULT_EXPIRE_TIME  =  4 * 60 * 60
		String maxTotal = PropertyUtils.getDefault("partition.redis.sentinel.max-total")
		String maxIdle = PropertyUtils.getDefault("partition.redis.sentinel.max-idle")
		String maxWaitMillis = PropertyUtils.getDefault("partition.redis.sentinel.max-wait-millis")
		String masterName = PropertyUtils.getDefault("partition.redis.sentinel.master-name")
		String redisRequirepass = PropertyUtils.getDefault("partition.redis.requirepass")
		String redisSentinelConnect = PropertyUtils.getDefault("partition.redis.sentinel.connect")

		// isNumeric accepts digits only, so "-5" or "10k" falls back to 10000. A digit string
		// beyond int range passes this check but makes Integer.valueOf below throw during class
		// initialization.
		if (StringUtils.isEmpty(maxTotal) || !StringUtils.isNumeric(maxTotal))
			maxTotal = "10000"

		if (StringUtils.isEmpty(maxIdle) || !StringUtils.isNumeric(maxIdle))
			maxIdle = "20"

		if (StringUtils.isEmpty(maxWaitMillis) || !StringUtils.isNumeric(maxWaitMillis))
			maxWaitMillis = "60000"

		// The master name must match the name the sentinels monitor, or no master can be resolved.
		if (StringUtils.isEmpty(masterName))
			masterName = "master1"

		// When the property is empty, a fixed built-in password is used.
		if (StringUtils.isEmpty(redisRequirepass))
			redisRequirepass = "REDIS_PASSWORD_PLACEHOLDER"

		// The class still loads without a sentinel list; the failure is deferred to test() in each
		// operation.
		if (StringUtils.isEmpty(redisSentinelConnect))
			isConfig = false

		MAX_TOTAL = Integer.valueOf(maxTotal)
		MAX_IDLE = Integer.valueOf(maxIdle)
		MAX_WAIT_MILLIS = Integer.valueOf(maxWaitMillis)
		MASTER_NAME = masterName
		REDIS_REQUIREPASS = redisRequirepass
		REDIS_SENTINEL_CONNECT = redisSentinelConnect

		// Only the exact string "true" turns on stack traces.
		String flag = PropertyUtils.getDefault("redis.show-log")
		if ("true".equals(flag)) displayLog = true
	}

	/**
	 * Callers run this before their try block, so the missing-configuration exception reaches them
	 * instead of being logged and swallowed.
	 */
	private static test() {
		if(!isConfig) throw new Exception("未配置 partition redis")
	}

	/**
	 * Single pool shared by all callers; it is built by getPool and cleared by flush.
	 */
	private static JedisSentinelPool pool = null
	/**
	 * Reuses the current pool unless it was closed, in which case it is destroyed and rebuilt.
	 * This method, flush and getJedis are synchronized static methods, so they share the class
	 * lock and cannot rebuild the pool concurrently.
	 */
	private synchronized static JedisSentinelPool getPool() {
		if(pool != null && pool.isClosed()) {
			try{
				log.info("PartitionCacheUtils.getPool - flush pool}")
				// If destroy fails, the failure is only logged and the reference is still cleared,
				// so a fresh pool is always built next.
				flush()
			}catch (Exception e) {
				log.warn("PartitionCacheUtils.getPool - destroy fail - ${e.getClass().getSimpleName()} - ${e.getMessage()}")
			}
			pool = null
		}
		if(pool == null){
			JedisPoolConfig config = new JedisPoolConfig()
			config.setMaxTotal(MAX_TOTAL)
			config.setMaxIdle(MAX_IDLE)
			config.setMaxWaitMillis(MAX_WAIT_MILLIS)
			// testOnBorrow checks each connection before handing it out. LIFO returns the most
			// recently released idle connection first.
			config.setTestOnBorrow(true)
			config.setLifo(true)
			Set sentinels = new HashSet()
			// Empty items are dropped and the HashSet removes repeats, so
			// "h1:26379,,h1:26379,h2:26379" yields two sentinels.
			String[] sentinelsArr= REDIS_SENTINEL_CONNECT.split(",")
			for (String sentinel: sentinelsArr){
				if (StringUtils.isNotEmpty(sentinel)) sentinels.add(sentinel)
			}
			// The Jedis sentinel pool asks the sentinels for the current address of MASTER_NAME
			// and connects there.
			pool = new JedisSentinelPool(MASTER_NAME, sentinels, config,REDIS_REQUIREPASS)
			log.info("PartitionCacheUtils.getPool - new pool}")
		}
		return pool
	}

	/**
	 * Destroys the pool so that the next getPool builds a new one; it uses the same class lock as
	 * getPool.
	 */
	synchronized static void flush() {
		if(pool != null){
			pool.destroy() // 销毁现有对象池
			pool = null
		}
	}

	/**
	 * Returns null instead of throwing when borrowing fails. Callers then fail on the null inside
	 * their own try, and that failure is logged. The pool counters in the log lines read -1 when
	 * no open pool exists.
	 */
	synchronized static Jedis getJedis(){
		test()
		Jedis j = null
		try {
			log.debug("获取Jedis实例: active:${getNumActive()}, idle:${getNumIdle()}, waiters:${getNumWaiters()}.")
			j = getPool().getResource()
		} catch (Exception e) {
			log.error("获取Jedis实例异常: active:${getNumActive()}, idle:${getNumIdle()}, waiters:${getNumWaiters()}. - ${e.getMessage()}")
			if(displayLog) e.printStackTrace()
		}
		return j
	}

	/**
	 * close() on a pooled Jedis gives it back to the pool. null is accepted because getJedis may
	 * have returned null.
	 */
	static void returnResource(Jedis redis) {
		if(redis != null){
			try{
				redis.close()
			}catch (Exception e) {
				log.warn("PartitionCacheUtils.returnResource - close fail - ${e.getClass().getSimpleName()} - ${e.getMessage()}")
			}
		}
	}

	//////////////////////////////////// session
	private static String GetSessionId(String sessionId) {
		// Lowercasing makes "ABC" and "abc" share one hash. A null id throws here, inside the
		// caller's try, so the error is logged.
		return SESSION_PREFIX + sessionId.toLowerCase()
	}

	/**
	 * Reads the user id field of the session hash. For example, "42" gives 42, "x9" gives -1, and
	 * a missing field, missing session or any failure gives 0.
	 */
	static BigInteger getUserId(String sessionId) {
		test()
		Jedis j = null
		try {
			validateValue(sessionId)
			j = getJedis()
			String userId = j.hget(GetSessionId(sessionId), SessionConstants.KEY_USER_ID)
			if(StringUtils.isNotEmpty(userId)) {
				try {
					// Long.valueOf limits ids to signed 64 bits; a longer digit string also takes
					// the -1 path.
					return BigInteger.valueOf(Long.valueOf(userId))
				} catch (Exception e) {
					// 用户id无法转换为数字时返回-1
					return BigInteger.valueOf(-1L)
				}
			}
		} catch (Exception e) {
			log.error("PartitionCacheUtils.getUserId(${sessionId}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
		return BigInteger.valueOf(0L)
	}

	/**
	 * Only key and value are validated; a null sessionId fails in GetSessionId and is logged. The
	 * field is written first, then the whole hash's expiry is reset to 14400 s. hset returns 1 for
	 * a new field and 0 for an overwrite.
	 */
	static Long setToSession(String sessionId, String key, String value) {
		test()
		Jedis j = null
		try {
			validateValue(key, value)
			j = getJedis()
			Long v = j.hset(GetSessionId(sessionId), key, value)
			j.expire(GetSessionId(sessionId), DEFAULT_EXPIRE_TIME)
			return v
		} catch (Exception e) {
			log.error("PartitionCacheUtils.setToSession(${sessionId},${key},${value}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Null map values are rejected before any write. All fields go in one HMSET, followed by the
	 * same expiry reset.
	 */
	static String setToSession(String sessionId, Map<String, String> map) {
		test()
		Jedis j = null
		try {
			validateValue(sessionId, map)
			j = getJedis()
			String v = j.hmset(GetSessionId(sessionId), map)
			j.expire(GetSessionId(sessionId), DEFAULT_EXPIRE_TIME)
			return v
		} catch (Exception e) {
			log.error("PartitionCacheUtils.setToSession(${sessionId},${map}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * The expiry is refreshed before reading, so each read extends the session by another 14400 s.
	 * EXPIRE on a missing key changes nothing, and the read then returns null.
	 */
	static String getFromSession(String sessionId, String key) {
		test()
		Jedis j = null
		try {
			j = getJedis()
			j.expire(GetSessionId(sessionId), DEFAULT_EXPIRE_TIME)
			return j.hget(GetSessionId(sessionId), key)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.getFromSession(${sessionId},${key}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Same sliding expiry as the single-field read; a missing session comes back as an empty map
	 * from Redis.
	 */
	static Map<String, String> getFromSession(String sessionId) {
		test()
		Jedis j = null
		try {
			j = getJedis()
			j.expire(GetSessionId(sessionId), DEFAULT_EXPIRE_TIME)
			return j.hgetAll(GetSessionId(sessionId))
		} catch (Exception e) {
			log.error("PartitionCacheUtils.getFromSession(${sessionId}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Removes the given fields without touching the expiry; it returns how many fields existed and
	 * were removed.
	 */
	static Long delFromSession(String sessionId, String... keys) {
		test()
		Jedis j = null
		try {
			validateValue(keys)
			j = getJedis()
			return j.hdel(GetSessionId(sessionId), keys)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.delFromSession(${sessionId},${keys}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Lists field names only, and does not extend the session.
	 */
	static Set<String> getSessionKeys(String sessionId) {
		test()
		Jedis j = null
		try {
			j = getJedis()
			return j.hkeys(GetSessionId(sessionId))
		} catch (Exception e) {
			log.error("PartitionCacheUtils.getSessionKeys(${sessionId}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Counts the fields in the session hash; a missing session counts 0.
	 */
	static Long sessionLength(String sessionId) {
		test()
		Jedis j = null
		try {
			validateValue(sessionId)
			j = getJedis()
			return j.hlen(GetSessionId(sessionId))
		} catch (Exception e) {
			log.error("PartitionCacheUtils.sessionLength(${sessionId}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Finds every "session_*" key with KEYS and deletes them one at a time. A failure partway
	 * leaves the remaining sessions in place.
	 */
	protected static void delAllSession() {
		test()
		Jedis j = null
		try {
			j = getJedis()
			Set s = j.keys(SESSION_PREFIX + "*")
			for (String k : s) {
				j.del(k)
			}
		} catch (Exception e) {
			log.error("PartitionCacheUtils.delAllSession() - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Removes the whole session hash and returns 1 if it existed, otherwise 0.
	 */
	static Long delSession(String sessionId) {
		test()
		Jedis j = null
		try {
			j = getJedis()
			return j.del(GetSessionId(sessionId))
		} catch (Exception e) {
			log.error("PartitionCacheUtils.delSession(${sessionId}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}
	////////////////////////////////////redis original
	static String set(String key, String value) {
		// Plain SET with no expiry; any existing TTL on the key is cleared by Redis.
		test()
		Jedis j = null
		try {
			validateValue(key, value)
			j = getJedis()
			return j.set(key, value)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.set(${key},${value}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}
	
	/**
	 * Returns null both for a missing key and after a logged failure.
	 */
	static String get(String key) {
		test()
		Jedis j = null
		try {
			j = getJedis()
			return j.get(key)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.get(${key}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Arguments alternate key and value, for example mset("a","1","b","2"). An odd count is
	 * rejected by Redis; the error is caught and logged.
	 */
	static String mset(String... keyvalues) {
		test()
		Jedis j = null
		try {
			validateValue(keyvalues)
			j = getJedis()
			return j.mset(keyvalues)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.mset(${keyvalues}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Results come back in key order, with null for each missing key.
	 */
	static List<String> mget(String... keys) {
		test()
		Jedis j = null
		try {
			j = getJedis()
			return j.mget(keys)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.mget(${keys}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Deletes the plain string keys, then each key's serialized-bytes form written by setObject,
	 * so both copies go. The returned count covers only the plain keys.
	 */
	static Long del(String... keys) throws IOException {
		test()
		Jedis j = null
		try {
			validateValue(keys)
			j = getJedis()
			Long v = j.del(keys)
			for (key in keys) //同时删除setObject保存的序列化键
				j.del(serialize(key))
			return v
		} catch (Exception e) {
			log.error("PartitionCacheUtils.del(${keys}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Lists every key in the database with a single KEYS command.
	 */
	static Set<String> keys() {
		test()
		Jedis j = null
		try {
			j = getJedis()
			return j.keys("*")
		} catch (Exception e) {
			log.error("PartitionCacheUtils.keys() - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Substring match: "user" becomes the pattern "*user*". Glob characters inside the key are not
	 * escaped and act as wildcards.
	 */
	static Set<String> keys(String key) {
		test()
		Jedis j = null
		try {
			j = getJedis()
			return j.keys("*" + key + "*")
		} catch (Exception e) {
			log.error("PartitionCacheUtils.keys(${key}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	static String hget(String key, String field) {
		test()
		Jedis j = null
		try {
			j = getJedis()
			return j.hget(key, field)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.hget(${key},${field}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	static Long hset(String key, String field, String value) {
		test()
		Jedis j = null
		try {
			validateValue(key, field, value)
			j = getJedis()
			return j.hset(key, field, value)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.hset(${key},${field},${value}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * The byte... parameter lets a single byte[] be passed as the field.
	 */
	static byte[] hget(byte[] key, byte... field) {
		test()
		Jedis j = null
		try {
			j = getJedis()
			return j.hget(key, field)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.hget(${key},${field}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	static Long hset(byte[] key, byte[] field, byte... value) {
		test()
		Jedis j = null
		try {
			validateValue(key, field, value)
			j = getJedis()
			return j.hset(key, field, value)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.hset(${key},${field},${value}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	static String hmset(String key, Map<String, String> hash) {
		test()
		Jedis j = null
		try {
			validateValue(key, hash)
			j = getJedis()
			return j.hmset(key, hash)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.hmset(${key},${hash}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	// 在毫秒时间戳l时过期
	static String hmsetPexpireAt(String key, Map<String, String> hash, long l) {
		// The expiry is absolute, in epoch milliseconds. HMSET and PEXPIREAT are separate
		// commands, so a failure between them leaves the hash written without an expiry.
		test()
		Jedis j = null
		try {
			validateValue(key, hash)
			j = getJedis()
			String v = j.hmset(key, hash)
			j.pexpireAt(key, l)
			return v
		} catch (Exception e) {
			log.error("PartitionCacheUtils.hmsetPexpireAt(${key},${hash},${l}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}
	// i秒后过期
	static String hmsetExpire(String key, Map<String, String> hash, int i) {
		// The expiry is relative, in seconds, and applies to the whole hash after the write.
		test()
		Jedis j = null
		try {
			validateValue(key, hash)
			j = getJedis()
			String v = j.hmset(key, hash)
			j.expire(key, i)
			return v
		} catch (Exception e) {
			log.error("PartitionCacheUtils.hmsetExpire(${key},${hash},${i}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Values come back in field order, with null for each missing field.
	 */
	static List<String> hmget(String key, String... fields) {
		test()
		Jedis j = null
		try {
			validateValue(key, fields)
			j = getJedis()
			return j.hmget(key, fields)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.hmget(${key},${fields}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	static Map<String, String> hgetAll(String key) {
		test()
		Jedis j = null
		try {
			j = getJedis()
			return j.hgetAll(key)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.hgetAll(${key}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	// publish subscribe
	static Long publish(String channel, String message) {
		// Returns the number of subscribers that received the message.
		test()
		Jedis j = null
		try {
			validateValue(channel, message)
			j = getJedis()
			return j.publish(channel, message)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.publish(${channel},${message}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Jedis subscribe blocks this thread until jedisPubSub unsubscribes. The connection stays
	 * borrowed for that whole time and is returned in finally. The getJedis lock is already
	 * released by then.
	 */
	static void subscribe(JedisPubSub jedisPubSub, String... channels) {
		test()
		Jedis j = null
		try {
			validateValue(channels)
			j = getJedis()
			j.subscribe(jedisPubSub, channels)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.subscribe(${channels}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Same blocking behaviour as subscribe, but it matches channel glob patterns.
	 */
	static void psubscribe(JedisPubSub jedisPubSub, String... patterns) {
		test()
		Jedis j = null
		try {
			validateValue(patterns)
			j = getJedis()
			j.psubscribe(jedisPubSub, patterns)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.psubscribe(${patterns}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Returns the count of fields actually removed; fields that are absent add nothing.
	 */
	static Long hmdel(String key, String... fields) {
		test()
		Jedis j = null
		try {
			validateValue(key, fields)
			j = getJedis()
			return j.hdel(key, fields)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.hmdel(${key},${fields}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Byte-array form; each vararg is one field.
	 */
	static Long hmdel(byte[] key, byte[]... field) {
		test()
		Jedis j = null
		try {
			validateValue(key, field)
			j = getJedis()
			return j.hdel(key, field)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.hmdel(${key},${field}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Appends at the tail in argument order and returns the new list length.
	 */
	static Long rpush(String key, String... strings) {
		test()
		Jedis j = null
		try {
			validateValue(key, strings)
			j = getJedis()
			return j.rpush(key, strings)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.rpush(${key},${strings}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Each value is pushed at the head in turn, so lpush("k","a","b") leaves "b" first.
	 */
	static Long lpush(String key, String... strings) {
		test()
		Jedis j = null
		try {
			validateValue(key, strings)
			j = getJedis()
			return j.lpush(key, strings)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.lpush(${key},${strings}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Returns null when the list is empty or missing.
	 */
	static String rpop(String key) {
		test()
		Jedis j = null
		try {
			validateValue(key)
			j = getJedis()
			return j.rpop(key)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.rpop(${key}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	static String lpop(String key) {
		test()
		Jedis j = null
		try {
			validateValue(key)
			j = getJedis()
			return j.lpop(key)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.lpop(${key}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	static Long llen(String key) {
		test()
		Jedis j = null
		try {
			validateValue(key)
			j = getJedis()
			return j.llen(key)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.llen(${key}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Both indexes are inclusive and negatives count from the end, so 0 and -1 return the whole
	 * list.
	 */
	static List<String> lrange(String key, long start, long end) {
		test()
		Jedis j = null
		try {
			validateValue(key)
			j = getJedis()
			return j.lrange(key, start, end)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.lrange(${key},${start},${end}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * count > 0 removes matches from the head, count < 0 from the tail, and 0 removes every match.
	 */
	static Long lrem(String key, long count, String value) {
		test()
		Jedis j = null
		try {
			validateValue(key, value)
			j = getJedis()
			return j.lrem(key, count, value)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.lrem(${key},${count},${value}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * An index outside the list makes Redis reject the command; the error is caught and null is
	 * returned.
	 */
	static String lset(String key, long index, String value) {
		test()
		Jedis j = null
		try {
			validateValue(key, value)
			j = getJedis()
			return j.lset(key, index, value)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.lset(${key},${index},${value}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Keeps only the elements from start to end inclusive, using the same index rules as lrange.
	 */
	static String ltrim(String key, long start, long end) {
		test()
		Jedis j = null
		try {
			validateValue(key)
			j = getJedis()
			return j.ltrim(key, start, end)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.ltrim(${key},${start},${end}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Moves the tail of srckey to the head of dstkey and returns it; it returns null when srckey
	 * is empty.
	 */
	static String rpoplpush(String srckey, String dstkey) {
		test()
		Jedis j = null
		try {
			validateValue(srckey, dstkey)
			j = getJedis()
			return j.rpoplpush(srckey, dstkey)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.rpoplpush(${srckey},${dstkey}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Uses Java serialization, so the object must be Serializable. A String key turns into
	 * serialization bytes that differ from its plain text, so object entries never share a Redis
	 * key with set/get entries.
	 */
	static byte[] serialize(Object object) throws IOException {
		if (object == null) return null
		ByteArrayOutputStream baos = new ByteArrayOutputStream()
		ObjectOutputStream oos = new ObjectOutputStream(baos)
		oos.writeObject(object)
		return baos.toByteArray()
	}

	/**
	 * Reverses serialize; the class of the stored object must be on the classpath here, or
	 * readObject fails.
	 */
	static Object unserialize(byte... bytes) throws IOException, ClassNotFoundException {
		if (bytes == null) return null
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes)
		ObjectInputStream ois = new ObjectInputStream(bais)
		return ois.readObject()
	}

	/**
	 * Stores the serialized object under the serialized key. i is a timeout in seconds, and -1
	 * leaves the key without expiry. Each save also writes a warn-level log line.
	 */
	static String setObject(String key, Object o, int i) throws IOException {
		test()
		Jedis j = null
		try {
			validateValue(key, o)
			j = getJedis()
			String v = j.set(serialize(key), serialize(o))
			if (i != -1) //当过期时间不为-1时，设置有效时间
				j.expire(serialize(key), i)
			log.warn("redis保存对象")
			return v
		} catch (Exception e) {
			log.error("PartitionCacheUtils.setObject(${key},${o},${i}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}
	/**
	 * Uses the default 14400-second expiry.
	 */
	static String setObject(String key, Object o) throws IOException {
		return setObject(key, o, DEFAULT_EXPIRE_TIME)
	}

	/**
	 * Returns null for a missing key, for a failed read and for a value whose class cannot be
	 * loaded, because all of these are caught.
	 */
	static Object getObject(String key) throws IOException, ClassNotFoundException {
		test()
		Jedis j = null
		try {
			validateValue(key)
			j = getJedis()
			byte[] v = j.get(serialize(key))
			if (v == null) return null
			return unserialize(v)
		} catch (Exception e) {
			log.error("PartitionCacheUtils.getObject(${key}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Throws for a null argument array, any null argument, or any Map argument holding a null
	 * value. Map keys and elements of nested arrays are not checked. A String[] passed on its own
	 * becomes the argument array, so each of its elements is checked.
	 */
	static void validateValue(Object... value) {
		if(value == null) { throw new Exception("Redis无法处理值为null的数据") }
		for (Object obj : value) {
			if(obj == null) { throw new Exception("Redis无法处理值为null的数据") }
			if(obj instanceof Map) {
				Set<Map.Entry> set = ((Map)obj).entrySet()
				for(Map.Entry e : set) {
					if(e.getValue() == null) { throw new Exception("Redis无法处理值为null的数据") }
				}
			}
		}
	}

	/**
	 * 返回活动连接的数量
	 */
	static int getNumActive() {
		// Returns -1 when no open pool exists. It reads the pool without taking the class lock, so
		// the value is only a snapshot.
		if(pool != null && !pool.isClosed())
			return pool.getNumActive()
		return -1
	}

	/**
	 * 返回在空闲的连接数
	 */
	static int getNumIdle() {
		// Same -1 rule as getNumActive.
		if(pool != null && !pool.isClosed())
			return pool.getNumIdle()
		return -1
	}

	/**
	 * 返回正在等待连接的客户数量
	 */
	static int getNumWaiters() {
		// Counts threads blocked waiting for a connection, up to MAX_WAIT_MILLIS each; -1 when no
		// open pool exists.
		if(pool != null && !pool.isClosed())
			return pool.getNumWaiters()
		return -1
	}
	

	//-----------------------------------------------------------------//
	//---------------------- partition cache ---------------------------//
	//-----------------------------------------------------------------//
	static Long hset(String key, String field, String value, int expire) {
		// Writes the field, then resets the expiry of the whole hash to expire seconds, so every
		// call extends all fields together.
		test()
		Jedis j = null
		try {
			validateValue(key, field, value)
			j = getJedis()
			Long r = j.hset(key, field, value)
			j.expire(key, expire)
			return r
		} catch (Exception e) {
			log.error("PartitionCacheUtils.hset(${key},${field},${value}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}

	/**
	 * SET followed by EXPIRE as two separate commands; a failure between them leaves the key
	 * without expiry.
	 */
	static String set(String key, String value, int expire) {
		test()
		Jedis j = null
		try {
			validateValue(key, value)
			j = getJedis()
			String r = j.set(key, value)
			j.expire(key, expire)
			return r
		} catch (Exception e) {
			log.error("PartitionCacheUtils.set(${key},${value}) - ${e.getMessage()}")
		} finally {
			returnResource(j)
		}
	}
}
