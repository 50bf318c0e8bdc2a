/*
 * A contract test over one exchange: it sends the generated request and, when the operation has a
 * reply, receives one and checks it against the reply schema.
 */
package io.ralraro.async.core.internal.exchange

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.engine.test.ContractTest
import io.ralraro.async.core.internal.exchange.operation.Operation
import io.ralraro.async.core.internal.exchange.operation.OperationExchange
import io.ralraro.async.core.internal.message.Message
import io.ralraro.async.core.internal.spec.SpecFactory
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Resolver
import io.ralraro.core.Result

/**
 * Subclasses supply the transport through send and receive; run fixes the order: send first, then
 * receive only when the send passed and a reply side exists.
 */
abstract class MessageExchange : ContractTest {
    abstract override val name: String
    abstract val exchange: OperationExchange
    abstract val resolver: Resolver
    abstract val verbose: Boolean
    abstract val config: RalraroConfig
    abstract val specFactory: SpecFactory

    abstract fun send(operationExchange: OperationExchange): ExchangeResult
    abstract fun receive(operation: Operation): Message

    fun logTag() = ExecutionMode.TEST

    override fun run(): Result {
        val sent = send(exchange)
        val receiveOperation = exchange.receiveOperation()
        // A failed send is returned as it is, and an operation with no reply side passes on the
        // send result alone.
        if (sent.result is Result.Failure || receiveOperation == null) return sent.result
        // The received message is checked against every reply message schema; satisfying any one
        // of them gives no reasons and so a success.
        val reasons = receiveOperation.errors(receive(receiveOperation), resolver)
        return if (reasons.isEmpty()) Result.Success()
        else Result.Failure("The reply breaks the specification:$newLine${reasons.joinToString(newLine)}")
    }
}
