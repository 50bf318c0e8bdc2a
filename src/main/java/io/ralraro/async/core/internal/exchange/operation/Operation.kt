/*
 * Lets exchange code name the operation model as Operation in this package.
 */
package io.ralraro.async.core.internal.exchange.operation

typealias Operation = io.ralraro.async.core.internal.operation.model.Operation
