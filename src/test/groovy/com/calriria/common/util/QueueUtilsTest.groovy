/*
 * Exercises the QueueUtils list and string commands against their own store: pushes and pops work
 * at the chosen end of the list, rpoplpush moves an item between lists, and mget returns values in
 * the order of the keys asked for.
 */
package com.calriria.common.util

import org.junit.Test

class QueueUtilsTest {

    private final String id = UUID.randomUUID().toString()

    @Test
    void aQueueGivesItsItemsBackInTheOrderTheyWerePushed() {
        String queue = "queue-$id"
        assert QueueUtils.rpush(queue, 'first', 'second') == 2L
        assert QueueUtils.rpush(queue, 'third') == 3L
        // CacheUtils sees an empty list under the same key, so the two utilities use separate
        // stores.
        assert CacheUtils.llen(queue) == 0L
        assert QueueUtils.llen(queue) == 3L
        assert QueueUtils.lrange(queue, 0, -1) == ['first', 'second', 'third']
        assert QueueUtils.lpop(queue) == 'first'
        assert QueueUtils.lpop(queue) == 'second'
        assert QueueUtils.lpush(queue, 'urgent') == 2L
        assert QueueUtils.lpop(queue) == 'urgent'
        assert QueueUtils.rpop(queue) == 'third'
        assert QueueUtils.lpop(queue) == null
        // Pushing a null item is rejected with null instead of a length.
        assert QueueUtils.rpush(queue, null) == null
    }

    @Test
    void rpoplpushMovesTheOldestItemToAWorkingList() {
        String queue = "queue-$id", working = "working-$id"
        // lpush puts each argument at the head, leaving c, b, a, so the tail item moved next is a.
        QueueUtils.lpush(queue, 'a', 'b', 'c')
        assert QueueUtils.rpoplpush(queue, working) == 'a'
        assert QueueUtils.lrange(working, 0, -1) == ['a']
        assert QueueUtils.lrem(working, 1, 'a') == 1L
        assert QueueUtils.lset(queue, 0, 'C') == 'OK'
        assert QueueUtils.ltrim(queue, 1, -1) == 'OK'
        assert QueueUtils.lrange(queue, 0, -1) == ['b']
        // The working list is empty after lrem, so there is nothing to move and the result is
        // null.
        assert QueueUtils.rpoplpush(working, queue) == null
        assert QueueUtils.del(queue) == 1L
    }

    @Test
    void mgetReadsSeveralStringsAtOnceWithNullForAMissingKey() {
        assert QueueUtils.mset("m-$id", '1', "n-$id", '2') == 'OK'
        assert QueueUtils.mget("n-$id", "none-$id", "m-$id") == ['2', null, '1']
        assert QueueUtils.del("m-$id", "n-$id") == 2L
    }
}
