/*
 * A message as it travels on a topic: headers, payload and the topic, plus metadata that only this
 * tool reads (the report uses it).
 */
package io.ralraro.async.core.internal.message

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.internal.exception.ValidationException
import io.ralraro.async.core.internal.operation.model.OperationPair
import io.ralraro.core.Resolver

typealias AsyncMessage = Message

data class Message(
    val headers: Map<String, Any>,
    val payload: Any,
    val topic: String,
    val metadata: Map<String, Any> = emptyMap()
) {
    fun headers() = headers

    fun payloadAsString(): String = payload as? String ?: ObjectMapper().writeValueAsString(payload)

    fun toLogString() = "headers: ${ObjectMapper().writeValueAsString(headers)}, payload: ${payloadAsString()}"

    fun render() = "headers: ${ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(headers)}${newLine}payload: " +
        (payload as? String ?: ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(payload))

    /**
     * The first pair whose request is on this topic and whose request schema this message
     * satisfies. Otherwise throws ValidationException with every reason found.
     */
    fun matchOperation(operations: List<OperationPair>, resolver: Resolver): OperationPair {
        val candidates = operations.filter { it.request.topic == topic }
        if (candidates.isEmpty()) throw ValidationException(listOf("topic '$topic': no operation receives messages on this topic"))
        val reasons = candidates.map { it to it.request.errors(this, resolver) }
        return reasons.firstOrNull { it.second.isEmpty() }?.first
            ?: throw ValidationException(reasons.flatMap { (pair, errors) -> errors.map { "${pair.definition.id}: $it" } })
    }
}
