/*
 * Callbacks for a test run: each finished test's result, free-text messages, and a closing
 * summary.
 */
package io.ralraro.kafka.junit.listener

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestIdentifier

interface Listener {
    fun onSummary(testSummary: TestSummary)
    fun onTestFinished(testIdentifier: TestIdentifier?, executionResult: TestExecutionResult?)
    fun onMessage(message: String)
}
