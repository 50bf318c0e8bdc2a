/*
 * Builds Kafka producer and consumer settings for one broker address and execution mode, computed
 * once at construction. Producers send string keys with byte-array values, and consumers read them
 * back the same way.
 */
package io.ralraro.kafka.config

import io.ralraro.async.core.ExecutionMode
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.serialization.StringDeserializer
import java.util.Properties
import java.util.UUID

class ClientConfig(private val bootstrapServers: String, private val executionMode: ExecutionMode) {
    val producerProperties: Properties = Properties().apply {
        put("bootstrap.servers", bootstrapServers)
        put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer")
        put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer")
    }

    val consumerProperties: Properties = Properties().apply {
        put("key.deserializer", StringDeserializer::class.qualifiedName)
        put("value.deserializer", ByteArrayDeserializer::class.qualifiedName)
        put("bootstrap.servers", bootstrapServers)
        // The random UUID gives each instance its own consumer group, so with "latest" reset it
        // reads only records sent after it first joins.
        put("group.id", "ralraro-${executionMode.name}-groupId-${UUID.randomUUID()}")
        put("enable.auto.commit", "true")
        put("auto.offset.reset", "latest")
        put("client.id", "ralraro-${executionMode.name}-clientId")
    }
}
