/*
 * Reports, per topic, the operation(s) on it, whether it carries requests or replies, and how many
 * real messages came; a placeholder (emptyMessage metadata) counts as none. The report is printed
 * and written as JSON to <report directory>/<protocol>-report.json.
 */
package io.ralraro.async.core.internal.report.generator

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.internal.message.Message
import io.ralraro.async.core.internal.spec.AsyncApiSpecification
import io.ralraro.core.RalraroConfig
import java.io.File

class ReportGenerator(
    private val config: RalraroConfig,
    private val responses: List<Message>,
    private val requests: List<Message>,
    private val protocol: String
) {
    fun generate() {
        val rows = rows(requests, "request") + rows(responses, "reply")
        consoleLogWithTag("Report ($protocol):", ExecutionMode.MOCK)
        rows.forEach { consoleLogWithTag("  ${it["kind"]} topic '${it["topic"]}' of operation '${it["operation"]}': ${it["count"]} message(s)", ExecutionMode.MOCK) }
        val file = File(config.reportDirectory, "$protocol-report.json")
        file.parentFile.mkdirs()
        ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, rows)
        consoleLogWithTag("The report is written to '${file.path}'", ExecutionMode.MOCK)
    }

    private fun rows(messages: List<Message>, kind: String) = synchronized(messages) { messages.toList() }.groupBy { it.topic }.map { (topic, onTopic) ->
        val operations = (onTopic.first().metadata["specification"] as? AsyncApiSpecification)?.operations.orEmpty()
            .filter { (if (kind == "request") it.request else it.reply)?.topic == topic }
        mapOf(
            "topic" to topic,
            "operation" to operations.joinToString(", ") { it.definition.id },
            "kind" to kind,
            "count" to onTopic.count { !it.metadata.containsKey("emptyMessage") }
        )
    }
}
