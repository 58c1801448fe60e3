/*
 * Keeps a registry of started consumers and acts on all of them together. Also names topics and
 * groups and publishes order events as JSON. Every method is static and synchronized on the class,
 * so registration, restarts, stops and sends do not overlap.
 */
package com.calriria.common.kafka;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

public class KafkaUtils {

    /**
     * Entries are only ever added. stopping a consumer does not remove it from this list.
     */
    private static List<KafkaConsumer> kafkaList = new ArrayList();

    //##### Topic #####//
    public static final String TOPIC_POS_DATA_QUERY = "pos_data_query";  //POS_DATA_QUERY(POS检查中)

    public static final String TOPIC_ORDER_NEW = "order_new";  //订单Topic（新订单）
    public static final String TOPIC_ORDER_STATUS_CHANGE = "order_status_change";  //订单Topic（订单状态变更）
    public static final String TOPIC_INVENTORY_CALCULATIONS = "inventory_calculations"; //进销存库存计算

    //##### Group #####//
    public static final String GROUP_POS_SERVICE = "pos_service";

    /**
     * 发送新订单消息
     */
    public static synchronized void sendOrderNewMessage(BigInteger orderId) {

        Map<String, String> map = new HashMap<String, String>();
        // Example: orderId 42 gives the body {"orderId":"42"}. A null id becomes the text "null".
        map.put("orderId", String.valueOf(orderId));

        // A new producer per message, closed right after sending.
        KafkaProducer producer = new KafkaProducer(TOPIC_ORDER_NEW);
        producer.send(JSONObject.fromObject(map).toString());
        producer.close();
    }


    /**
     * 发送订单改变消息
     */
    public static synchronized void sendOrderStatusChangeMessage(BigInteger orderId) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("orderId", String.valueOf(orderId));

        // Same one-shot pattern.
        KafkaProducer producer = new KafkaProducer(TOPIC_ORDER_STATUS_CHANGE);
        producer.send(JSONObject.fromObject(map).toString());
        producer.close();
    }

    /**
     * 添加KafkaConsumer
     */
    protected static synchronized void addKafkaConsumer(KafkaConsumer kafkaConsumer) {
        kafkaList.add(kafkaConsumer);
    }

    /**
     * 重启Kafka线程
     */
    public static synchronized void restart() {
        // Each restart needs that consumer's pool to exist, which means its run must already have
        // started.
        for (KafkaConsumer kafkaConsumer : kafkaList) {
            kafkaConsumer.restart();
        }
    }

    /**
     * 停止Kakfa所有线程
     */
    public static synchronized void stopAllKafkaConsumer() {
        // Stopped consumers stay in the list, so a later restart still iterates over them.
        for (KafkaConsumer kafkaConsumer : kafkaList) {
            kafkaConsumer.stop();
        }
    }
}
