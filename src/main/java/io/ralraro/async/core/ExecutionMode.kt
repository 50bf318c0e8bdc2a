/*
 * Two run modes; a mode's lowercased name tags each console log line.
 */
package io.ralraro.async.core

enum class ExecutionMode { MOCK, TEST }
