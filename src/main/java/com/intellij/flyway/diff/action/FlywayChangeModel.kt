/*
 * One Liquibase change tag with its danger level and the SQL made for it.
 */
package com.intellij.flyway.diff.action

import com.intellij.liquibase.orm.config.LiquibaseChange
import com.intellij.psi.xml.XmlTag

class FlywayChangeModel(val changeTag: XmlTag, val dangerLevel: LiquibaseChange.DangerLevel, val sql: String)
