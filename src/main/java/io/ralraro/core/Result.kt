/*
 * The outcome of a contract test: a success, or a failure that carries its reasons.
 */
package io.ralraro.core

sealed class Result {
    class Success : Result()
    data class Failure(val message: String) : Result()
}
