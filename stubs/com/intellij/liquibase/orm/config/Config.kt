// Stand-in for the Liquibase plug-in's settings: the remembered folder and the known changes.
package com.intellij.liquibase.orm.config

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlTag

class DatabaseMigrationConfig {
    val state = State()

    class State {
        var lastSelectedDirectory: String? = null
    }

    companion object {
        fun getInstance(project: Project): DatabaseMigrationConfig = project.service()
    }
}

class LiquibaseChange(val tagName: String, val dangerLevel: DangerLevel, val ignored: Boolean = false) {
    enum class DangerLevel { SAFE, DANGER }
}

class LiquibaseChangesConfig(val changes: MutableList<LiquibaseChange> = mutableListOf()) {
    fun findChangeByTagName(tagName: String): LiquibaseChange? = changes.find { it.tagName == tagName }

    fun isChangeIgnored(changeTag: XmlTag, change: LiquibaseChange?): Boolean = change?.ignored == true
}

data class LiquibaseChangeIdentifier(val changeSetId: String?, val author: String?, val index: Int)
