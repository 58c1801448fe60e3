/*
 * Wraps a Redis master found through sentinels in static helpers for session hashes, plain
 * strings, hashes, lists, pub/sub and Java-serialized objects. A static initialiser reads the pool
 * settings once through PropertyUtils, and getPool builds the pool lazily under the class lock,
 * rebuilding it if it finds it closed. The Redis helpers share one sequence: test() refuses to run
 * when no sentinel list is configured, most then reject nulls through validateValue, getJedis
 * borrows a connection, one or two commands run, and returnResource hands the connection back in
 * finally. Apart from the unconfigured case, failures are logged and returned as null (getUserId
 * returns 0 instead). Session data lives in hashes keyed by a prefixed, lower-cased session id,
 * with a four-hour expiry that reads and writes push forward.
 */
package com.calriria.common.util

import java.math.BigInteger

import org.apache.commons.lang.StringUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import redis.clients.jedis.Jedis
import redis.clients.jedis.JedisPoolConfig
import redis.clients.jedis.JedisPubSub
import redis.clients.jedis.JedisSentinelPool

class CacheUtils {

	static private Logger log = LoggerFactory.getLogger(CacheUtils.class)

	/**
	 * Seconds, so 4 * 60 * 60 = 14400; used as the TTL for session hashes and as setObject's
	 * default TTL.
	 */
	private static int DEFAULT_EXPIRE_TIME = 4 * 60 * 60// 失效时间 4 小时
	private static final int MAX_TOTAL                              // 最大连接数
	private static final int MAX_IDLE						        // 最大空闲数
	private static final int MAX_WAIT_MILLIS                        // 获取连接时的最大等待毫秒数(如果设置为阻塞时BlockWhenExhausted如果超时抛出异常, 小于零: 阻塞不确定的时间)
	private static final String  REDIS_REQUIREPASS            // Redis访问密码
	private static final String  MASTER_NAME					// Redis的master节点名称
	private static final String REDIS_SENTINEL_CONNECT		// 哨兵连接字符串
	private static final String SESSION_PREFIX = "session_"	// session前缀

	/**
	 * Set false by the initialiser when redis.sentinel.connect is empty; test() reads it to refuse
	 * every Redis call in that case.
	 */
	private static boolean isConfig
	static{
		// Runs once when the class is loaded; each setting is read as a string so that missing or
		// invalid values can be replaced before conversion.
		String maxTotal = PropertyUtils.getDefault("redis.sentinel.max-total")
		String maxIdle = PropertyUtils.getDefault("redis.sentinel.max-idle")
		String maxWaitMillis = PropertyUtils.getDefault("redis.sentinel.max-wait-millis")
		String masterName = PropertyUtils.getDefault("redis.sentinel.master-name")
		String redisRequirepass = PropertyUtils.getDefault("redis.requirepass")
		String redisSentinelConnect = PropertyUtils.getDefault("redis.sentinel.connect")

		isConfig = true
		// StringUtils.isNumeric accepts digits only, so signs and decimals also fall back: "-1" or
		// "2.5" becomes the default 10000.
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
			redisRequirepass = "<redis-password>"
		}

		// The sentinel list has no fallback, because without it no pool can be built, so the class
		// is marked unconfigured instead.
		if(StringUtils.isEmpty(redisSentinelConnect)){
			isConfig = false
		}


		// A digit-only value outside int range, such as "3000000000", makes Integer.valueOf throw
		// here, and class initialisation fails.
		MAX_TOTAL = Integer.valueOf(maxTotal)
		MAX_IDLE = Integer.valueOf(maxIdle)
		MAX_WAIT_MILLIS = Integer.valueOf(maxWaitMillis)
		MASTER_NAME = masterName
		REDIS_REQUIREPASS = redisRequirepass
		REDIS_SENTINEL_CONNECT = redisSentinelConnect

		String flag = PropertyUtils.getDefault("redis.show-log")
		if("true".equals(flag))
			displayLog = true
	}
	/**
	 * Every Redis helper calls this first, outside its try block, so the unconfigured case reaches
	 * the caller as a thrown Exception rather than a logged null.
	 */
	private static Object test() {
		if(!isConfig)
			throw new Exception("未配置 session redis")
		return null
	}
	/**
	 * Shared by all threads; getPool and flush change it under the class lock, while the getNum
	 * counters read it without locking.
	 */
	private static JedisSentinelPool pool = null
	private static boolean displayLog = false// 是否显示异常日志
	/**
	 * Builds the pool on first use and again after it has been closed, so a flush or an external
	 * close is recovered on the next borrow.
	 */
	private static synchronized JedisSentinelPool getPool() {
		if(pool != null && pool.isClosed()) {
			try {
				log.info("CacheUtils.getPool - flush pool}")
				// A failure inside flush is only logged; the reference is cleared either way so
				// that a fresh pool is built below.
				flush()
			} catch (Exception e) {
				log.warn("CacheUtils.getPool - destroy fail - " + e.getClass().getSimpleName() + " - " + e.getMessage())
			}
			pool = null
		}
		if (pool == null) {
			JedisPoolConfig config = new JedisPoolConfig()
			// 设置最大连接数
			config.setMaxTotal(MAX_TOTAL)
			// 设置最大空闲数
			config.setMaxIdle(MAX_IDLE)
			// 设置超时时间
			config.setMaxWaitMillis(MAX_WAIT_MILLIS)
			// 检查获取的资源是否可用，不可用时抛出异常或废除该资源后再获取
			config.setTestOnBorrow(true)
			// LIFO->true/FIFO->false，LIFO总是返回最近使用的空闲对象，FIFO则是最久没有使用的
			config.setLifo(true)
			// Empty segments from stray commas are skipped and the set drops duplicates, so
			// "x,,y,x" yields the two sentinels x and y.
			Set<String> sentinels = new HashSet<String>()
			for(String sentinel : REDIS_SENTINEL_CONNECT.split(",")){
				if(StringUtils.isNotEmpty(sentinel)){
					sentinels.add(sentinel)
				}
			}
			// The master name lets the pool ask the sentinels which node is currently master and
			// connect to it with the password.
			pool = new JedisSentinelPool(MASTER_NAME,sentinels, config,REDIS_REQUIREPASS)
			log.info("CacheUtils.getPool - new pool}")
		}
		return pool
	}

	/**
	 * Public so callers can force a reconnect; the next getPool call then creates a new pool.
	 */
	public static synchronized void flush() {
		if(pool != null){
			pool.close()
			pool.destroy()
			pool = null
		}
	}

	/**
	 * 获取redis
	 */
	public static synchronized Jedis getJedis(){
		// Holds the class lock, as getPool and flush do, so a borrow never overlaps a pool
		// rebuild.
		test()
		Jedis j = null
		try {
			// The counters read -1 before the first pool exists or after it has been closed.
			log.debug("获取Jedis实例: active:" + getNumActive() + ", idle:" + getNumIdle() + ", waiters:" + getNumWaiters() + ".")
			j = getPool().getResource()
		} catch (Exception e) {
			log.error("获取Jedis实例异常: active:" + getNumActive() + ", idle:" + getNumIdle() + ", waiters:" + getNumWaiters() + ". - " + e.getMessage())
			if(displayLog) {
				for(StackTraceElement ste : e.getStackTrace()) {
					log.error("---------- " + ste.getClassName() + " - " + ste.getMethodName() + " - " + ste.getLineNumber())
				}
				e.printStackTrace()
			}
		}
		return j
	}

	/**
	 * 返还到连接池
	 * @param redis
	 */
	public static void returnResource(Jedis redis) {
		// close() on a Jedis borrowed from a pool returns it to that pool; null is ignored, so the
		// finally blocks can pass a connection that was never obtained.
		if (redis != null) {
			try {
				redis.close()
			} catch (Exception e) {
				log.warn("CacheUtils.returnResource - close fail - " + e.getClass().getSimpleName() + " - " + e.getMessage())
			}
		}
	}

	/**
	 * 获取带会话前缀的会话id
	 * @param sessionId
	 * @return
	 */
	private static String GetSessionId(String sessionId){
		// Lower-casing makes ids case-insensitive: "AbC" and "abc" both map to "session_abc". A
		// null id throws NullPointerException, which the callers' catch blocks turn into their
		// error result.
		return SESSION_PREFIX + sessionId.toLowerCase()
	}

	/**
	 * 从当前会话缓存中获取userID
	 * @param sessionId
	 * @return
	 */
	public static BigInteger getUserId(String sessionId){
		// Three outcomes: the stored numeric id, -1 when the field holds text that does not parse
		// as a long, and 0 when the field is missing or empty or any Redis error occurs.
		test()
		Jedis j = null
		try {
			validateValue(sessionId)
			j = getJedis()
			String userId = j.hget(GetSessionId(sessionId), SessionConstants.KEY_USER_ID)
			if(StringUtils.isNotEmpty(userId)){
				BigInteger integer = null
				try{
					// Parsed through Long, so "42" gives 42, while "4.2" or a value beyond the
					// long range gives -1.
					integer = BigInteger.valueOf(Long.valueOf(userId))
				}catch(Exception e3){
					integer = BigInteger.valueOf(-1L)
				}
				return integer
			}
		} catch (Exception e) {
			log.error("CacheUtils.getUserId(" + sessionId + ") - " + e.getMessage())
		} finally {
			returnResource(j)
		}
		return BigInteger.valueOf(0L)
	}

	/**
	 * Writes one field into the session hash and restarts its four-hour TTL; returns the HSET
	 * count (1 for a new field, 0 for an overwrite) or null on error.
	 */
	public static Long setToSession(String sessionId, String key, String value){
		test()
		Jedis j = null
		try {
			// The session id itself is not validated here; a null id fails in GetSessionId and is
			// logged like any other error.
			validateValue(key, value)
			j = getJedis()
			Long v = j.hset(GetSessionId(sessionId), key, value)
			// Every write pushes the expiry forward, so the session lives four hours past its last
			// write, not past its creation.
			j.expire(GetSessionId(sessionId), DEFAULT_EXPIRE_TIME)
			return v
		} catch (Exception e) {
			log.error("CacheUtils.setToSession(" + sessionId + "," + key + "," + value + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static String setToSession(String sessionId, Map<String,String> map){
		test()
		Jedis j = null
		try {
			// Map values are checked for null, map keys are not.
			validateValue(sessionId, map)
			j = getJedis()
			String v = j.hmset(GetSessionId(sessionId), map)
			j.expire(GetSessionId(sessionId), DEFAULT_EXPIRE_TIME)
			return v
		} catch (Exception e) {
			log.error("CacheUtils.setToSession(" + sessionId + "," + map + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static String getFromSession(String sessionId, String key){
		test()
		Jedis j = null
		try {
			j = getJedis()
			// The TTL is refreshed before the read, so reading alone keeps a session alive; on a
			// missing key EXPIRE does nothing and hget returns null.
			j.expire(GetSessionId(sessionId), DEFAULT_EXPIRE_TIME)
			return j.hget(GetSessionId(sessionId), key)
		} catch (Exception e) {
			log.error("CacheUtils.getFromSession(" + sessionId + "," + key + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static Map<String, String> getFromSession(String sessionId){
		test()
		Jedis j = null
		try {
			j = getJedis()
			j.expire(GetSessionId(sessionId), DEFAULT_EXPIRE_TIME)
			// Redis returns an empty map for a missing session, so null here means an error rather
			// than absence.
			return j.hgetAll(GetSessionId(sessionId))
		} catch (Exception e) {
			log.error("CacheUtils.getFromSession(" + sessionId + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static Long delFromSession(String sessionId, String... keys){
		test()
		Jedis j = null
		try {
			validateValue(keys)
			j = getJedis()
			// Removing fields does not refresh the TTL; the result counts only fields that
			// existed.
			return j.hdel(GetSessionId(sessionId), keys)
		} catch (Exception e) {
			log.error("CacheUtils.delFromSession(" + sessionId + "," + keys + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Unlike getFromSession, this lookup does not refresh the TTL, and neither does sessionLength.
	 */
	public static Set<String> getSessionKeys(String sessionId){
		test()
		Jedis j = null
		try {
			j = getJedis()
			return j.hkeys(GetSessionId(sessionId))
		} catch (Exception e) {
			log.error("CacheUtils.getSessionKeys(" + sessionId + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static Long sessionLength(String sessionId){
		test()
		Jedis j = null
		try {
			validateValue(sessionId)
			j = getJedis()
			return j.hlen(GetSessionId(sessionId))
		} catch (Exception e) {
			log.error("CacheUtils.sessionLength("+ sessionId + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	protected static void delAllSession(){
		test()
		Jedis j = null
		try {
			j = getJedis()
			// KEYS scans the whole keyspace for the prefix, then each match is deleted with its
			// own DEL call.
			Set s = j.keys(SESSION_PREFIX + "*")
			for(String k : s)
				j.del(k)
			return
		} catch (Exception e) {
			log.error("CacheUtils.delAllSession() - " + e.getMessage())
		} finally {
			returnResource(j)
		}
	}

	public static Long delSession(String sessionId){
		test()
		Jedis j = null
		try {
			j = getJedis()
			// Returns 1 when the session hash existed and 0 otherwise.
			return j.del(GetSessionId(sessionId))
		} catch (Exception e) {
			log.error("CacheUtils.delSession("+ sessionId+ ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}
	/**
	 *  public abstract String set(java.lang.String key, java.lang.String value)
	 */
	public static String set(String key, String value){
		test()
		Jedis j = null
		try {
			validateValue(key, value)
			j = getJedis()
			// A plain SET also clears any TTL the key had before.
			return j.set(key, value)
		} catch (Exception e) {
			log.error("CacheUtils.set(" + key + "," + value + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	/**
	 * 设置Expire时间
	 */
	public static String set(String key, String value, int expire){
		test()
		Jedis j = null
		try {
			validateValue(key, value)
			j = getJedis()
			// SET and EXPIRE are separate commands, so the key exists without a TTL until the
			// second one runs; expire is in seconds.
			String r = j.set(key, value)
			j.expire(key, expire)
			return r
		} catch (Exception e) {
			log.error("CacheUtils.set(" + key + "," + value + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	/**
	 * public abstract java.lang.String get(java.lang.String key)
	 */
	public static String get(String key){
		test()
		Jedis j = null
		try {
			j = getJedis()
			return j.get(key)
		} catch (Exception e) {
			log.error("CacheUtils.get(" + key +  ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	/**
	 * public abstract java.lang.String mset()
	 */
	public static String mset(String... keyvalues){
		test()
		Jedis j = null
		try {
			validateValue(keyvalues)
			j = getJedis()
			// Arguments alternate key, value, key, value; an odd count is rejected by Redis,
			// logged, and returned as null.
			return j.mset(keyvalues)
		} catch (Exception e) {
			log.error("CacheUtils.mset(" + keyvalues +  ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	/**
	 * public List<String> mget(String... keys)
	 */
	public static List<String> mget(String... keys){
		test()
		Jedis j = null
		try {
			j = getJedis()
			return j.mget(keys)
		} catch (Exception e) {
			log.error("CacheUtils.mget(" + keys +  ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	/**
	 * public java.lang.Long del()
	 */
	public static Long del(String... keys) throws IOException{
		test()
		Jedis j = null
		try {
			validateValue(keys)
			j = getJedis()
			// v counts only the plain string keys; the loop also removes the entries that
			// setObject stores under each key's serialized bytes, so del("a") clears both forms of
			// "a".
			Long v = j.del(keys)
			for(int i=0; i<keys.length; i++) {
				j.del(serialize(keys[i]))
			}
			return v
		} catch (Exception e) {
			log.error("CacheUtils.del(" + keys +  ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static Set<String> keys(){
		test()
		Jedis j = null
		try {
			j = getJedis()
			// Returns every key in the database in a single reply.
			return j.keys("*")
		} catch (Exception e) {
			log.error("CacheUtils.keys() - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static Set<String> keys(String key){
		test()
		Jedis j = null
		try {
			j = getJedis()
			// The argument is wrapped in wildcards, so it matches anywhere in a key, and any glob
			// characters it contains (*, ?, [ ]) keep their pattern meaning.
			return j.keys("*" + key + "*")
		} catch (Exception e) {
			log.error("CacheUtils.keys(" + key +  ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	/**
	 * public abstract java.lang.String hget(java.lang.String key, java.lang.String field)
	 * @param key
	 * @param field
	 * @return
	 */
	public static String hget(String key, String field){
		test()
		Jedis j = null
		try {
			j = getJedis()
			return j.hget(key, field)
		} catch (Exception e) {
			log.error("CacheUtils.hget(" + key + "," + field +  ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	/**
	 * public abstract java.lang.Long hset(java.lang.String key, java.lang.String field, java.lang.String value)
	 * @param key
	 * @param field
	 * @param value
	 * @return
	 */
	public static Long hset(String key, String field, String value){
		test()
		Jedis j = null
		try {
			validateValue(key, field, value)
			j = getJedis()
			return j.hset(key, field, value)
		} catch (Exception e) {
			log.error("CacheUtils.hset(" + key + "," + field + "," + value + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	/**
	 * public abstract java.lang.Long hset(java.lang.String key, java.lang.String field, java.lang.String value, int expire)
	 * @param key
	 * @param field
	 * @param value
	 * @param expire
	 * @return
	 */
	public static Long hset(String key, String field, String value, int expire){
		test()
		Jedis j = null
		try {
			validateValue(key, field, value)
			j = getJedis()
			Long r = j.hset(key, field, value)
			// The TTL applies to the whole hash, not only the field written, and is reset on every
			// call.
			j.expire(key, expire)
			return r
		} catch (Exception e) {
			log.error("CacheUtils.hset(" + key + "," + field + "," + value + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	/**
	 * The field is a byte varargs, so a byte[] is passed straight through as the field name.
	 */
	public static byte[] hget(byte[] key, byte... field){
		test()
		Jedis j = null
		try {
			j = getJedis()
			return j.hget(key, field)
		} catch (Exception e) {
			log.error("CacheUtils.hget(" + key + "," + field +  ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static Long hset(byte[] key, byte[] field, byte... value){
		test()
		Jedis j = null
		try {
			validateValue(key, field, value)
			j = getJedis()
			return j.hset(key, field, value)
		} catch (Exception e) {
			log.error("CacheUtils.hset(" + key + "," + field + "," + value + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static String hmset(String key, Map<String, String> hash){
		test()
		Jedis j = null
		try {
			validateValue(key, hash)
			j = getJedis()
			return j.hmset(key, hash)
		} catch (Exception e) {
			log.error("CacheUtils.hmset(" + key + "," + hash +  ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static String hmsetPexpireAt(String key, Map<String, String> hash, long l){
		test()
		Jedis j = null
		try {
			validateValue(key, hash)
			j = getJedis()
			String v = j.hmset(key, hash)
			// l is an absolute Unix time in milliseconds, not a duration; a time already past
			// makes Redis remove the hash.
			j.pexpireAt(key, l)
			return v
		} catch (Exception e) {
			log.error("CacheUtils.hmsetPexpireAt(" + key + "," + hash + "," + l + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static String hmsetExpire(String key, Map<String, String> hash, int i){
		test()
		Jedis j = null
		try {
			validateValue(key, hash)
			j = getJedis()
			String v = j.hmset(key, hash)
			// i is a TTL in seconds, counted from now.
			j.expire(key, i)
			return v
		} catch (Exception e) {
			log.error("CacheUtils.hmsetExpire(" + key + "," + hash + "," + i + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static List<String> hmget(String key, String... fields){
		test()
		Jedis j = null
		try {
			validateValue(key, fields)
			j = getJedis()
			// The returned list lines up with fields, holding null for each field that is absent.
			return j.hmget(key, fields)
		} catch (Exception e) {
			log.error("CacheUtils.hmget(" + key + "," + fields +  ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static Map<String, String> hgetAll(String key) {
		test()
		Jedis j = null
		try {
			j = getJedis()
			return j.hgetAll(key)
		} catch (Exception e) {
			log.error("CacheUtils.hgetAll(" + key + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static Long publish(String channel, String message) {
		test()
		Jedis j = null
		try {
			validateValue(channel, message)
			j = getJedis()
			// Returns the number of subscribed clients that received the message.
			return j.publish(channel, message)
		} catch (Exception e) {
			log.error("CacheUtils.publish(" + channel + "," + message + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static void subscribe(JedisPubSub jedisPubSub,String... channels) {
		test()
		Jedis j = null
		try {
			validateValue(channels)
			j = getJedis()
			// subscribe blocks this thread until jedisPubSub unsubscribes, so the connection stays
			// borrowed for that whole time and is returned only afterwards.
			j.subscribe(jedisPubSub, channels)
		} catch (Exception e) {
			log.error("CacheUtils.subscribe(" + channels + ") - " + e.getMessage())
		} finally {
			returnResource(j)
		}
	}

	public static void psubscribe(JedisPubSub jedisPubSub,String... patterns) {
		test()
		Jedis j = null
		try {
			validateValue(patterns)
			j = getJedis()
			// Blocks in the same way as subscribe, with glob patterns instead of channel names.
			j.psubscribe(jedisPubSub, patterns)
		} catch (Exception e) {
			log.error("CacheUtils.psubscribe(" + patterns + ") - " + e.getMessage())
		} finally {
			returnResource(j)
		}
	}

	public static Long hmdel(String key, String... fields){
		test()
		Jedis j = null
		try {
			validateValue(key, fields)
			j = getJedis()
			return j.hdel(key, fields)
		} catch (Exception e) {
			log.error("CacheUtils.hmdel(" + key + "," + fields + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static Long hmdel(byte[] key, byte[]... field){
		test()
		Jedis j = null
		try {
			validateValue(key, field)
			j = getJedis()
			return j.hdel(key, field)
		} catch (Exception e) {
			log.error("CacheUtils.hmdel(" + key + "," + field + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static Long rpush(String key, String... strings) {
		test()
		Jedis j = null
		try {
			validateValue(key, strings)
			j = getJedis()
			return j.rpush(key, strings)
		} catch (Exception e) {
			log.error("CacheUtils.rpush(" + key + "," + strings + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static Long lpush(String key, String... strings) {
		test()
		Jedis j = null
		try {
			validateValue(key, strings)
			j = getJedis()
			return j.lpush(key, strings)
		} catch (Exception e) {
			log.error("CacheUtils.lpush(" + key + "," + strings + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static String rpop(String key) {
		test()
		Jedis j = null
		try {
			validateValue(key)
			j = getJedis()
			return j.rpop(key)
		} catch (Exception e) {
			log.error("CacheUtils.rpop(" + key + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static String lpop(String key) {
		test()
		Jedis j = null
		try {
			validateValue(key)
			j = getJedis()
			return j.lpop(key)
		} catch (Exception e) {
			log.error("CacheUtils.lpop(" + key + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static Long llen(String key){
		test()
		Jedis j = null
		try {
			validateValue(key)
			j = getJedis()
			return j.llen(key)
		} catch (Exception e) {
			log.error("CacheUtils.llen(" + key + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static List<String> lrange(String key, long start, long end) {
		test()
		Jedis j = null
		try {
			validateValue(key)
			j = getJedis()
			// Both indices are inclusive and negative ones count from the tail, so (0, -1) returns
			// the whole list.
			return j.lrange(key, start, end)
		} catch (Exception e) {
			log.error("CacheUtils.lrange(" + key + "," + start + "," + end +  ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static Long lrem(String key, long count, String value){
		test()
		Jedis j = null
		try {
			validateValue(key, value)
			j = getJedis()
			// Redis reads count as follows: positive removes matches from the head, negative from
			// the tail, zero removes every match.
			return j.lrem(key, count, value)
		} catch (Exception e) {
			log.error("CacheUtils.lrem(" + key + "," + count + "," + value +  ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static String lset(String key, long index, String value) {
		test()
		Jedis j = null
		try {
			validateValue(key, value)
			j = getJedis()
			// An index outside the list makes Redis reply with an error, which is logged and
			// returned as null.
			return j.lset(key, index, value)
		} catch (Exception e) {
			log.error("CacheUtils.lset(" + key + "," + index + "," + value +  ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static String ltrim(String key, long start, long end){
		test()
		Jedis j = null
		try {
			validateValue(key)
			j = getJedis()
			return j.ltrim(key, start, end)
		} catch (Exception e) {
			log.error("CacheUtils.ltrim(" + key + "," + start + "," + end +  ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static String rpoplpush(String srckey, String dstkey) {
		test()
		Jedis j = null
		try {
			validateValue(srckey, dstkey)
			j = getJedis()
			// The element moves from the tail of srckey to the head of dstkey in one command; null
			// means srckey was empty.
			return j.rpoplpush(srckey, dstkey)
		} catch (Exception e) {
			log.error("CacheUtils.rpoplpush(" + srckey + "," + dstkey + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Uses Java serialization, so object must be Serializable; setObject, getObject and del also
	 * pass keys through here, so a key written that way never collides with the same key written
	 * as a plain string.
	 */
	public static byte[] serialize(Object object) throws IOException {
		if (object == null) {
			return null
		}
		ByteArrayOutputStream 	baos	= new ByteArrayOutputStream()
		ObjectOutputStream 		oos 	= new ObjectOutputStream(baos)
		oos.writeObject(object)
		return baos.toByteArray()
	}

	/**
	 * Reverses serialize; the stored object's classes must be loadable here, otherwise
	 * ClassNotFoundException is thrown.
	 */
	public static Object unserialize(byte... bytes) throws IOException, ClassNotFoundException {
		if (bytes == null) {
			return null
		}
		ByteArrayInputStream 	bais 	= new ByteArrayInputStream(bytes)
		ObjectInputStream 		ois 	= new ObjectInputStream(bais)
		return ois.readObject()
	}

	public static String setObject(String key, Object o, int i) throws IOException {
		test()
		Jedis j = null
		try {
			validateValue(key, o)
			j = getJedis()
			// Key and value are both stored as serialized bytes, so get(key) cannot see this
			// entry; only getObject and del reach it.
			String v = j.set(serialize(key), serialize(o))
			// -1 means no expiry; since SET clears any earlier TTL, such an entry stays until it
			// is deleted.
			if(i != -1){
				j.expire(serialize(key), i)
			}
			log.warn("redis保存对象")
			return v
		} catch (Exception e) {
			log.error("CacheUtils.setObject(" + key + "," + o + "," + i + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	public static String setObject(String key, Object o) throws IOException {
		// Groovy returns this last expression, so the result is that of the three-argument form
		// with the four-hour default.
		setObject(key, o, DEFAULT_EXPIRE_TIME)
	}

	public static Object getObject(String key) throws IOException, ClassNotFoundException {
		test()
		Jedis j = null
		try {
			validateValue(key)
			j = getJedis()
			// The key is serialized exactly as in setObject, which is what lets the lookup match.
			byte[] v = j.get(serialize(key))
			if(v == null)
				return null
			// A ClassNotFoundException or corrupt bytes are caught below and reported as null, the
			// same as a missing entry.
			return unserialize(v)
		} catch (Exception e) {
			log.error("CacheUtils.getObject(" + key + ") - " + e.getMessage())
			return null
		} finally {
			returnResource(j)
		}
	}

	/**
	 * Rejects a null array, any null element and any null map value; map keys and nested arrays
	 * are not checked, and an empty argument list passes.
	 */
	public static void validateValue(Object... value) {
		if(value == null) {
			throw new Exception("Redis无法处理值为null的数据")
		}
		for(Object obj : value) {
			if(obj == null)
				throw new Exception("Redis无法处理值为null的数据")
			if(obj instanceof Map) {
				for(Map.Entry e : ((Map) obj).entrySet()) {
					if(e.getValue() == null)
						throw new Exception("Redis无法处理值为null的数据")
				}
			}
		}
	}

	/**
	 * Returns -1 before the first pool is built or after it is closed, so getJedis's log lines
	 * work in both cases.
	 */
	public static int getNumActive() {
		if (pool == null || pool.isClosed()) {
			return -1
		}
		return pool.getNumActive()
	}

	public static int getNumIdle() {
		if (pool == null || pool.isClosed()) {
			return -1
		}
		return pool.getNumIdle()
	}

	public static int getNumWaiters() {
		if (pool == null || pool.isClosed()) {
			return -1
		}
		return pool.getNumWaiters()
	}
}
