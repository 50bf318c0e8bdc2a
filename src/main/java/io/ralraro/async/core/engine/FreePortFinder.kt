package io.ralraro.async.core.engine

import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap

class FreePortFinder {
    // Binds port 0 so the system picks a free port, then releases it for the caller. A port already
    // handed out in this process is not handed out again, so ports asked for together differ.
    fun findFreePort(): Int = generateSequence { ServerSocket(0).use { it.localPort } }.first { handedOut.add(it) }

    private companion object {
        val handedOut: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    }
}
