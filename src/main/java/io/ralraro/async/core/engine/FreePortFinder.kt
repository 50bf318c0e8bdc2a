package io.ralraro.async.core.engine

import java.net.ServerSocket

class FreePortFinder {
    // Binds port 0 so the system picks a free port, then releases it for the caller.
    fun findFreePort(): Int = ServerSocket(0).use { it.localPort }
}
