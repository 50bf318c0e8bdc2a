/*
 * Parses the specification in a directory into a suite of contract tests, one per message
 * scenario. The factory takes the parser's resolver and specification and turns each scenario into
 * a KafkaMessageExchange with its own KafkaMessageClient. It then stores the resulting list with
 * the directory and mode.
 */
package io.ralraro.kafka.suite

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.engine.spec.Specification
import io.ralraro.async.core.engine.suite.TestSuite
import io.ralraro.async.core.engine.test.ContractTest
import io.ralraro.async.core.engine.test.scenario.MessageScenario
import io.ralraro.core.RalraroConfig
import io.ralraro.kafka.config.KafkaMessageClient
import io.ralraro.kafka.exchange.KafkaMessageExchange
import java.io.File

class SpecTestSuite(override val tests: List<ContractTest>, override val directory: File, override val mode: ExecutionMode) : TestSuite {
    companion object Factory {
        fun create(directory: File, mode: ExecutionMode, strict: Boolean, config: RalraroConfig): SpecTestSuite {

            val parsedSpecification = Specification.parser(directory, mode).parse()
            val resolver = parsedSpecification.resolver
            val specification = parsedSpecification.specification

            // One test per scenario, each with its own Kafka client
            val tests = specification.scenarios(resolver).map { scenario: MessageScenario ->
                val client = KafkaMessageClient(mode)
                // Besides the scenario, each exchange gets the shared resolver, strictness flag,
                // config and specification, plus the servers and protocols KafkaMessageClient
                // reports for this mode.
                KafkaMessageExchange(
                    scenario.name,
                    scenario, resolver, strict, config,
                    specification, client,
                    KafkaMessageClient.availableServers(mode),
                    KafkaMessageClient.availableProtocols(mode)
                )
            }

            return SpecTestSuite(tests, directory, mode)
        }
    }
}
