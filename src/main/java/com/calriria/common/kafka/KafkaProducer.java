/*
 * Sends string messages to one Kafka topic: the constructor builds a producer for the broker list
 * in Constants.KAFKA_BROKER_CONNECT with string serializers, send hands each message to it, and
 * close is meant to come last.
 */
package com.calriria.common.kafka;

import com.calriria.common.Constants;

import java.util.Properties;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Kafka生产者：向一个Topic发送字符串消息，发往 Constants.KAFKA_BROKER_CONNECT
 */
public class KafkaProducer {

    private final String topic;

    private final Producer<String, String> producer;

    public KafkaProducer(String topic) {
        this.topic = topic;
        Properties props = new Properties();
        props.put("bootstrap.servers", Constants.KAFKA_BROKER_CONNECT);
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        producer = new org.apache.kafka.clients.producer.KafkaProducer<String, String>(props);
    }

    /**
     * 发送消息
     */
    public void send(String message) {
        // The record has no key, so the producer's partitioner chooses the partition, and the call
        // returns before the record reaches the broker.
        producer.send(new ProducerRecord<String, String>(topic, message));
    }

    /**
     * 关闭，先送出未发送的消息
     */
    public void close() {
        producer.close();
    }
}
