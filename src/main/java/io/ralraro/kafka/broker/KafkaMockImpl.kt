/*
 * Runs a Kafka mock driven by loaded AsyncAPI specifications. On start it creates the topics, then
 * for each specification runs two consumers: one validates incoming request messages and publishes
 * a generated reply, and the other records every message on the specification's topics. Request
 * and reply lists start with one placeholder per topic, and real messages replace those
 * placeholders as they arrive; both lists feed the report written on stop. The recorded messages
 * are counted per topic and compared with the expectations to build the verification result. start
 * registers a JVM shutdown hook that calls stop, so stop also runs when the process exits.
 */
package io.ralraro.kafka.broker

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.debugLogWithTag
import io.ralraro.async.core.internal.exception.ValidationException
import io.ralraro.async.core.internal.message.Message
import io.ralraro.async.core.internal.operation.model.Operation
import io.ralraro.async.core.internal.operation.model.OperationPair
import io.ralraro.async.core.internal.report.generator.ReportGenerator
import io.ralraro.async.core.internal.spec.AsyncApiSpecification
import io.ralraro.async.core.internal.spec.LoadedSpecification
import io.ralraro.async.core.constants.newLine
import io.ralraro.core.Resolver
import io.ralraro.core.RalraroConfig
import io.ralraro.kafka.config.ClientConfig
import io.ralraro.kafka.config.KafkaMessageClient
import io.ralraro.kafka.config.KafkaTopicAdmin
import io.ralraro.kafka.mock.KafkaMock
import io.ralraro.kafka.mock.model.Expectation
import io.ralraro.kafka.mock.model.ExpectationVerificationResult
import io.ralraro.kafka.mock.server.APIServer
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import java.util.concurrent.atomic.AtomicBoolean

class KafkaMockImpl(
    private val messageClient: KafkaMessageClient,
    private val subscriptions: List<LoadedSpecification>,
    private val executionMode: ExecutionMode,
    private val ralraroConfig: RalraroConfig
) : KafkaMock {
    /**
     * Used by resolveBootstrapServers both to filter the servers a specification names and as the
     * fallback when none of them match.
     */
    private val availableServers = KafkaMessageClient.availableServers(executionMode)
    private val availableProtocols = KafkaMessageClient.availableProtocols(executionMode)
    /**
     * Topic and count pairs, added by setExpectations and compared by verifyExpectations against
     * receivedMessages.
     */
    private val expectations = mutableListOf<Expectation>()
    /**
     * Filled by the collector consumers with every message seen on a specification's topics,
     * whether or not it validates.
     */
    private val receivedMessages = mutableListOf<Message>()
    /**
     * Starts with one placeholder per reply topic from addTopicPlaceholders; upsertMessage swaps a
     * placeholder for each reply this mock publishes. Passed to the report.
     */
    private val responseMessages = mutableListOf<Message>()
    /**
     * Same as responseMessages, but for request topics and the incoming messages that pass
     * validation.
     */
    private val requestMessages = mutableListOf<Message>()
    /**
     * A no-op until withShutdownHook replaces it; stop calls it after the subscribers and API
     * server are stopped.
     */
    private var shutdownHook: () -> Unit = {}
    private val stopped = AtomicBoolean(false)
    private val apiServer = APIServer(this, APIServer.apiServerPort())

    override fun start() {
        // Registered first, so stop also runs on JVM exit even if a later step of start throws.
        registerShutdownHook()
        // Topics are created before any consumer subscribes. If a server cannot be reached, the
        // exception leaves start before any subscriber exists.
        createAllTopics()
        subscriptions.forEach { startSubscriber(it); startCollector(it) }
        this.apiServer.start()
        Thread.sleep(3000)
        consoleLogWithTag("KafkaMock has started..", executionMode)
    }

    override fun setExpectations(expectations: List<Expectation>) {
        synchronized(this.expectations) {
            this.expectations.addAll(expectations)
        }
    }

    override fun expectationVerificationResult(): ExpectationVerificationResult {
        val receivedMessagesByTopic = synchronized(receivedMessages) { receivedMessages.groupBy({ it.topic }, { it }) }
        val expectationVerificationFailures = verifyExpectations(receivedMessagesByTopic)
        return if (expectationVerificationFailures.isEmpty()) ExpectationVerificationResult(true)
        else ExpectationVerificationResult(false, expectationVerificationFailures)
    }

    override fun stop(): ExpectationVerificationResult {
        // The JVM exit hook calls stop too, so only the first call stops and reports.
        if (!stopped.compareAndSet(false, true)) return expectationVerificationResult()
        // Any failure here is swallowed so the report and result are still produced. A throw from
        // stopSubscribers skips the API server stop and the user hook.
        runCatching {
            consoleLogWithTag("Shutting down the subscribers..", executionMode)
            messageClient.stopSubscribers()
            this.apiServer.stop()
            shutdownHook()
        }
        // The report is written from requestMessages and responseMessages before the expectations
        // are checked.
        generateReport()
        return expectationVerificationResult()
    }

    override fun withShutdownHook(onShutdown: () -> Unit): KafkaMock {
        this.shutdownHook = onShutdown
        return this
    }

    private fun registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
    }

    /**
     * Uses one admin client per specification, with the servers resolved from all of that
     * specification's topics.
     */
    private fun createAllTopics() = subscriptions.forEach { subscription ->
        val topics = OperationPair.allTopics(subscription.operations)
        createTopics(resolveBootstrapServers(topics, subscription.specification), topics)
    }

    private fun createTopics(bootstrapServers: String, topics: Set<String>) = try {
        debugLogWithTag("[DEBUG] Creating KafkaAdminClient with bootstrapServers: $bootstrapServers", executionMode)
        KafkaTopicAdmin(bootstrapServers, executionMode).use { kafkaTopicAdmin ->
            consoleLogWithTag("Checking if the kafka server is running..", executionMode)

            val isAvailable = kafkaTopicAdmin.isServerReachable()
            // This is turned into an exception so that the catch below logs the server hint and
            // rethrows, which fails start.
            if (!isAvailable) throw Exception("Kafka server(s) is not running on the specified bootstrapServers: $bootstrapServers")
            consoleLogWithTag("Creating topics that do not exist..", executionMode)
            kafkaTopicAdmin.createTopics(topics.toList())
        }
    } catch (e: Throwable) {
        consoleLogWithTag("Some error occurred while new topic creation:${newLine}${e.message}", executionMode)
        consoleLogWithTag(
            "Ensure that kafka broker is running on the specified broker server urls: $bootstrapServers",
            executionMode
        )
        throw e
    }

    /**
     * Seeds the placeholders, then subscribes a consumer to the request topics only. Each received
     * message is validated, and only a valid one gets a reply.
     */
    private fun startSubscriber(loadedSpecification: LoadedSpecification) {
        val resolver = loadedSpecification.resolver
        val specification = loadedSpecification.resolvedSpecification
        val allOperations = loadedSpecification.operations
        addTopicPlaceholders(
            OperationPair.requestTopics(allOperations),
            OperationPair.replyTopics(allOperations),
            specification
        )

        val topics = OperationPair.requestTopics(allOperations)
        val bootstrapServers = resolveBootstrapServers(topics, specification)
        val consumerProps = ClientConfig(bootstrapServers, executionMode).consumerProperties
        debugLogWithTag(
            "[DEBUG] Starting subscriber in kafkaMock with following consumerProps: $consumerProps",
            executionMode
        )
        debugLogWithTag(
            "[DEBUG] The topics being subscribed to: ${topics.joinToString(", ")}",
            executionMode
        )
        // Keys are read as strings and values as raw bytes.
        val consumer = KafkaConsumer<String, ByteArray>(consumerProps)
        messageClient.subscribe(
            consumer = consumer, topics = topics.toList(),
            onMessage = { message ->
                consoleLogWithTag("Received message on '${message.topic}': ${message.toLogString()}", executionMode)
                when {
                    // An invalid message is only logged: it gets no reply and is not added to
                    // requestMessages. The collector still counts it.
                    !validateAgainstSpec(message, allOperations, resolver) -> consoleLogWithTag(
                        "Received message does not match the schema defined in the specification.",
                        executionMode
                    )

                    else -> {
                        consoleLogWithTag(
                            "Received message is as per the schema defined in the specification",
                            executionMode
                        )
                        replyToMessage(message, allOperations, resolver, specification)
                    }
                }
            }
        )
    }

    /**
     * Runs a second, independent consumer on every topic that OperationPair.allTopics returns. Its
     * only job is to append each message to receivedMessages under that list's lock.
     */
    private fun startCollector(loadedSpecification: LoadedSpecification) {
        val topics = OperationPair.allTopics(loadedSpecification.operations)
        val bootstrapServers = resolveBootstrapServers(topics, loadedSpecification.specification)
        val consumerProps = ClientConfig(bootstrapServers, executionMode).consumerProperties
        val consumer = KafkaConsumer<String, ByteArray>(consumerProps)
        messageClient.subscribe(
            consumer = consumer, topics = topics.toList(),
            onMessage = { synchronized(receivedMessages) { receivedMessages.add(it) } }
        )
    }

    private fun addTopicPlaceholders(
        requestTopics: Set<String>,
        responseTopics: Set<String>,
        specification: AsyncApiSpecification
    ) {
        addEmptyMessages(requestMessages, requestTopics, specification)
        addEmptyMessages(responseMessages, responseTopics, specification)
    }

    // Falls back to all available servers when the specification names none of them for these topics
    private fun resolveBootstrapServers(topics: Set<String>, specification: AsyncApiSpecification) =
        topics
            .flatMap { specification.serversFor(it, availableServers, availableProtocols) }
            .filter { availableServers.contains(it.url) }
            .joinToString(",", transform = { it.url })
            .let { if (it.isEmpty()) availableServers.joinToString(",") else it }

    /**
     * Returns true only if matchOperation returns without throwing. A ValidationException logs
     * itself; any other Throwable is logged with a stack trace. Both cases fall through to false.
     */
    private fun validateAgainstSpec(message: Message, operations: List<OperationPair>, resolver: Resolver): Boolean {
        runCatching {
            // Keeps the first pair for each definition id, so two pairs that share an id are tried
            // once.
            val uniqueOperations = operations.distinctBy { it.definition.id }
            return runCatching { message.matchOperation(uniqueOperations, resolver); true }.getOrThrow()
        }.onFailure { e ->
            when (e) {
                is ValidationException -> e.log(executionMode)
                else -> {
                    consoleLogWithTag("Some error occurred while validating the received message: ${e.message}", executionMode)
                    e.printStackTrace()
                }
            }
        }
        // Reached only when matchOperation threw, since a successful match returns true from
        // inside the block.
        return false
    }

    private fun replyToMessage(
        message: Message,
        operations: List<OperationPair>,
        resolver: Resolver,
        specification: AsyncApiSpecification
    ) {
        // Matches again, this time against the full list without deduplication, to get both the
        // request and reply operations.
        val matchingOperationResult = message.matchOperation(operations, resolver)
        val requestOperation = matchingOperationResult.request
        val replyOperation = matchingOperationResult.reply
        // The request is recorded before the reply check, so one-way operations still appear in
        // the report.
        upsertMessage(requestMessages, message, specification, requestOperation)

        // A missing reply operation means nothing is published.
        if (replyOperation == null) return
        // Servers are resolved for the reply topic alone, which may differ from those of the
        // request topic.
        val bootstrapServers = resolveBootstrapServers(setOf(replyOperation.topic), specification)
        val producerProps = ClientConfig(bootstrapServers, executionMode).producerProperties

        val reply = replyOperation.generateMessage(resolver)
        consoleLogWithTag("Publishing reply message on '${replyOperation.topic}': ${reply.toLogString()}", executionMode)
        // A new producer is built for every reply.
        messageClient.publish(
            topic = replyOperation.topic,
            message = reply,
            producer = KafkaProducer<String, ByteArray>(producerProps)
        )
        upsertMessage(responseMessages, reply, specification, replyOperation)
    }

    /**
     * Each expectation must match its topic's received count exactly. For example, expecting 2 on
     * orders while receiving 3 yields "Expected 2 on topic orders but received 3.". A matching
     * expectation yields an empty string, which the filter drops, so an empty list means every
     * expectation passed.
     */
    private fun verifyExpectations(receivedMessagesByTopic: Map<String, List<Message>>) = expectations.map { expectation ->
        val expectedTopic = expectation.topic
        val expectedCount = expectation.count
        val receivedCountOnTopic = receivedMessagesByTopic.getOrDefault(expectedTopic, emptyList()).size
        when (expectedCount) {
            receivedCountOnTopic -> ""
            else -> "Expected $expectedCount on topic $expectedTopic but received $receivedCountOnTopic.${newLine}"
        }
    }.filter { it.isNotBlank() }

    // Replaces the empty placeholder for the message's topic, if still present
    private fun upsertMessage(
        messages: MutableList<Message>,
        message: Message,
        specification: AsyncApiSpecification,
        operation: Operation
    ) {
        synchronized(messages) {
            // Only placeholders for this topic are removed. For example, the first message on
            // orders replaces the orders placeholder; the second finds none and is appended,
            // leaving two entries.
            messages.removeIf { it.topic == message.topic && it.isEmptyMessage() }
            // The specification and then the operation are added to the metadata; a key already
            // present is overwritten by the new value.
            val messageWithSpecification = withSpecification(message, specification)
            val messageWithOperation = withOperation(messageWithSpecification, operation)
            messages.add(messageWithOperation)
        }
    }

    private fun withSpecification(message: Message, specification: AsyncApiSpecification): Message =
        message.copy(metadata = message.metadata + mapOf("specification" to specification))

    private fun withOperation(message: Message, operation: Operation): Message =
        message.copy(metadata = message.metadata + mapOf("operation" to operation))

    /**
     * Adds one placeholder per topic, marked by the emptyMessage metadata key and carrying the
     * specification, so topics with no traffic still reach the report.
     */
    private fun addEmptyMessages(
        messages: MutableList<Message>,
        topics: Set<String>,
        specification: AsyncApiSpecification
    ) {
        synchronized(messages) {
            topics.forEach {
                messages.add(
                    Message(
                        emptyMap(),
                        "",
                        it,
                        mapOf(
                            "emptyMessage" to true,
                            "specification" to specification
                        )
                    )
                )
            }
        }
    }

    private fun generateReport() {
        // Response messages are passed before request messages, tagged with the protocol name
        // kafka.
        ReportGenerator(
            ralraroConfig,
            responseMessages,
            requestMessages,
            "kafka"
        ).generate()
    }

    /**
     * Checks only that the key is present, not its value.
     */
    private fun Message.isEmptyMessage() = metadata.containsKey("emptyMessage")
}
