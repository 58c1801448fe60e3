/*
 * Runs KafkaUtils end to end against the embedded broker. A subclass of KafkaConsumer records each
 * JSON message its handling method receives, and orders are sent through KafkaUtils until the
 * consumer has them. The second test checks that KafkaUtils.restart keeps registered consumers
 * receiving and that stopAllKafkaConsumer ends delivery.
 */
package com.calriria.common.kafka

import net.sf.json.JSONObject

import org.junit.BeforeClass
import org.junit.Test

class KafkaUtilsTest {

    /** What a caller of the library writes: a consumer that keeps the orders it handles. */
    static class OrderConsumer extends KafkaConsumer {
        List<String> received = Collections.synchronizedList([])

        OrderConsumer(String groupId) {
            // Listens to both order topics under the given group, with an empty property map.
            super([:], groupId, 1, KafkaUtils.TOPIC_ORDER_NEW, KafkaUtils.TOPIC_ORDER_STATUS_CHANGE)
        }

        @Override
        synchronized void handling(String json) {
            received << json
        }

        boolean hasOrder(BigInteger orderId) {
            // Messages carry orderId as a string, so the BigInteger is compared through toString.
            received.any { JSONObject.fromObject(it).get('orderId') == orderId.toString() }
        }
    }

    @BeforeClass
    static void startBroker() {
        EmbeddedKafka.start()
    }

    /** A new group starts at the newest offset once it has joined, so send until the order arrives. */
    private static void sendUntilReceived(OrderConsumer consumer, BigInteger orderId, Closure send) {
        // Resends every 500 ms for up to a minute; the final assert reports the failure if nothing
        // arrived.
        long end = System.currentTimeMillis() + 60000
        while (!consumer.hasOrder(orderId) && System.currentTimeMillis() < end) {
            send(orderId)
            sleep(500)
        }
        assert consumer.hasOrder(orderId)
    }

    @Test
    void ordersSentByKafkaUtilsReachAStartedConsumer() {
        OrderConsumer consumer = new OrderConsumer('orders')
        consumer.start()
        try {
            sendUntilReceived(consumer, 41G) { KafkaUtils.sendOrderNewMessage(it) }
            sendUntilReceived(consumer, 42G) { KafkaUtils.sendOrderStatusChangeMessage(it) }
            // Every message of both kinds has orderId as its only key.
            assert consumer.received.collect { JSONObject.fromObject(it).keySet() }.unique() == [['orderId'] as Set]
        } finally {
            consumer.stop()
        }
    }

    @Test
    void aRestartedConsumerStillReceivesAndAStoppedOneNoLonger() {
        OrderConsumer consumer = new OrderConsumer('restarts')
        consumer.start()
        sendUntilReceived(consumer, 1G) { KafkaUtils.sendOrderNewMessage(it) }

        // The consumer registered before the restart must receive again afterwards without the
        // test starting it anew.
        KafkaUtils.restart()
        sendUntilReceived(consumer, 2G) { KafkaUtils.sendOrderNewMessage(it) }

        KafkaUtils.stopAllKafkaConsumer()
        KafkaUtils.sendOrderNewMessage(3G)
        // Three seconds with no delivery is taken as proof that the stopped consumer gets nothing
        // more.
        sleep(3000)
        assert !consumer.hasOrder(3G)
    }
}
