/*
 * Publishes and consumes Kafka messages as AsyncMessage values. Payloads travel as string bytes
 * and headers as JSON, and Jackson decodes both on the way back. Each subscribe call starts a
 * background thread that assigns every partition of the topics, optionally rewinds them, and
 * polls. That thread appends each record to a shared list before handing it to the callback, and
 * getReceivedMessagesByTopic reads the list under the same lock. stopSubscribers interrupts those
 * threads, while publish sends one record synchronously and then closes the producer it was given.
 */
package io.ralraro.kafka.config

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.internal.message.AsyncMessage
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.withTag
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Utilities
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.header.Headers
import org.apache.kafka.common.header.internals.RecordHeader
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class KafkaMessageClient(private val executionMode: ExecutionMode) {
    companion object {
        /**
         * Reads AVAILABLE_SERVERS as a comma-separated list, dropping blank entries and
         * duplicates, so "a:9092,,a:9092,b:9092" gives {a:9092, b:9092}. Entries are not trimmed.
         * An unset or all-blank value throws ContractException.
         */
        fun availableServers(executionMode: ExecutionMode): Set<String>  {
            val servers: Set<String> = (Utilities.readEnvVarOrProperty("AVAILABLE_SERVERS", "AVAILABLE_SERVERS") ?: "")
                .split(",")
                .filter { it.isNotBlank() }
                .toSet()

            if (servers.isNotEmpty()) return servers

            throw ContractException(withTag("Available servers cannot be empty. Please provide at least one as environment variable or system property with name AVAILABLE_SERVERS.", executionMode))
        }

        /**
         * Uses the same parsing and failure rule as availableServers, applied to
         * AVAILABLE_PROTOCOLS.
         */
        fun availableProtocols(executionMode: ExecutionMode): Set<String>  {
            val protocols: Set<String> = (Utilities.readEnvVarOrProperty("AVAILABLE_PROTOCOLS", "AVAILABLE_PROTOCOLS") ?: "")
                .split(",")
                .filter { it.isNotBlank() }
                .toSet()

            if (protocols.isNotEmpty()) return protocols

            throw ContractException(withTag("Available protocols cannot be empty. Please provide at least one as environment variable or system property with name AVAILABLE_PROTOCOLS.", executionMode))
        }

        /**
         * Null or empty bytes become an empty string. Any other bytes must be JSON, which Jackson
         * parses into the matching Java value, such as a Map for an object or a String for quoted
         * text; bytes that are not JSON make Jackson throw.
         */
        fun deserializeValue(bytes: ByteArray?): Any {
            if (bytes == null || bytes.isEmpty()) return ""
            return ObjectMapper().readValue(bytes, Any::class.java)
        }
    }

    /**
     * Holds the threads started by subscribe. It is guarded by synchronizing on this list, because
     * subscribe and stopSubscribers can run on different threads.
     */
    private val subscriberThreads = mutableListOf<Thread>()
    /**
     * Holds every record consumed by any subscriber thread, in arrival order. Consumer threads
     * append and readers copy under this list's monitor, and nothing in this class removes
     * entries.
     */
    private val receivedRecords = mutableListOf<ConsumerRecord<String, ByteArray>>()

    fun subscribe(consumer: KafkaConsumer<String, ByteArray>, topics: List<String>, seekToBeginning: Boolean = false, onMessage: (AsyncMessage) -> Unit) {
        consoleLogWithTag("Subscribing to the topics: '${topics.joinToString(",")}'...", executionMode)
        // The subscriber thread counts this down once partitions are assigned and positions
        // committed, so subscribe normally returns only when the consumer is ready.
        val latch = CountDownLatch(1)
        val subscriberThread = Thread {
            runSubscriber(consumer, topics, seekToBeginning, onMessage, latch)
        }.apply { start() }
        // The wait is capped at ten seconds and its result is ignored, so a slow partition lookup
        // or a failed subscriber still lets subscribe return.
        latch.await(10, TimeUnit.SECONDS)
        synchronized(subscriberThreads) {
            subscriberThreads.add(subscriberThread)
        }
    }

    /**
     * Each thread is interrupted first and then given up to one second to finish. Threads still
     * running after that are not waited for further.
     */
    fun stopSubscribers() {
        synchronized(subscriberThreads) {
            subscriberThreads.forEach { it.interrupt() }
            subscriberThreads.forEach { it.join(1000) }
        }
    }

    /**
     * get makes the send wait for the broker's acknowledgement. The finally block flushes and
     * closes the producer whether or not the send succeeded, so a producer passed here cannot be
     * used again.
     */
    fun publish(topic: String, message: AsyncMessage, producer: KafkaProducer<String, ByteArray>){
        try {
            producer.send(topic.toProducerRecord(message), ::onSendComplete).get()
        } catch (e: Throwable) {
            consoleLogWithTag("Failed to send the message on the topic '$topic': ${e.message}", executionMode)
            throw e
        } finally {
            producer.flush()
            producer.close()
        }
    }

    /**
     * Decodes the stored records afresh on each call and groups them by topic, keeping arrival
     * order within each topic. Topics with no records are absent from the map.
     */
    fun getReceivedMessagesByTopic(): Map<String, List<AsyncMessage>> {
        synchronized(receivedRecords) {
            return receivedRecords.groupBy { it.topic() }.mapValues { (_, records) ->
                records.map { record ->
                    AsyncMessage(record.headers().toHeaderMap(), deserializeValue(record.value()), record.topic())
                }
            }
        }
    }

    private fun consumeLoop(consumer: KafkaConsumer<String, ByteArray>, topics: List<String>, seekToBeginning: Boolean = false, onMessage: (AsyncMessage) -> Unit, latch: CountDownLatch) {
        // Partitions are assigned directly rather than through group subscription, so this
        // consumer reads every partition of every listed topic without group rebalancing.
        consumer.assign(topics.flatMap { fetchPartitions(it, consumer) })
        if (seekToBeginning) consumer.seekToBeginning()
        // Positions are resolved and committed before the latch is released, which is what lets
        // subscribe return.
        consumer.assignment().forEach { consumer.position(it) }
        consumer.commitSync()
        latch.countDown()
        consoleLogWithTag("Subscriber started listening to ${topics.joinToString(", ") { "'$it'" }}", executionMode)
        while (true) {
            // poll waits up to 100 ms, and an empty batch adds a further 100 ms sleep. That sleep
            // is one place where an interrupt from stopSubscribers arrives as
            // InterruptedException.
            val records = consumer.poll(Duration.ofMillis(100))
            if (records.isEmpty) {
                Thread.sleep(100)
                continue
            }
            for (record in records) {
                // The record is stored before the callback runs, so getReceivedMessagesByTopic
                // sees it even if onMessage throws.
                synchronized(receivedRecords) {
                    receivedRecords.add(record)
                }
                onMessage(AsyncMessage(record.headers().toHeaderMap(), deserializeValue(record.value()), record.topic()))
                // In test mode the subscriber stops after the first received record
                if (executionMode == ExecutionMode.TEST) {
                    return
                }
            }
        }
    }

    /**
     * Interrupts end the thread with only a debug log, whether the InterruptedException is thrown
     * directly or is the cause of another exception. Any other failure is logged and rethrown,
     * which ends the subscriber thread with that exception.
     */
    private fun runSubscriber(consumer: KafkaConsumer<String, ByteArray>, topics: List<String>, seekToBeginning: Boolean, onMessage: (AsyncMessage) -> Unit, latch: CountDownLatch) {
        try {
            consumeLoop(consumer, topics, seekToBeginning, onMessage, latch)
        } catch (e: InterruptedException) {
            debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", executionMode)
        } catch (e: Throwable) {
            when (e.cause) {
                is InterruptedException -> {
                    debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", executionMode)
                }
                else -> {
                    consoleLogWithTag("Failed to subscribe to the topics '${topics.joinToString(",")}':$newLine${e.message}", executionMode)
                    consoleLogWithTag("Ensure that kafka broker is running on the specified broker server urls.", executionMode)
                    throw e
                }
            }
        }
    }

    /**
     * Tries up to three times, sleeping 100, 200 and then 300 ms after the first, second and third
     * failure. A null answer from partitionsFor returns an empty list at once, without retrying.
     * Only three thrown failures in a row reach the ContractException.
     */
    private fun fetchPartitions(topic: String, consumer: KafkaConsumer<String, ByteArray>): List<TopicPartition> {
        val maxRetries = 3
        for (attempt in 0 until maxRetries) {
            try {
                consoleLogWithTag("Attempt ${attempt + 1}: Fetching partitions for '$topic'...", executionMode)
                return consumer.partitionsFor(topic, Duration.ofSeconds(5))?.map { TopicPartition(it.topic(), it.partition()) } ?: emptyList()
            } catch (e: Exception) {
                consoleLogWithTag("Attempt ${attempt + 1}: Error fetching partitions for '$topic': ${e.message}", executionMode)
                Thread.sleep(100L * (attempt + 1))
            }

        }
        consoleLogWithTag("Failed to fetch partitions for '$topic' after $maxRetries attempts", executionMode)
        throw ContractException(withTag("No partitions found for topic: $topic", executionMode))
    }

    /**
     * Rewinds each assigned partition one at a time.
     */
    private fun KafkaConsumer<String, ByteArray>.seekToBeginning() {
        assignment().forEach { seekToBeginning(listOf(it)) }
    }

    /**
     * Every record goes to partition 0 with an empty key, and the payload is the message's string
     * form as UTF-8 bytes. Each header value is JSON-encoded, so a header value abc travels as the
     * bytes of "abc" and toHeaderMap turns it back into the string abc.
     */
    private fun String.toProducerRecord(message: AsyncMessage): ProducerRecord<String, ByteArray> =
        ProducerRecord(
            this,
            0,
            "",
            message.payloadAsString().toByteArray(),
            message.headers().map { RecordHeader(it.key, ObjectMapper().writeValueAsBytes(it.value)) }
        )

    /**
     * Header values are decoded with deserializeValue, so they must be JSON. When a key repeats,
     * associate keeps the last value.
     */
    private fun Headers.toHeaderMap(): Map<String, Any> {
        if (!this.iterator().hasNext()) return emptyMap()
        return this.filter { runCatching { it.key() != null && it.value() != null }.getOrDefault(false) }.associate { it.key() to deserializeValue(it.value()) }
    }

    /**
     * Serves as the producer callback: a send failure is logged and a ContractException is thrown
     * from the callback, while success only logs.
     */
    private fun onSendComplete(metadata: RecordMetadata?, exception: Exception?) {
        if (exception != null) {
            val message = "Some error occurred while sending the message: ${exception.message ?: ""}"
            consoleLogWithTag(message, executionMode)
            throw ContractException(withTag(message, executionMode))
        }
        consoleLogWithTag("Message published successfully.", executionMode)
    }
}
