/*
 * An exchange's send side and its optional reply side to receive.
 */
package io.ralraro.async.core.internal.exchange.operation

interface OperationExchange {
    fun sendOperation(): Operation
    fun receiveOperation(): Operation?
}
