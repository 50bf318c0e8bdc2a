/*
 * Whether the expectations held, plus any error messages explaining why not.
 */
package io.ralraro.kafka.mock.model

data class ExpectationVerificationResult(val success: Boolean, val errors: List<String> = emptyList())
