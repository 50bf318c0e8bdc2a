/*
 * Describes a loaded suite: its contract tests, source directory and run mode.
 */
package io.ralraro.async.core.engine.suite

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.engine.test.ContractTest
import java.io.File

interface TestSuite {
    val tests: List<ContractTest>
    val directory: File
    val mode: ExecutionMode
}
