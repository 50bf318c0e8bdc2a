/*
 * Outcome of sending one exchange: the message sent, if any, its Result and the exchange.
 */
package io.ralraro.async.core.internal.exchange

import io.ralraro.async.core.internal.exchange.operation.OperationExchange
import io.ralraro.async.core.internal.message.Message
import io.ralraro.core.Result

data class ExchangeResult(val sentMessage: Message? = null, val result: Result, val operationExchange: OperationExchange)
