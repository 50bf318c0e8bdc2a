/*
 * Thrown when a message matches no operation. Each reason names the operation, the message and
 * the field that broke its schema.
 */
package io.ralraro.async.core.internal.exception

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.newLine

class ValidationException(val reasons: List<String>) : Exception(reasons.joinToString(newLine)) {
    fun log(mode: ExecutionMode) {
        consoleLogWithTag("The message matches no operation of the specification:", mode)
        reasons.forEach { consoleLogWithTag("  $it", mode) }
    }
}
