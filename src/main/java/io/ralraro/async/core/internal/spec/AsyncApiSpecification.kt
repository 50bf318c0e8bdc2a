/*
 * One AsyncAPI 3.0 document: its operations, with their request and reply sides, and the servers
 * that carry each topic.
 */
package io.ralraro.async.core.internal.spec

import io.ralraro.async.core.engine.test.scenario.MessageScenario
import io.ralraro.async.core.internal.operation.model.Operation
import io.ralraro.async.core.internal.operation.model.OperationPair
import io.ralraro.core.Resolver

class AsyncApiSpecification(private val document: Map<String, Any?>, private val resolver: Resolver) : SpecFactory {
    val operations: List<OperationPair> = (document["operations"] as? Map<*, *>).orEmpty().map { (id, node) ->
        val operation = resolver.resolve(node) as Map<*, *>
        OperationPair(OperationPair.Definition(id.toString()), side(operation), operation["reply"]?.let(::side))
    }

    /**
     * The servers that the channel with this address names, or every server of the document when
     * it names none, whose protocol is one of the given protocols.
     */
    override fun serversFor(topic: String, servers: Set<String>, protocols: Set<String>): List<Server> {
        val channel = (document["channels"] as? Map<*, *>).orEmpty().values
            .map { resolver.resolve(it) as Map<*, *> }.firstOrNull { it["address"] == topic }
        val named = (channel?.get("servers") as? List<*>) ?: (document["servers"] as? Map<*, *>).orEmpty().values
        return named.map { resolver.resolve(it) as Map<*, *> }.filter { it["protocol"] in protocols }.map { Server(it["host"].toString()) }
    }

    fun scenarios(resolver: Resolver) = operations.map { MessageScenario(it.definition.id, it) }

    /**
     * The operation's (or reply's) own messages, else every message of its channel, each named
     * by the last part of its reference or its key.
     */
    private fun side(node: Any?): Operation {
        val side = resolver.resolve(node) as Map<*, *>
        val channel = resolver.resolve(side["channel"]) as Map<*, *>
        val messages = (side["messages"] as? List<*>)?.map { it.referenceName() to resolver.resolve(it) as Map<*, *> }
            ?: (channel["messages"] as? Map<*, *>).orEmpty().map { (name, message) -> name.toString() to resolver.resolve(message) as Map<*, *> }
        return Operation(channel["address"].toString(), messages)
    }

    private fun Any?.referenceName() = ((this as? Map<*, *>)?.get("\$ref") as? String)?.substringAfterLast("/") ?: "message"
}
