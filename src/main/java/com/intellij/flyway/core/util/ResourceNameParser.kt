package com.intellij.flyway.core.util

import com.intellij.openapi.project.Project
import org.flywaydb.core.Flyway
import org.flywaydb.core.api.MigrationVersion

data class ResourceName(val rawResourceName: String, val version: MigrationVersion?)

object ResourceNameParser {
    // Flyway's own parser, set up with the configured prefix and separator; null for names it finds invalid.
    fun parse(project: Project, fileName: String): ResourceName? {
        val state = FlywayConfig.getInstance(project).state
        val configuration = Flyway.configure()
            .sqlMigrationPrefix(state.flywayMigrationPrefixNN)
            .sqlMigrationSeparator(state.flywayMigrationSeparatorNN)
        val resourceName = org.flywaydb.core.internal.resource.ResourceNameParser(configuration).parse(fileName)
        return if (resourceName.isValid) ResourceName(fileName, resourceName.version) else null
    }
}
