/*
 * Holds the counts from a test run and formats them as one line.
 */
package io.ralraro.kafka.junit.listener

data class TestSummary(
    val success: Int, val partialSuccesses: Int, val aborted: Int, val failure: Int
) {
    fun getSummaryText(): String {
        // Partial successes are not added because the text treats them as part of success. For
        // example, 5, 2, 1, 1 gives "Tests run: 7, Successes: 5 (of which 2 are partial),
        // Failures: 1, Errors: 1".
        val totalTests = success + aborted + failure
        var testCount = "Tests run: $totalTests, Successes: $success"
        if (partialSuccesses > 0) testCount += " (of which $partialSuccesses are partial)"
        testCount += ", Failures: $failure, Errors: $aborted"
        return testCount
    }
}
