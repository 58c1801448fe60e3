/*
 * Wraps the Kafka high-level consumer API, which coordinates through ZooKeeper, as a base class
 * for topic listeners. The constructor opens a connector from Constants and a group id. start
 * registers the instance with KafkaUtils and calls run on a new thread. run0 asks for threadNumber
 * streams per topic and gives each stream to a Handler on a cached pool. Each Handler decodes
 * messages to strings and passes them to handling, which subclasses override. stop shuts down the
 * pool and connector, and restart rebuilds both.
 */
package com.calriria.common.kafka;

import com.calriria.common.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka消费者Java API
 */
public abstract class KafkaConsumer implements Runnable {

    private static Logger log = LoggerFactory.getLogger(KafkaConsumer.class);

    /**
     * Used by the varargs-only constructor when no group id is given.
     */
    private static String defaultGroupId = "default_group";

    private ConsumerConnector consumer;

    private String[] topics;

    private ExecutorService pool;

    /**
     * This is the number of streams requested for each topic, not a total for the whole consumer.
     */
    private Integer threadNumber = 1;

    private String groupId;

    protected Map<String, Object> dataMap;

    /**
     * Only run sets this, to true. Nothing in this class sets it back to false.
     */
    public boolean isRun = false;

    public KafkaConsumer(Map<String, Object> dataMap, String... topics) {
        this(dataMap, defaultGroupId, topics);
    }

    public KafkaConsumer(Map<String, Object> dataMap, String groupId,
                         String... topics) {
        this(dataMap, groupId, 1, topics);
    }

    public KafkaConsumer(Map<String, Object> dataMap, String groupId, int threadNumber,
                         String... topics) {
        this.topics = topics;
        this.threadNumber = threadNumber;
        this.groupId = groupId;
        this.dataMap = dataMap;
        // The connector is created here, so the ZooKeeper connection starts at construction,
        // before start is called.
        consumer = Consumer.createJavaConsumerConnector(createConsumerConfig());
    }


    private ConsumerConfig createConsumerConfig() {
        Properties props = new Properties();
        props.put("zookeeper.connect", Constants.KAFKA_ZOOKEEPER_CONNECT);
        props.put("group.id", groupId);

        props.put("zookeeper.session.timeout.ms", "5000");
        props.put("zookeeper.sync.time.ms", "2000");
        props.put("zookeeper.connection.timeout.ms", "10000");

        return new ConsumerConfig(props);
    }

    @Override
    public void run() {
        isRun = true;
        run0();
    }

    private void run0() {
        // Example: topics {"a","b"} with threadNumber 2 give four streams, and so four Handlers
        // numbered 1 to 4.
        Map<String, Integer> topicCountMap = new HashMap();
        for (String topic : topics) {
            topicCountMap.put(topic, threadNumber);
        }
        Map<String, List<KafkaStream<byte[], byte[]>>> consumerMap = consumer.createMessageStreams(topicCountMap);
        // A cached pool creates threads as needed, so each blocking Handler effectively gets its
        // own thread.
        pool = Executors.newCachedThreadPool(); // 创建一个大小可变的线程池
        int i = 1;
        for (Map.Entry<String, List<KafkaStream<byte[], byte[]>>> e : consumerMap.entrySet()) {
            List<KafkaStream<byte[], byte[]>> partitions = e.getValue();
            for (KafkaStream<byte[], byte[]> partition : partitions) {
                // i keeps counting across topics and is used only in log lines.
                pool.execute(new Handler(e.getKey(), partition, i++));
            }
        }
    }

    class Handler implements Runnable {
        private final String topic;
        private KafkaStream<byte[], byte[]> partition;
        private boolean isGoon = true;
        private int i;

        public Handler(String topic, KafkaStream<byte[], byte[]> partition,
                       int i) {
            this.topic = topic;
            this.partition = partition;
            this.i = i;
        }

        @Override
        public void run() {
            log.info("Kafka-topic " + topic + " Thread " + i + " Launch");
            try {
                ConsumerIterator<byte[], byte[]> it = partition.iterator();
                // hasNext blocks until a message arrives, so isGoon is checked only between
                // messages.
                while (isGoon && it.hasNext()) {
                    try {
                        // Bytes are decoded with the platform default charset. A failure in one
                        // message is printed and the loop moves on. The base handling is
                        // synchronized on this consumer. An override must declare synchronized
                        // itself to keep messages from running in parallel.
                        handling(new String(it.next().message()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Reached when the iterator itself fails. That failure ends this stream's loop.
                log.error("Kafka-topic " + topic + " Thread " + i + " Error", e);
            } finally {
                log.info("Kafka-topic " + topic + " Thread " + i + " Stop");
            }
        }

        public void stop() {
            isGoon = false;
        }
    }

    /**
     * 处理消息，由子类覆盖
     */
    public synchronized void handling(String json) {
    }

    /**
     * 启动
     */
    public void start() {
        // Registering before the thread starts lets KafkaUtils.restart and stopAllKafkaConsumer
        // reach this instance. Each call to start registers the instance again and starts another
        // thread.
        KafkaUtils.addKafkaConsumer(this);
        new Thread(this).start();
    }

    /**
     * 关闭
     */
    public void stop() {
        // pool is null until run0 has run. shutdown lets Handlers that are already running
        // continue.
        if (pool != null && !pool.isShutdown()) {
            pool.shutdown();
        }
        if (consumer != null) {
            consumer.shutdown();
        }
    }

    /**
     * 重启
     */
    public void restart() {
        // This requires run0 to have created the pool. shutdownNow interrupts the Handler threads
        // before the connector is replaced.
        if (!pool.isShutdown()) {
            pool.shutdownNow();
        }
        consumer.shutdown(); // 关闭client连接
        // The new connector reads the current Constants values, including any loaded by
        // reloadProperties.
        consumer = Consumer.createJavaConsumerConnector(createConsumerConfig());
        run0();

        // Builds a log label. Example: topics {"a","b"} give "[a, b]", and no topics give "[]".
        String topic = "[";
        for (String t : topics) {
            topic += t + ", ";
        }
        if (topic.endsWith(", ")) {
            topic = topic.substring(0, topic.length() - 2);
        }
        topic += "]";

        log.info("Kafka topics " + topic + " 重启完成");
    }

}
