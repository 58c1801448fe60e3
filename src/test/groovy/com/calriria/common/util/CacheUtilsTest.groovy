/*
 * Runs CacheUtils against a live Redis. Every key carries a random UUID, so runs sharing a
 * database do not collide, and each test deletes its keys or lets them expire. The tests pin down
 * the return values callers rely on: the Redis reply, such as 'OK' or a count, on success, and
 * null when a value or key is null or the command fails. Sessions live in hashes under 'session_'
 * plus the lower-cased id with a four-hour expiry; the ttl helper reads raw TTLs through a pooled
 * connection to check the expiry arguments.
 */
package com.calriria.common.util

import static com.calriria.common.util.SessionConstants.KEY_TENANT_ID
import static com.calriria.common.util.SessionConstants.KEY_USER_ID
import static com.calriria.common.util.SessionConstants.KEY_USER_NAME

import org.junit.Test

import redis.clients.jedis.Jedis
import redis.clients.jedis.JedisPubSub

class CacheUtilsTest {

    private final String id = UUID.randomUUID().toString()

    /**
     * Borrows a pooled connection and hands it back in finally, even when ttl throws.
     */
    private static long ttl(String key) {
        Jedis jedis = CacheUtils.getJedis()
        try {
            return jedis.ttl(key)
        } finally {
            CacheUtils.returnResource(jedis)
        }
    }

    @Test
    void aSessionKeepsItsValuesUnderACaseInsensitiveIdWithAFourHourExpiry() {
        String sid = 'Sess-' + id
        // The single-field form returns 1 for a new field, the map form 'OK'.
        assert CacheUtils.setToSession(sid, KEY_USER_ID, '42') == 1L
        assert CacheUtils.setToSession(sid, [(KEY_USER_NAME): 'alice', (KEY_TENANT_ID): '7']) == 'OK'

        // The id is matched regardless of case: an upper-cased id reads the same session.
        assert CacheUtils.getFromSession(sid.toUpperCase(), KEY_USER_NAME) == 'alice'
        assert CacheUtils.getFromSession(sid) == [(KEY_USER_ID): '42', (KEY_USER_NAME): 'alice', (KEY_TENANT_ID): '7']
        assert CacheUtils.getSessionKeys(sid) == [KEY_USER_ID, KEY_USER_NAME, KEY_TENANT_ID] as Set
        assert CacheUtils.sessionLength(sid) == 3L
        // getUserId parses the stored user id into a BigInteger.
        assert CacheUtils.getUserId(sid) == 42G
        // Four hours is 14400 s; the lower bound leaves slack for the time the test has taken.
        assert ttl('session_' + sid.toLowerCase()) in 14000L..14400L

        assert CacheUtils.delFromSession(sid, KEY_USER_NAME) == 1L
        assert CacheUtils.sessionLength(sid) == 2L
        assert CacheUtils.delSession(sid) == 1L
        assert CacheUtils.getFromSession(sid) == [:]
        // A deleted session gives 0 as user id and an empty map.
        assert CacheUtils.getUserId(sid) == 0G
    }

    @Test
    void badSessionInputIsRefusedAndReportedAsNull() {
        String sid = 'bad-' + id
        CacheUtils.setToSession(sid, KEY_USER_ID, 'x9')
        // A stored id that is not a number gives -1, apart from the 0 of a missing id or a null
        // session id.
        assert CacheUtils.getUserId(sid) == -1G
        // Null values are refused with null and nothing is written, as the key set below shows
        // only the user id.
        assert CacheUtils.setToSession(sid, KEY_USER_NAME, null) == null
        assert CacheUtils.setToSession(sid, [(KEY_USER_NAME): null]) == null
        assert CacheUtils.getSessionKeys(sid) == [KEY_USER_ID] as Set
        assert CacheUtils.getFromSession(null, KEY_USER_ID) == null
        assert CacheUtils.getUserId(null) == 0G
        CacheUtils.delSession(sid)
    }

    @Test
    void stringsAreSetReadFoundByPatternAndDeleted() {
        assert CacheUtils.set("a-$id", '1') == 'OK'
        assert CacheUtils.mset("b-$id", '2', "c-$id", '3') == 'OK'
        // The third argument is an expiry in seconds.
        assert CacheUtils.set("e-$id", '4', 100) == 'OK'
        assert CacheUtils.set("f-$id", null) == null

        assert CacheUtils.get("b-$id") == '2'
        // Missing keys keep their place in the result as null.
        assert CacheUtils.mget("b-$id", "none-$id", "c-$id") == ['2', null, '3']
        assert ttl("e-$id") in 1L..100L
        // -1 means the key exists and has no expiry.
        assert ttl("a-$id") == -1L
        // keys(id) finds every key whose name contains the id, here as a suffix; the form with no
        // argument lists all keys.
        assert CacheUtils.keys(id) == ["a-$id", "b-$id", "c-$id", "e-$id"]*.toString() as Set
        assert CacheUtils.keys().containsAll(CacheUtils.keys(id))

        // del counts only keys that existed: four of the five.
        assert CacheUtils.del("a-$id", "b-$id", "c-$id", "e-$id", "none-$id") == 4L
        assert CacheUtils.get("a-$id") == null
        assert CacheUtils.keys(id).isEmpty()
    }

    @Test
    void hashesHoldFieldsThatAreReadAndDeletedTogether() {
        String key = "hash-$id"
        assert CacheUtils.hset(key, 'a', '1') == 1L
        assert CacheUtils.hmset(key, [b: '2', c: '3']) == 'OK'
        assert CacheUtils.hget(key, 'b') == '2'
        assert CacheUtils.hmget(key, 'a', 'x', 'c') == ['1', null, '3']
        assert CacheUtils.hgetAll(key) == [a: '1', b: '2', c: '3']
        assert CacheUtils.hmdel(key, 'a', 'b') == 2L
        assert CacheUtils.hgetAll(key) == [c: '3']

        // The fourth argument sets an expiry on the whole hash in seconds, here 50.
        assert CacheUtils.hset(key, 'd', '4', 50) == 1L
        assert ttl(key) in 1L..50L
        // hmsetExpire replaces the expiry with 500 s, so the TTL now lies above the earlier 50.
        assert CacheUtils.hmsetExpire(key, [e: '5'], 500) == 'OK'
        assert ttl(key) in 51L..500L
        // An expiry moment in the past, in milliseconds, removes the hash at once, every field
        // with it.
        assert CacheUtils.hmsetPexpireAt(key, [f: '6'], System.currentTimeMillis() - 1000) == 'OK'
        assert CacheUtils.hgetAll(key) == [:]
        // A null field value is refused with null.
        assert CacheUtils.hmset(key, [g: null]) == null
    }

    @Test
    void listsArePushedPoppedAndEditedInPlace() {
        String key = "list-$id", other = "list2-$id"
        assert CacheUtils.rpush(key, 'b', 'c') == 2L
        assert CacheUtils.lpush(key, 'a') == 3L
        // Duplicates are kept: b now occurs twice.
        assert CacheUtils.rpush(key, 'b', 'd') == 5L
        assert CacheUtils.lrange(key, 0, -1) == ['a', 'b', 'c', 'b', 'd']
        // A count of 0 removes every occurrence.
        assert CacheUtils.lrem(key, 0, 'b') == 2L
        assert CacheUtils.lset(key, 1, 'C') == 'OK'
        // The index is out of range, so Redis answers with an error and the wrapper returns null.
        assert CacheUtils.lset(key, 9, 'x') == null
        assert CacheUtils.lrange(key, 0, -1) == ['a', 'C', 'd']
        // Moves the tail element d to the head of the other list and returns it.
        assert CacheUtils.rpoplpush(key, other) == 'd'
        assert CacheUtils.lpop(other) == 'd'
        // Keeps index 1 to the end, dropping a.
        assert CacheUtils.ltrim(key, 1, -1) == 'OK'
        assert CacheUtils.llen(key) == 1L
        assert CacheUtils.rpop(key) == 'C'
        // Popping an empty list gives null.
        assert CacheUtils.lpop(key) == null
    }

    @Test
    void objectsAreStoredApartFromStringsOfTheSameName() {
        String key = "obj-$id"
        Map value = [id: 7G, names: ['x', 'y']]
        // serialize and unserialize round-trip a map holding a BigInteger and a list.
        assert CacheUtils.unserialize(CacheUtils.serialize(value)) == value
        assert CacheUtils.setObject(key, value) == 'OK'
        assert CacheUtils.getObject(key) == value
        // The object is kept apart from a plain string of the same name, so get finds nothing for
        // it.
        assert CacheUtils.get(key) == null

        CacheUtils.set(key, 'plain')
        // After del the object is gone as well, though the count is 1.
        assert CacheUtils.del(key) == 1L
        assert CacheUtils.getObject(key) == null
        assert CacheUtils.setObject(key, null) == null
    }

    @Test
    void aSubscriberReceivesWhatIsPublished() {
        String channel = "channel-$id"
        List<String> received = Collections.synchronizedList([])
        JedisPubSub subscriber = new JedisPubSub() {
            @Override
            void onMessage(String ch, String message) {
                received << message
                // Unsubscribing after the first message lets subscribe return, so the thread can
                // end.
                unsubscribe()
            }
        }
        // subscribe blocks, so it runs on its own thread.
        Thread thread = Thread.start { CacheUtils.subscribe(subscriber, channel) }
        long end = System.currentTimeMillis() + 10000
        Long listeners = 0L
        // publish returns the number of receivers; repeating until it is non-zero covers the time
        // the subscriber needs to register.
        while (!listeners && System.currentTimeMillis() < end) {
            listeners = CacheUtils.publish(channel, 'hello')
            sleep(50)
        }
        thread.join(10000)
        assert listeners == 1L
        assert received == ['hello']
        // A null message is refused with null.
        assert CacheUtils.publish(channel, null) == null
    }

    @Test
    void flushClosesThePoolAndTheNextCallBuildsANewOne() {
        CacheUtils.set("pool-$id", 'v')
        // After one call the connection is back in the pool: at least one idle and none active.
        assert CacheUtils.getNumIdle() >= 1
        assert CacheUtils.getNumActive() == 0
        CacheUtils.flush()
        // With no pool the counts read -1.
        assert CacheUtils.getNumActive() == -1
        assert CacheUtils.getNumIdle() == -1
        // The next call builds a new pool and still finds the value, since flush closes only the
        // pool and leaves the data in Redis.
        assert CacheUtils.get("pool-$id") == 'v'
        assert CacheUtils.getNumWaiters() == 0
        CacheUtils.del("pool-$id")
    }
}
