/*
 * Prints test progress and the run summary to the console, colouring each line with the Jansi ANSI
 * builder. Every callback picks a colour, appends the text, then resets the colour. Plain messages
 * are printed unchanged.
 */
package io.ralraro.kafka.report

import io.ralraro.kafka.junit.listener.Listener
import io.ralraro.kafka.junit.listener.TestLabelFormatter
import io.ralraro.kafka.junit.listener.TestSummary
import org.fusesource.jansi.Ansi.ansi
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestIdentifier

internal class ConsoleTestReporter : Listener {
    override fun onSummary(summary: TestSummary) {
        // The checks run in order, so aborted tests outrank partial successes: a summary with 1
        // aborted and 2 partial successes prints bright red.
        val result = when {
            summary.aborted > 0 -> ansi().fgBrightRed()
            summary.partialSuccesses > 0 -> ansi().fgYellow()
            else -> ansi().fgGreen()
        }.a(summary.getSummaryText()).reset()

        println(result)
    }

    override fun onTestFinished(
        testIdentifier: TestIdentifier?,
        testExecutionResult: TestExecutionResult?,
    ) {
        // A null result, or any other status, gets no colour.
        val result = when (testExecutionResult?.status) {
            TestExecutionResult.Status.SUCCESSFUL -> ansi().fgGreen()
            TestExecutionResult.Status.FAILED -> ansi().fgBrightRed()
            TestExecutionResult.Status.ABORTED -> ansi().fgYellow()
            else -> ansi()
        }

        // The reset keeps this colour from spilling into later console output.
        println(result.a(TestLabelFormatter.format(testIdentifier, testExecutionResult)).reset())
    }

    override fun onMessage(message: String) {
        println(message)
    }
}
