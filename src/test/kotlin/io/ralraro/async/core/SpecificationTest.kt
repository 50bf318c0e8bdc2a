/*
 * Checks the orders example end to end: which operations and topics it yields, how load errors are
 * named, how a request is matched with one reason per broken rule, that generated messages pass
 * their own schemas, and how the report counts messages. The example is read relative to the
 * working directory and parsed in TEST mode.
 */
package io.ralraro.async.core

import io.ralraro.async.core.engine.spec.Specification
import io.ralraro.async.core.internal.exception.ValidationException
import io.ralraro.async.core.internal.message.Message
import io.ralraro.async.core.internal.operation.model.OperationPair
import io.ralraro.async.core.internal.report.generator.ReportGenerator
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class SpecificationTest {
    /**
     * JUnit builds a new instance for each test method by default, so the example is parsed again
     * for every test.
     */
    private val loaded = Specification.parser(File("examples/orders"), ExecutionMode.TEST).parse()

    @Test
    fun `parses the example into its operations and topics`() {
        // The destructuring relies on the document order of operations, with place-order first.
        val (placeOrder, cancelOrder) = loaded.operations
        assertEquals(listOf("place-order", "cancel-order"), loaded.operations.map { it.definition.id })
        assertEquals("order-accepted", placeOrder.reply?.topic)
        assertNull(cancelOrder.reply)
        assertEquals(setOf("place-order", "cancel-order"), OperationPair.requestTopics(loaded.operations))
        // An empty server set still yields the hosts of kafka servers for the topic.
        assertEquals(setOf("localhost:9092"), loaded.specification.serversFor("place-order", emptySet(), setOf("kafka")).map { it.url() }.toSet())
    }

    @Test
    fun `a missing directory, no spec file and a dangling reference are named`(@TempDir dir: File) {
        val missing = assertThrows<ContractException> { Specification.parser(File(dir, "none"), ExecutionMode.TEST).parse() }
        // The message names the missing path, which ends in none.
        assertTrue(missing.message!!.contains("none"))
        // The temporary directory holds no file yet, so loading finds no AsyncAPI file.
        assertTrue(assertThrows<ContractException> { Specification.parser(dir, ExecutionMode.TEST).parse() }.message!!.contains("No AsyncAPI"))
        // Pointing the Order schema reference at Gone leaves it dangling, so checkReferences
        // throws and names it.
        File(dir, "spec.yaml").writeText(File("examples/orders/asyncapi.yaml").readText().replace("schemas/Order'", "schemas/Gone'"))
        assertTrue(assertThrows<ContractException> { Specification.parser(dir, ExecutionMode.TEST).parse() }.message!!.contains("#/components/schemas/Gone"))
    }

    @Test
    fun `a valid request matches its operation and each broken rule is a reason`() {
        val valid = mapOf("orderId" to "1", "quantity" to 2, "status" to "RUSHED")
        assertEquals("place-order", Message(emptyMap(), valid, "place-order").matchOperation(loaded.operations, loaded.resolver).definition.id)
        val reasons = assertThrows<ValidationException> {
            // Only one operation receives on place-order, so every reason comes from its request
            // side and carries its id as a prefix.
            Message(emptyMap(), mapOf("quantity" to "two", "status" to "LOST"), "place-order").matchOperation(loaded.operations, loaded.resolver)
        }.reasons
        // Three rules are broken: orderId is missing, quantity is a string rather than an integer,
        // and LOST is outside the status enum.
        assertEquals(3, reasons.size)
        listOf("payload.orderId: the required property is missing", "payload.quantity: expected type 'integer'", "payload.status: the value 'LOST' is not one of")
            .forEach { rule -> assertTrue(reasons.any { rule in it }, "$rule in $reasons") }
        // No operation receives on elsewhere, so matching fails before any schema is checked.
        assertThrows<ValidationException> { Message(emptyMap(), valid, "elsewhere").matchOperation(loaded.operations, loaded.resolver) }
    }

    @Test
    fun `a generated message satisfies its own schema`() {
        // Covers both the request side and, where there is one, the reply side of each operation.
        loaded.operations.flatMap { listOfNotNull(it.request, it.reply) }.forEach { operation ->
            assertEquals(emptyList<String>(), operation.errors(operation.generateMessage(loaded.resolver), loaded.resolver))
        }
    }

    @Test
    fun `the report counts a placeholder as 0 and a real message as 1`(@TempDir dir: File) {
        val metadata = mapOf<String, Any>("specification" to loaded.specification)
        // The placeholder on cancel-order should count 0 and the real message on place-order 1;
        // each one carries the specification so its operation can be named.
        val requests = listOf(Message(emptyMap(), "", "cancel-order", metadata + ("emptyMessage" to true)), Message(emptyMap(), "{}", "place-order", metadata))
        ReportGenerator(RalraroConfig(dir.path), emptyList(), requests, "kafka").generate()
        // Whitespace is stripped so the pretty-printed JSON can be compared as compact text.
        val report = File(dir, "kafka-report.json").readText().replace(Regex("\\s"), "")
        assertTrue(report.contains("\"topic\":\"cancel-order\",\"operation\":\"cancel-order\",\"kind\":\"request\",\"count\":0"), report)
        assertTrue(report.contains("\"topic\":\"place-order\",\"operation\":\"place-order\",\"kind\":\"request\",\"count\":1"), report)
    }
}
