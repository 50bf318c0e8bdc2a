/*
 * The mock's HTTP API: POST /expectations takes [{"topic":"...","count":N}], and GET
 * /verification answers the expectation verification result as JSON.
 */
package io.ralraro.kafka.mock.server

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.core.utilities.Utilities
import io.ralraro.kafka.mock.KafkaMock
import io.ralraro.kafka.mock.model.Expectation
import java.net.InetSocketAddress

/**
 * Wraps a JDK HttpServer that passes expectations to the mock; requests are served only after
 * start, and stop does nothing before it.
 */
class APIServer(private val kafkaMock: KafkaMock, private val port: Int) {
    companion object {
        /**
         * Reads API_SERVER_PORT as an environment variable or system property and defaults to
         * 9000; a non-numeric value throws NumberFormatException.
         */
        fun apiServerPort() = Utilities.readEnvVarOrProperty("API_SERVER_PORT", "API_SERVER_PORT")?.toInt() ?: 9000
    }

    private val mapper = jacksonObjectMapper()
    private var server: HttpServer? = null

    fun start() {
        // A backlog of 0 leaves the connection queue length to the system default.
        server = HttpServer.create(InetSocketAddress(port), 0).apply {
            createContext("/expectations") { exchange ->
                val expectations = runCatching { mapper.readValue<List<Expectation>>(exchange.requestBody) }.getOrNull()
                // A request that isn't a POST and a body that can't be parsed both get 400.
                if (exchange.requestMethod != "POST" || expectations == null) return@createContext exchange.respond(400, mapOf("error" to "Expected a list of {\"topic\": ..., \"count\": ...}"))
                kafkaMock.setExpectations(expectations)
                exchange.respond(200, mapOf("expectations" to expectations))
            }
            // Answers every method with the mock's current verification result.
            createContext("/verification") { it.respond(200, kafkaMock.expectationVerificationResult()) }
            start()
        }
        consoleLogWithTag("The API server is listening on port $port", ExecutionMode.MOCK)
    }

    fun stop() {
        server?.stop(0)
    }

    /**
     * Sends headers with the exact byte length, then closing the response body ends the exchange.
     */
    private fun HttpExchange.respond(status: Int, body: Any) {
        val bytes = mapper.writeValueAsBytes(body)
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
