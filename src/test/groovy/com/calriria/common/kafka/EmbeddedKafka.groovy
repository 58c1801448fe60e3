/*
 * Starts an in-process ZooKeeper and a single Kafka broker for the tests, on the host:port pairs
 * held in Constants, with both data directories under one fresh temp directory. The static flag
 * together with the synchronized start turns repeat calls from several test classes into no-ops,
 * so one broker serves the whole JVM.
 */
package com.calriria.common.kafka

import com.calriria.common.Constants

import java.nio.file.Files

import kafka.server.KafkaConfig
import kafka.server.KafkaServerStartable

import org.apache.zookeeper.server.ServerCnxnFactory
import org.apache.zookeeper.server.ZooKeeperServer

/**
 * ZooKeeper and one Kafka broker from kafka_2.11, on the addresses that pro.properties names,
 * started once for the test JVM.
 */
class EmbeddedKafka {

    /**
     * Set only once the broker is up, so a start that throws is tried again on the next call.
     */
    private static boolean started

    static synchronized void start() {
        if (started) {
            return
        }
        File dir = Files.createTempDirectory('calriria-kafka').toFile()
        // KAFKA_ZOOKEEPER_CONNECT must be a single host:port; a list of hosts or a chroot path
        // would not split into these two parts.
        String[] zk = Constants.KAFKA_ZOOKEEPER_CONNECT.split(':')
        // Allows up to 100 client connections.
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress(zk[0], zk[1] as int), 100)
        // Snapshots and the transaction log share the zookeeper directory; the tick time is 500
        // ms.
        factory.startup(new ZooKeeperServer(new File(dir, 'zookeeper'), new File(dir, 'zookeeper'), 500))

        Properties props = new Properties()
        props.put('broker.id', '0')
        props.put('zookeeper.connect', Constants.KAFKA_ZOOKEEPER_CONNECT)
        props.put('listeners', 'PLAINTEXT://' + Constants.KAFKA_BROKER_CONNECT)
        props.put('log.dirs', new File(dir, 'logs').path)
        // One partition, and a replication factor of 1 for the offsets topic, which a single
        // broker needs before consumer groups can commit offsets.
        props.put('num.partitions', '1')
        props.put('offsets.topic.replication.factor', '1')
        new KafkaServerStartable(KafkaConfig.fromProps(props)).startup()
        started = true
    }
}
