package com.dravalor.android.vegas.upload

object EnvConfig {
    private val debugConfig = mapOf(ENDPOINT_BASE_KEY to "https://api.dev.media-cloud.example/")
    private val stagingConfig = mapOf(ENDPOINT_BASE_KEY to "https://api.staging.media-cloud.example/")
    private val liveConfig = mapOf(ENDPOINT_BASE_KEY to "https://api.media-cloud.example/")

    /**
     * Stays on the dev endpoints until setConfig is called.
     */
    private var config = debugConfig

    fun setConfig(type: ConfigType) {
        config = when (type) {
            ConfigType.Dev -> debugConfig
            ConfigType.Staging -> stagingConfig
            ConfigType.Prod -> liveConfig
        }
    }

    /**
     * The system property ENDPOINT_BASE, when set, points every config at that server. All three
     * maps define ENDPOINT_BASE_KEY, so this is null only if a map loses that key.
     */
    val ENDPOINT_BASE
        get() = System.getProperty(ENDPOINT_BASE_KEY) ?: config[ENDPOINT_BASE_KEY]

    // Keys
    private const val ENDPOINT_BASE_KEY = "ENDPOINT_BASE"
}
