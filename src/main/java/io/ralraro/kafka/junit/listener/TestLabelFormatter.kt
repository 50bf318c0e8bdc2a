package io.ralraro.kafka.junit.listener

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestIdentifier

object TestLabelFormatter {
    // The test's name and status, with the reason when it failed or aborted.
    fun format(testIdentifier: TestIdentifier?, result: TestExecutionResult?): String {
        val reason = result?.throwable?.orElse(null)?.message?.let { ": $it" } ?: ""
        return "${testIdentifier?.displayName} ${result?.status ?: "UNKNOWN"}$reason"
    }
}
