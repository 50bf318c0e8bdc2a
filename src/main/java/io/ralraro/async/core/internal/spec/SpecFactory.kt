/*
 * Finds the servers that carry a topic, filtered by protocol.
 */
package io.ralraro.async.core.internal.spec

interface SpecFactory {
    fun serversFor(topic: String, servers: Set<String>, protocols: Set<String>): List<Server>
}
