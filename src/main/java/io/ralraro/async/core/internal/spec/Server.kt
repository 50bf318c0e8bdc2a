package io.ralraro.async.core.internal.spec

// A server of the specification; its url is the host, such as localhost:9092.
data class Server(val host: String) {
    val url get() = host

    fun url() = host
}
