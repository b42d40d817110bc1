package com.intellij.flyway.core.util

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module

data class FlywayConfigInfo(val locations: String)

interface FlywayInfoProviderEP {
    // Each pair names where a config comes from and holds its comma-separated locations.
    fun getFlywayConfigsForModule(module: Module): List<Pair<String, FlywayConfigInfo>>

    companion object {
        val EP_NAME = ExtensionPointName<FlywayInfoProviderEP>("com.intellij.flyway.infoProvider")

        fun all(): List<FlywayInfoProviderEP> = EP_NAME.extensionList
    }
}
