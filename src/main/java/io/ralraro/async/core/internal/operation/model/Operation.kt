/*
 * One side of an AsyncAPI operation: the topic and the messages that may travel on it, each by
 * its name and its resolved definition (payload, headers, examples).
 */
package io.ralraro.async.core.internal.operation.model

import io.ralraro.async.core.internal.message.Message
import io.ralraro.core.Resolver

class Operation(val topic: String, private val messages: List<Pair<String, Map<*, *>>>) {
    fun topic() = topic

    /**
     * Uses the first message: its first example when it has one, else values built from its
     * payload and headers schemas.
     */
    fun generateMessage(resolver: Resolver): Message {
        val definition = messages.firstOrNull()?.second.orEmpty()
        val example = (definition["examples"] as? List<*>)?.firstOrNull() as? Map<*, *>
        val payload = example?.get("payload") ?: resolver.generate(definition["payload"])
        val headers = (example?.get("headers") ?: resolver.generate(definition["headers"])) as? Map<*, *>
        return Message(headers.orEmpty().entries.filter { it.value != null }.associate { it.key.toString() to it.value!! }, payload ?: "", topic)
    }

    /**
     * Empty when the message satisfies the payload and headers schemas of one of the messages;
     * else the reasons against each of them.
     */
    fun errors(message: Message, resolver: Resolver): List<String> {
        val errors = messages.map { (name, definition) ->
            resolver.errors(message.payload, definition["payload"], "$name.payload") +
                resolver.errors(message.headers, definition["headers"], "$name.headers")
        }
        return if (errors.isEmpty() || errors.any { it.isEmpty() }) emptyList() else errors.flatten()
    }
}
