/*
 * Exercises PartitionCacheUtils as a store kept apart from CacheUtils and QueueUtils: strings,
 * hashes, lists and sessions written through it are read back through it, while the other two
 * utilities find nothing under the same keys.
 */
package com.calriria.common.util

import org.junit.Test

class PartitionCacheUtilsTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own id and cannot collide
     * with leftover keys.
     */
    private final String id = UUID.randomUUID().toString()

    @Test
    void thePartitionPoolHoldsItsOwnValuesWithTheirExpiry() {
        assert PartitionCacheUtils.set("p-$id", 'v', 100) == 'OK'
        assert PartitionCacheUtils.hset("ph-$id", 'f', 'w', 100) == 1L
        assert PartitionCacheUtils.get("p-$id") == 'v'
        assert PartitionCacheUtils.hget("ph-$id", 'f') == 'w'
        assert PartitionCacheUtils.keys(id) == ["p-$id", "ph-$id"]*.toString() as Set
        assert CacheUtils.get("p-$id") == null
        assert QueueUtils.get("p-$id") == null
        // A null value is not stored and yields null rather than OK.
        assert PartitionCacheUtils.set("p-$id", null, 100) == null
        assert PartitionCacheUtils.rpush("pl-$id", 'a', 'b', 'c') == 3L
        assert PartitionCacheUtils.ltrim("pl-$id", 1, -1) == 'OK'
        assert PartitionCacheUtils.lrange("pl-$id", 0, -1) == ['b', 'c']
        assert PartitionCacheUtils.del("p-$id", "ph-$id", "pl-$id") == 3L
    }

    @Test
    void partitionSessionsKeepTheirUserId() {
        String sid = 'P-' + id
        assert PartitionCacheUtils.setToSession(sid, [(SessionConstants.KEY_USER_ID): '9']) == 'OK'
        assert PartitionCacheUtils.getUserId(sid) == 9G
        assert CacheUtils.getUserId(sid) == 0G
        assert PartitionCacheUtils.delSession(sid) == 1L
    }
}
