/*
 * Settings handed to the exchanges and to the report. The report is written under reportDirectory.
 */
package io.ralraro.core

data class RalraroConfig(val reportDirectory: String = "build/reports/ralraro")
