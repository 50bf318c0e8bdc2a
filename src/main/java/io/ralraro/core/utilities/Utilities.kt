package io.ralraro.core.utilities

object Utilities {
    /**
     * The environment variable wins over the system property; null when neither is set.
     */
    fun readEnvVarOrProperty(envName: String, propertyName: String): String? =
        System.getenv(envName) ?: System.getProperty(propertyName)
}
