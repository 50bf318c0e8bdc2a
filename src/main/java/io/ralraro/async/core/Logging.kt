/*
 * Console logging, each line tagged with the execution mode that wrote it.
 */
package io.ralraro.async.core

import io.ralraro.core.utilities.Utilities

fun withTag(message: String, mode: ExecutionMode) = "[ralraro-${mode.name.lowercase()}] $message"

fun consoleLogWithTag(message: String, mode: ExecutionMode) = println(withTag(message, mode))

// Prints only when DEBUG is true, as environment variable or system property.
fun debugLogWithTag(message: String, mode: ExecutionMode) {
    if (Utilities.readEnvVarOrProperty("DEBUG", "DEBUG") == "true") consoleLogWithTag(message, mode)
}
