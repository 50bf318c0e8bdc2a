/*
 * Runs a local ZooKeeper and a single Kafka broker in-process for mock mode. start wipes the log
 * directory, brings up ZooKeeper on a free port, then starts Kafka pointed at it. stop shuts Kafka
 * down, then ZooKeeper, and then wipes the directory again. Both servers sit in nullable fields,
 * so stop skips any that was never started.
 */
package io.ralraro.kafka.broker

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.engine.FreePortFinder
import io.ralraro.async.core.consoleLogWithTag
import kafka.server.KafkaConfig
import kafka.server.KafkaServer
import org.apache.curator.test.TestingServer
import org.apache.kafka.common.utils.Time
import scala.Option
import java.io.File
import java.util.Properties

class InMemoryBroker(private val host: String = "localhost", private val port: Int = 9092, private val logDir: String = File("./kafka-logs").absolutePath) {
    private val mode = ExecutionMode.MOCK
    /**
     * Picked once at construction, and the broker's zookeeper.connect points to this port on
     * 127.0.0.1.
     */
    private val zookeeperPort = FreePortFinder().findFreePort()
    private var kafkaServer: KafkaServer? = null
    private var zookeeperServer: TestingServer? = null

    fun start(properties: Properties) {
        // Clears topic data left by an earlier run so each start begins with empty logs.
        File(logDir).deleteRecursively()
        zookeeperServer = startZookeeper()
        // Kafka must start after ZooKeeper, since its config connects to the port ZooKeeper is now
        // listening on.
        kafkaServer = startKafka(properties)
    }

    fun stop() {
        consoleLogWithTag("Stopping the In-Memory broker..", mode)
        kafkaServer?.let {
            consoleLogWithTag("Stopping kafka..", mode)
            it.shutdown()
            // Blocks until the broker has fully shut down before ZooKeeper is stopped.
            it.awaitShutdown()
        }
        zookeeperServer?.let {
            consoleLogWithTag("Stopping zookeeper..", mode)
            it.stop()
        }
        runCatching { File(logDir).deleteRecursively() }
        consoleLogWithTag("In-Memory broker stopped.", mode)
    }

    private fun startZookeeper(): TestingServer {
        val zookeeperServer = TestingServer(zookeeperPort)
        consoleLogWithTag("Starting zookeeper on port '$zookeeperPort'..", mode)
        zookeeperServer.start()
        return zookeeperServer
    }

    private fun startKafka(properties: Properties): KafkaServer {
        val kafkaServer = KafkaServer(KafkaConfig(buildBrokerProperties(properties)), Time.SYSTEM, Option.empty(),false)
        consoleLogWithTag("Starting kafka on '$host:$port'..", mode)
        kafkaServer.startup()
        consoleLogWithTag("Kafka started on $host:$port", mode)
        return kafkaServer
    }

    private fun buildBrokerProperties(properties: Properties): Properties {
        val brokerProperties = Properties()
        brokerProperties.setProperty("broker.id", "0")
        // INTERNAL uses the given port and also carries inter-broker traffic. EXTERNAL is fixed at
        // 9093, and both bind on all interfaces as plaintext.
        brokerProperties.setProperty("listeners", "INTERNAL://0.0.0.0:$port,EXTERNAL://0.0.0.0:9093")
        brokerProperties.setProperty("advertised.listeners", "INTERNAL://${host}:${port},EXTERNAL://ralraro-kafka:9093")
        brokerProperties.setProperty("listener.security.protocol.map", "INTERNAL:PLAINTEXT,EXTERNAL:PLAINTEXT")
        brokerProperties.setProperty("inter.broker.listener.name", "INTERNAL")
        brokerProperties.setProperty("log.dirs", logDir)
        brokerProperties.setProperty("zookeeper.connect", "127.0.0.1:${zookeeperPort}")
        brokerProperties.setProperty("offsets.topic.replication.factor", "1")
        // Caller properties are copied last, so they override any default above that has the same
        // key.
        brokerProperties.putAll(properties.toMap())

        consoleLogWithTag("Using the kafka properties: ${brokerProperties.toMap()}", mode)
        return brokerProperties
    }

}
