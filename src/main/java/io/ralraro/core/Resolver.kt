/*
 * Resolves local $refs (#/components/...) within one loaded document, and checks and builds values
 * against the schema subset the specifications use: type, properties, required, enum, items and
 * $ref.
 */
package io.ralraro.core

import io.ralraro.core.pattern.ContractException

class Resolver(private val document: Map<String, Any?>) {
    /**
     * Follows $ref until the node is no reference. A reference that points at nothing throws
     * ContractException naming it.
     */
    fun resolve(node: Any?): Any? {
        var current = node
        while (current is Map<*, *> && current["\$ref"] is String) {
            val ref = current["\$ref"] as String
            current = ref.removePrefix("#").split("/").filter { it.isNotEmpty() }
                .fold(document as Any?) { parent, key -> (parent as? Map<*, *>)?.get(key.replace("~1", "/").replace("~0", "~")) }
                ?: throw ContractException("The reference '$ref' points at nothing")
        }
        return current
    }

    /**
     * Walks the node and resolves every $ref in it, so a broken one is found when loading.
     */
    fun checkReferences(node: Any?) {
        when (node) {
            is Map<*, *> -> { resolve(node); node.values.forEach(::checkReferences) }
            is List<*> -> node.forEach(::checkReferences)
        }
    }

    /**
     * Names each field of the value that breaks the schema and the rule it breaks; empty when
     * the value satisfies it.
     */
    fun errors(value: Any?, schema: Any?, path: String): List<String> {
        val resolved = resolve(schema) as? Map<*, *> ?: return emptyList()
        val enum = resolved["enum"] as? List<*>
        if (enum != null && value !in enum) return listOf("$path: the value '$value' is not one of $enum")
        val type = resolved["type"] as? String
        if (type != null && !hasType(value, type)) return listOf("$path: expected type '$type' but got '$value'")
        return when (value) {
            is Map<*, *> -> (resolved["required"] as? List<*>).orEmpty().filter { it !in value }
                .map { "$path.$it: the required property is missing" } +
                (resolved["properties"] as? Map<*, *>).orEmpty().filterKeys { it in value }
                    .flatMap { (key, property) -> errors(value[key], property, "$path.$key") }
            is List<*> -> value.flatMapIndexed { index, item -> errors(item, resolved["items"], "$path[$index]") }
            else -> emptyList()
        }
    }

    /**
     * Builds a value that satisfies the schema: the first enum value, every property, one array
     * item.
     */
    fun generate(schema: Any?): Any? {
        val resolved = resolve(schema) as? Map<*, *> ?: return null
        (resolved["enum"] as? List<*>)?.let { return it.firstOrNull() }
        return when (resolved["type"]) {
            "array" -> listOf(generate(resolved["items"]))
            "string" -> "string"
            "integer" -> 1
            "number" -> 1.5
            "boolean" -> true
            "object", null -> (resolved["properties"] as? Map<*, *>).orEmpty().entries.associate { (key, property) -> key.toString() to generate(property) }
            else -> null
        }
    }

    private fun hasType(value: Any?, type: String) = when (type) {
        "object" -> value is Map<*, *>
        "array" -> value is List<*>
        "string" -> value is String
        "integer" -> value is Int || value is Long || value is java.math.BigInteger
        "number" -> value is Number
        "boolean" -> value is Boolean
        "null" -> value == null
        else -> true
    }
}
