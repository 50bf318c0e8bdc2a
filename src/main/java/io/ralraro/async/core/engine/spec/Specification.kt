/*
 * Loads the AsyncAPI 3.0 file(s) of a directory. The YAML or JSON files that hold an asyncapi key
 * are merged section by section, and every $ref is checked before the operations are built.
 */
package io.ralraro.async.core.engine.spec

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.internal.spec.AsyncApiSpecification
import io.ralraro.async.core.internal.spec.LoadedSpecification
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import java.io.File

/**
 * The constructor is private, so instances come from parser; each one loads a single directory in
 * a single mode.
 */
class Specification private constructor(private val directory: File, private val mode: ExecutionMode) {
    companion object {
        fun parser(directory: File, mode: ExecutionMode) = Specification(directory, mode)
    }

    fun parse(): LoadedSpecification {
        // The steps run in a fixed order: check the directory, read the files, merge them, then
        // check references, so a dangling $ref fails the load before any operation is built.
        if (!directory.isDirectory) throw ContractException("The specification directory '${directory.path}' does not exist")
        val mapper = ObjectMapper(YAMLFactory())
        // Files are sorted by name, which fixes the merge order and so which file wins on a clash.
        val files = directory.listFiles().orEmpty().filter { it.extension in setOf("yaml", "yml", "json") }.sortedBy { it.name }
        // Every yaml, yml or json file is parsed, so a malformed file without an asyncapi key
        // still throws; only files with that key are kept.
        val documents = files.map { file -> file to mapper.readValue(file, Map::class.java) }.filter { it.second.containsKey("asyncapi") }
        if (documents.isEmpty()) throw ContractException("No AsyncAPI specification file found in '${directory.path}'")
        documents.forEach { consoleLogWithTag("Loading the specification '${it.first.path}'..", mode) }
        // The merge is shallow, one top-level key at a time: when both values are maps they are
        // joined and the later file wins on a shared inner key, else the later value replaces the
        // earlier. For example, channels {a} then channels {b} gives {a, b}.
        val document = documents.map { it.second }.fold(emptyMap<String, Any?>()) { merged, next ->
            merged + next.entries.associate { (key, value) ->
                val before = merged[key.toString()]
                key.toString() to if (before is Map<*, *> && value is Map<*, *>) before + value else value
            }
        }
        // The resolver sees the merged document, so a $ref in one file may point into a section
        // from another.
        val resolver = Resolver(document)
        resolver.checkReferences(document)
        return LoadedSpecification(resolver, AsyncApiSpecification(document, resolver))
    }
}
