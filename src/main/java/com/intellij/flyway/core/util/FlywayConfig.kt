/*
 * Keeps one project's Flyway naming settings in a mutable State held by a project service, so
 * changes made through getInstance are seen by later calls on that project.
 */
package com.intellij.flyway.core.util

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class FlywayConfig {

    val state = State()

    class State {
        // The bare increment gives plain numbers, such as V3__ after V2.
        var flywayVersionPattern: String? = "\${increment}"
        var flywayMigrationPrefix: String? = null
        var flywayMigrationSeparator: String? = null
        var flywayMigrationDescription: String? = null

        // Without own settings, Flyway's defaults apply.
        val flywayMigrationPrefixNN: String get() = flywayMigrationPrefix ?: "V"
        val flywayMigrationSeparatorNN: String get() = flywayMigrationSeparator ?: "__"
    }

    companion object {
        fun getInstance(project: Project): FlywayConfig = project.service()
    }
}
