/*
 * An AsyncAPI operation: the request side and, for request/reply, the reply side.
 */
package io.ralraro.async.core.internal.operation.model

data class OperationPair(val definition: Definition, val request: Operation, val reply: Operation?) {
    // id is the operation's key under operations:
    data class Definition(val id: String)

    companion object {
        fun allTopics(operations: List<OperationPair>) = requestTopics(operations) + replyTopics(operations)

        fun requestTopics(operations: List<OperationPair>) = operations.map { it.request.topic }.toSet()

        fun replyTopics(operations: List<OperationPair>) = operations.mapNotNull { it.reply?.topic }.toSet()
    }
}
