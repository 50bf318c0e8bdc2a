package io.ralraro.async.core.engine.test.scenario

import io.ralraro.async.core.internal.exchange.operation.OperationExchange
import io.ralraro.async.core.internal.operation.model.OperationPair

// The exchange of one operation; name is the operation's id.
class MessageScenario(val name: String, private val operation: OperationPair) : OperationExchange {
    override fun sendOperation() = operation.request

    override fun receiveOperation() = operation.reply
}
