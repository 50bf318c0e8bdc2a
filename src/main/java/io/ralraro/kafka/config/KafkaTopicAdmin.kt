/*
 * Creates Kafka topics and checks whether a broker answers, using one AdminClient built from the
 * given bootstrap servers. createTopics first lists the topics already on the broker. It then asks
 * the broker to create only the missing names and waits up to five seconds. isServerReachable uses
 * the same listing call as its connectivity check. The client stays open until close is called.
 */
package io.ralraro.kafka.config

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.AdminClientConfig
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.common.errors.TopicExistsException
import java.util.concurrent.TimeUnit

class KafkaTopicAdmin(bootstrapServers: String, private val executionMode: ExecutionMode) : AutoCloseable {
    private val client: AdminClient = AdminClient.create(
        mapOf(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG to bootstrapServers)
    )

    /**
     * Partitions and replication factor apply to every topic created in one call. With the
     * defaults, each new topic gets one partition and one replica.
     */
    fun createTopics(topics: List<String>, partitions: Int = 1, replicationFactor: Short = 1) {
        try {
            val existingTopics = fetchExistingTopics()
            // The log names every topic already on the broker, not only the requested names that
            // overlap.
            if (existingTopics.isNotEmpty()) consoleLogWithTag("These topics already exist, hence skipping the creation of the same: ${existingTopics.joinToString(", ")}", executionMode)
            // If the listing failed, existingTopics is empty, so every requested name is sent to
            // the broker.
            val topicsToCreate = topics.filter { it !in existingTopics }
            if (topicsToCreate.isEmpty()) {
                consoleLogWithTag("All topics already exist. No new topics created.", executionMode)
                return
            }

            // all() completes only when every topic in the batch is created. A five-second timeout
            // or a broker failure lands in the generic catch, where it is logged and rethrown.
            client.createTopics(topicsToCreate.map { NewTopic(it, partitions, replicationFactor) }).all().get(5, TimeUnit.SECONDS)
            consoleLogWithTag("Topics created successfully: ${topicsToCreate.joinToString(", ")}", executionMode)
        } catch (e: TopicExistsException) {
            consoleLogWithTag("Some topics already exist: ${e.message}", executionMode)
        } catch (e: Exception) {
            if (e is TopicExistsException || e.cause is TopicExistsException) return
            consoleLogWithTag("Error creating topics: ${e.message}", executionMode)
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Waits at most two seconds and swallows any failure, returning an empty set so that creation
     * still goes ahead.
     */
    private fun fetchExistingTopics(): Set<String> {
        return try {
            client.listTopics().names().get(2, TimeUnit.SECONDS)
        } catch (e: Throwable) {
            consoleLogWithTag("Some error occurred while finding existing topics: ${e.message}", executionMode)
            e.printStackTrace()
            consoleLogWithTag("Hence, assuming no topics exist..", executionMode)
            emptySet()
        }
    }

    fun isServerReachable(): Boolean {
        return try {
            // Reachability means the topic listing answered within five seconds. The returned
            // names are discarded.
            client.listTopics().names().get(5, TimeUnit.SECONDS)
            consoleLogWithTag("Kafka server is running at the specified bootstrap servers.", executionMode)
            true
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to Kafka server: ${e.message}", executionMode)
            false
        }
    }

    override fun close() = client.close()
}
