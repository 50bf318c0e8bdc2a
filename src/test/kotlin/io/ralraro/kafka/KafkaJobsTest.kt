/*
 * Tests a Kafka mock that Main.mock starts from the orders example spec. The tests drive it with a
 * real producer and consumer and with HTTP calls to its API port, and they also run Main.test
 * contract tests against it. startMock picks the ports and writes the spec copies, so it must run
 * before the other helpers, which read the port fields it sets. The running mock sits in a field
 * that stopMock stops after each test.
 */
package io.ralraro.kafka

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.engine.FreePortFinder
import io.ralraro.async.core.internal.message.Message
import io.ralraro.kafka.broker.InMemoryBroker
import io.ralraro.kafka.config.ClientConfig
import io.ralraro.kafka.config.KafkaMessageClient
import io.ralraro.kafka.junit.listener.TestSummary
import io.ralraro.kafka.mock.KafkaMock
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.Properties
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class KafkaJobsTest {
    @TempDir
    lateinit var dir: File
    /**
     * Nullable so a test that stops the mock itself can clear it, and the after-each stop then
     * does nothing.
     */
    private var mock: KafkaMock? = null
    private var port = 0
    private var apiPort = 0

    @AfterEach
    fun stopMock() {
        mock?.stop()
    }

    // The mock, as Main starts it, on free ports, serving a copy of the example spec.
    private fun startMock(change: (String) -> String = { it }): File {
        // Assigned before specCopy runs, because specCopy writes this port into the spec text.
        port = FreePortFinder().findFreePort()
        apiPort = FreePortFinder().findFreePort()
        val external = FreePortFinder().findFreePort()
        // These are JVM-wide system properties, so they outlive the test, and each startMock
        // overwrites them.
        System.setProperty("AVAILABLE_SERVERS", "localhost:$port")
        System.setProperty("AVAILABLE_PROTOCOLS", "kafka")
        System.setProperty("API_SERVER_PORT", "$apiPort")
        val mockSpec = specCopy("mock", change)
        val properties = Properties().apply {
            setProperty("listeners", "INTERNAL://127.0.0.1:$port,EXTERNAL://127.0.0.1:$external")
            setProperty("advertised.listeners", "INTERNAL://localhost:$port,EXTERNAL://localhost:$external")
        }
        mock = Main.mock(listOf(mockSpec), InMemoryBroker(port = port, logDir = File(dir, "logs").path), properties)
        // The tester copy never gets the change, so contract tests compare the unaltered spec with
        // a mock built from an altered one.
        return specCopy("tester") { it }
    }

    private fun specCopy(name: String, change: (String) -> String) = File(dir, name).apply {
        mkdirs()
        // Rewriting localhost:9092 to the chosen port makes both spec copies point at the INTERNAL
        // listener.
        File(this, "asyncapi.yaml").writeText(change(File("examples/orders/asyncapi.yaml").readText().replace("localhost:9092", "localhost:$port")))
    }

    private fun publish(payload: Map<String, Any>) = KafkaMessageClient(ExecutionMode.TEST)
        .publish("place-order", Message(emptyMap(), payload, "place-order"), KafkaProducer(ClientConfig("localhost:$port", ExecutionMode.TEST).producerProperties))

    /**
     * Subscribe before publishing so the reply is not missed; the queue fills as messages arrive,
     * and tests read it with a timed poll.
     */
    private fun replies() = LinkedBlockingQueue<Message>().also { queue ->
        KafkaMessageClient(ExecutionMode.TEST).subscribe(KafkaConsumer(ClientConfig("localhost:$port", ExecutionMode.TEST).consumerProperties), listOf("order-accepted")) { queue.add(it) }
    }

    private fun http(path: String, body: String? = null): Pair<Int, String> {
        val connection = URI("http://localhost:$apiPort$path").toURL().openConnection() as HttpURLConnection
        // Writing a body makes the call a POST; without a body the request stays a GET.
        if (body != null) connection.apply { requestMethod = "POST"; doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        // HttpURLConnection throws when the input stream is read for status 400 or above, so the
        // error stream carries those bodies.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to stream.bufferedReader().readText()
    }

    @Test
    fun `the mock answers a valid request, verifies expectations and reports on stop`() {
        startMock()
        val replies = replies()
        publish(mapOf("orderId" to "1", "quantity" to 2, "status" to "PLACED"))
        // The expected reply holds orderId "string", not the request's "1", so the reply does not
        // echo the request.
        assertEquals(mapOf("orderId" to "string", "status" to "ACCEPTED"), replies.poll(10, TimeUnit.SECONDS)?.payload)
        http("/expectations", """[{"topic":"place-order","count":1}]""")
        assertEquals(200 to """{"success":true,"errors":[]}""", http("/verification"))
        assertTrue(mock!!.stop().success)
        mock = null
        // Whitespace is stripped so the substring checks match whatever the formatting;
        // cancel-order must appear with count 0 though nothing was sent to it.
        val report = File("build/reports/ralraro/kafka-report.json").readText().replace(Regex("\\s"), "")
        assertTrue(report.contains("\"topic\":\"place-order\",\"operation\":\"place-order\",\"kind\":\"request\",\"count\":1"), report)
        assertTrue(report.contains("\"topic\":\"cancel-order\",\"operation\":\"cancel-order\",\"kind\":\"request\",\"count\":0"), report)
    }

    @Test
    fun `an invalid request gets no reply but is counted, and expectations report mismatches`() {
        startMock()
        val replies = replies()
        publish(mapOf("orderId" to "1", "quantity" to 2, "status" to "LOST"))
        // A status of LOST must draw no reply within four seconds.
        assertNull(replies.poll(4, TimeUnit.SECONDS))
        // A single object rather than an array is rejected with 400.
        assertEquals(400, http("/expectations", """{"topic":"place-order"}""").first)
        http("/expectations", """[{"topic":"place-order","count":2}]""")
        val (status, verification) = http("/verification")
        assertEquals(200, status)
        // The invalid message still counts as one, so an expectation of 2 fails.
        assertTrue(verification.startsWith("""{"success":false,"errors":["Expected 2 on topic place-order but received 1."""), verification)
    }

    @Test
    fun `the contract tests pass against the mock, the one-way one partially`() {
        assertEquals(TestSummary(2, 1, 0, 0), Main.test(startMock(), false))
    }

    @Test
    fun `a reply that breaks the reply schema fails its test`() {
        assertEquals(TestSummary(1, 1, 0, 1), Main.test(startMock { it.replace("enum: [ACCEPTED]", "enum: [REJECTED]") }, false))
    }

    @Test
    fun `no reply within the timeout aborts the test`() {
        // The regex removes the "    reply:" line and every following line indented six spaces,
        // leaving the mock nothing to answer with.
        assertEquals(TestSummary(1, 1, 1, 0), Main.test(startMock { it.replace(Regex("    reply:\n(      .*\n)+"), "") }, false))
    }
}
