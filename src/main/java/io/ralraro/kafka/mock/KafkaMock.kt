/*
 * The Kafka mock's lifecycle: start, set per-topic message-count expectations, check them, and
 * stop with a final verification result.
 */
package io.ralraro.kafka.mock

import io.ralraro.kafka.mock.model.Expectation
import io.ralraro.kafka.mock.model.ExpectationVerificationResult

interface KafkaMock {
    fun start()
    fun setExpectations(expectations: List<Expectation>)
    fun expectationVerificationResult(): ExpectationVerificationResult
    fun stop(): ExpectationVerificationResult
    fun withShutdownHook(onShutdown: () -> Unit): KafkaMock
}
