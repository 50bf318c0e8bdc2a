/*
 * Holds the platform line separator used to join multi-line messages.
 */
package io.ralraro.async.core.constants

val newLine: String = System.lineSeparator()
