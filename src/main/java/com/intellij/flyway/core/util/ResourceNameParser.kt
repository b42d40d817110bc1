package com.intellij.flyway.core.util

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import org.flywaydb.core.Flyway
import org.flywaydb.core.api.MigrationVersion
import org.flywaydb.core.internal.resource.ResourceNameParser as FlywayResourceNameParser

data class ResourceName(val rawResourceName: String, val version: MigrationVersion?)

object ResourceNameParser {
    // One Flyway parser per prefix and separator: setting one up costs far more than parsing a name.
    private val parsers = ConcurrentHashMap<Pair<String, String>, FlywayResourceNameParser>()

    // Flyway's own parser, set up with the configured prefix and separator; null for names it finds invalid.
    fun parse(project: Project, fileName: String): ResourceName? {
        val state = FlywayConfig.getInstance(project).state
        val parser = parsers.getOrPut(state.flywayMigrationPrefixNN to state.flywayMigrationSeparatorNN) {
            FlywayResourceNameParser(Flyway.configure()
                .sqlMigrationPrefix(state.flywayMigrationPrefixNN)
                .sqlMigrationSeparator(state.flywayMigrationSeparatorNN))
        }
        val resourceName = parser.parse(fileName)
        return if (resourceName.isValid) ResourceName(fileName, resourceName.version) else null
    }
}
