/*
 * Picks which endpoint map EnvConfig.setConfig makes current; MainActivity selects Prod.
 */
package com.dravalor.android.vegas.upload

enum class ConfigType {
    Dev,
    Staging,
    Prod
}
