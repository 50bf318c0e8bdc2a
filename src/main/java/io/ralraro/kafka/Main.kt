/*
 * The start. `mock <specDir>...` runs the in-memory broker and the Kafka mock until the process is
 * stopped; `test <specDir> [--strict]` runs the specification's contract tests as dynamic tests on
 * the JUnit Platform and exits non-zero when any failed or aborted.
 */
package io.ralraro.kafka

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.engine.spec.Specification
import io.ralraro.async.core.engine.test.ContractTest
import io.ralraro.async.core.internal.exchange.MessageExchange
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.kafka.broker.InMemoryBroker
import io.ralraro.kafka.broker.KafkaMockImpl
import io.ralraro.kafka.config.KafkaMessageClient
import io.ralraro.kafka.junit.listener.TestSummary
import io.ralraro.kafka.mock.KafkaMock
import io.ralraro.kafka.report.ConsoleTestReporter
import io.ralraro.kafka.suite.SpecTestSuite
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.engine.discovery.DiscoverySelectors.selectClass
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import org.opentest4j.TestAbortedException
import java.io.File
import java.util.Properties
import kotlin.system.exitProcess

/**
 * Turns the arguments into an exit code: 0 on success, 1 when a test failed or aborted or anything
 * threw, 2 on bad usage.
 */
object Main {
    private const val USAGE = "Usage: java -jar ralraro-kafka.jar mock <specDir>...   |   test <specDir> [--strict]"

    @JvmStatic
    fun main(args: Array<String>) {
        val exitCode = try {
            when {
                // mock needs at least one directory after the command.
                args.size > 1 && args[0] == "mock" -> {
                    mock(args.drop(1).map(::File))
                    // Joining the current thread blocks for as long as the thread lives, which
                    // keeps the broker and the mock running.
                    Thread.currentThread().join()
                    0
                }
                // Only args[1] is the directory, and --strict is looked for among the remaining
                // arguments. For example, "test specs --strict" gives strict = true, and the exit
                // code is 1 as soon as any test failed or aborted.
                args.size > 1 && args[0] == "test" -> test(File(args[1]), "--strict" in args.drop(2)).let { if (it.failure + it.aborted == 0) 0 else 1 }
                else -> 2.also { System.err.println(USAGE) }
            }
        } catch (e: Exception) {
            // Any exception, such as a ContractException from loading, prints only its message and
            // exits with 1.
            System.err.println(e.message)
            1
        }
        exitProcess(exitCode)
    }

    /**
     * Loads every directory and checks the settings before the broker starts; the mock's stop
     * stops the broker too.
     */
    fun mock(directories: List<File>, broker: InMemoryBroker = InMemoryBroker(), brokerProperties: Properties = Properties()): KafkaMock {
        // Every directory is parsed before anything starts, so one bad specification fails with
        // nothing running.
        val specifications = directories.map { Specification.parser(it, ExecutionMode.MOCK).parse() }
        val mock = KafkaMockImpl(KafkaMessageClient(ExecutionMode.MOCK), specifications, ExecutionMode.MOCK, RalraroConfig())
            .withShutdownHook { broker.stop() }
        // The broker starts before the mock does.
        broker.start(brokerProperties)
        mock.start()
        return mock
    }

    /**
     * A passing test whose operation has no reply was only sent: it counts as a partial success.
     */
    fun test(directory: File, strict: Boolean): TestSummary {
        val suite = SpecTestSuite.create(directory, ExecutionMode.TEST, strict, RalraroConfig())
        // The JUnit launcher builds ContractTests itself, so the tests reach it through this
        // static field, which must be set before execute.
        ContractTests.tests = suite.tests
        // Names of the tests with no reply side; finished tests are later matched to them by
        // display name.
        val sentOnly = suite.tests.filter { (it as? MessageExchange)?.exchange?.receiveOperation() == null }.map { it.name }
        val reporter = ConsoleTestReporter()
        val counts = mutableMapOf<TestExecutionResult.Status, Int>()
        var partialSuccesses = 0
        val listener = object : TestExecutionListener {
            override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
                // Containers such as the class and the factory also report finishing; only tests
                // are counted.
                if (!testIdentifier.isTest) return
                reporter.onTestFinished(testIdentifier, testExecutionResult)
                counts.merge(testExecutionResult.status, 1, Int::plus)
                // A partial success is also counted under SUCCESSFUL. For example, three passing
                // tests, one of them send-only, give successful 3 and partial 1.
                if (testExecutionResult.status == TestExecutionResult.Status.SUCCESSFUL && testIdentifier.displayName in sentOnly) partialSuccesses++
            }
        }
        // execute returns only after every test has finished, so the counts are complete when the
        // summary is built.
        LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request().selectors(selectClass(ContractTests::class.java)).build(), listener)
        // The arguments are successful, partial, aborted and failed, in that order; an absent
        // status counts as 0.
        return TestSummary(
            counts[TestExecutionResult.Status.SUCCESSFUL] ?: 0, partialSuccesses,
            counts[TestExecutionResult.Status.ABORTED] ?: 0, counts[TestExecutionResult.Status.FAILED] ?: 0
        ).also(reporter::onSummary)
    }

    // A Result.Failure fails its test; a thrown error (timeout, broker) aborts it.
    class ContractTests {
        companion object {
            /**
             * Shared by every instance; holds the tests from the latest call to test.
             */
            var tests: List<ContractTest> = emptyList()
        }

        @TestFactory
        fun contractTests() = tests.map { test ->
            DynamicTest.dynamicTest(test.name) {
                // A thrown exception becomes an aborted test, and a Result.Failure becomes a
                // failed assertion carrying its message.
                val result = try { test.run() } catch (e: Exception) { throw TestAbortedException(e.message, e) }
                if (result is Result.Failure) fail<Unit>(result.message)
            }
        }
    }
}
