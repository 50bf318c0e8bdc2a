/*
 * Unchecked error for a broken specification, such as a dangling reference.
 */
package io.ralraro.core.pattern

class ContractException(message: String) : RuntimeException(message)
