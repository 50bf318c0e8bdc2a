package io.ralraro.kafka.mock.model

// The number of messages the mock expects to receive on a topic.
data class Expectation(val topic: String, val count: Int)
