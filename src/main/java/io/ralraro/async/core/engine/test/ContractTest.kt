/*
 * A named contract test; run reports its outcome as a Result.
 */
package io.ralraro.async.core.engine.test

import io.ralraro.core.Result

interface ContractTest {
    val name: String
    fun run(): Result
}
