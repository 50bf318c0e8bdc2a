package io.ralraro.async.core.internal.spec

import io.ralraro.core.Resolver

// The specification resolves its $refs through its resolver, so it is also the resolved one.
data class LoadedSpecification(val resolver: Resolver, val specification: AsyncApiSpecification) {
    val resolvedSpecification get() = specification
    val operations get() = specification.operations
}
