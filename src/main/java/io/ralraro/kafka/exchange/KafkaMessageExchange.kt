/*
 * Runs one Kafka message exchange for a contract test. A call to send subscribes a consumer to the
 * receive topic, if there is one, before publishing the generated message, so a quick reply is not
 * missed. Consumed messages go into an unbounded channel, and receive later takes one from it
 * under a timeout. Each topic's bootstrap server is resolved from the servers the spec associates
 * with that topic. Failures while subscribing or publishing come back as Failure results, while a
 * receive timeout throws ContractException, so send must run before receive.
 */
package io.ralraro.kafka.exchange

import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.internal.exchange.ExchangeResult
import io.ralraro.async.core.internal.exchange.MessageExchange
import io.ralraro.async.core.internal.exchange.operation.Operation
import io.ralraro.async.core.internal.exchange.operation.OperationExchange
import io.ralraro.async.core.internal.message.Message
import io.ralraro.async.core.internal.spec.SpecFactory
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.kafka.config.ClientConfig
import io.ralraro.kafka.config.KafkaMessageClient
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer

internal class KafkaMessageExchange(
    override val name: String,
    override val exchange: OperationExchange,
    override val resolver: Resolver,
    override val verbose: Boolean,
    override val config: RalraroConfig,
    override val specFactory: SpecFactory,
    private val client: KafkaMessageClient,
    private val servers: Set<String>,
    private val serverFilter: Set<String>,
) : MessageExchange() {
    /**
     * Unlimited capacity means the consumer callback's trySend never fails for lack of room.
     * Messages wait here until receive takes one per call.
     */
    private val messageChannel: Channel<Message> = Channel(Channel.UNLIMITED)

    override fun send(operationExchange: OperationExchange): ExchangeResult {
        val sendOperation = operationExchange.sendOperation()
        val receiveOperation = operationExchange.receiveOperation()
        // Subscribing before publishing means the consumer is already listening when the reply
        // arrives.
        if (receiveOperation != null) {
            try {
                subscribe(receiveOperation.topic())
            } catch (e: Exception) {
                // A subscription failure returns before any message is generated, so this result
                // carries no sent message.
                return ExchangeResult(
                    result = Result.Failure(e.message ?: "Some error occurred while subscribing to the topic '${receiveOperation.topic()}'"),
                    operationExchange = operationExchange
                )
            }
        }

        // The payload is generated from the send operation's definition through the resolver.
        val sentMessage = sendOperation.generateMessage(resolver)
        if (verbose) {
            consoleLogWithTag("Sending a message on topic '${sendOperation.topic()}':\n${sentMessage.render()}", logTag())
        }

        try {
            client.publish(
                sendOperation.topic(),
                sentMessage,
                KafkaProducer(ClientConfig(resolveServer(sendOperation.topic()), logTag()).producerProperties)
            )
        } catch (e: Exception) {
            // A failed publish still reports the generated message, so the outcome shows what was
            // attempted.
            return ExchangeResult(
                sentMessage,
                result = Result.Failure(e.message ?: "Some error occurred while sending the message"),
                operationExchange = operationExchange
            )
        }

        return ExchangeResult(sentMessage, result = Result.Success(), operationExchange = operationExchange)
    }

    override fun receive(operation: Operation): Message {
        if (verbose) {
            consoleLogWithTag("Waiting for a message on topic '${operation.topic()}'...", logTag())
        }
        // Waits up to ten seconds for a consumed message; the subscribers are stopped in every case.
        val result = runBlocking {
            try {
                withTimeout(10000L) {
                    // With a single clause, the select simply takes the first message buffered by
                    // the consumer callback.
                    select<Message> {
                        messageChannel.onReceive { it }
                    }
                }
            } catch (e: TimeoutCancellationException) {
                // The coroutine timeout becomes a ContractException that names the topic.
                throw ContractException("Timeout waiting for a message on topic '${operation.topic()}'")
            } finally {
                // runCatching keeps an error while stopping subscribers from replacing the
                // received message or the timeout exception.
                runCatching { client.stopSubscribers() }
            }
        }

        if (verbose) {
            consoleLogWithTag("Received a message on topic '${operation.topic()}':\n${result.render()}", logTag())
        }
        return result
    }

    /**
     * Each subscription builds its own consumer for the topic's resolved server. Every consumed
     * record is offered to the channel, and the trySend outcome is ignored.
     */
    private fun subscribe(topic: String) {
        client.subscribe(
            KafkaConsumer(ClientConfig(resolveServer(topic), logTag()).consumerProperties),
            listOf(topic)
        ) { messageChannel.trySend(it) }
    }

    // Falls back to the first configured server when the topic has no associated servers.
    private fun resolveServer(topic: String): String {
        val associatedServers = specFactory.serversFor(topic, servers, serverFilter)
        if (associatedServers.isEmpty()) return servers.first()

        // This picks the first associated server whose URL is also configured. For example,
        // associated [a, b] with configured {b} gives b. If none match, the exception lists every
        // associated URL.
        return associatedServers.firstOrNull { servers.contains(it.url()) }?.url()
            ?: throw ContractException(
                "The following servers associated to '$topic' are not available: ${associatedServers.joinToString(", ") { it.url() }}"
            )
    }
}
