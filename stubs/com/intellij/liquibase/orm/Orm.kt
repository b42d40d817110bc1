// Stand-in for the Liquibase plug-in's name templates and SQL generation (liquibase-core makes the SQL).
package com.intellij.liquibase.orm

import com.intellij.jpa.jpb.model.core.model.dbprop.DbProperties
import com.intellij.liquibase.orm.config.LiquibaseChangeIdentifier
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlTag
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import liquibase.Scope
import liquibase.change.ChangeFactory
import liquibase.database.DatabaseFactory
import liquibase.parser.core.ParsedNode
import liquibase.resource.ClassLoaderResourceAccessor
import liquibase.sqlgenerator.SqlGeneratorFactory
import org.w3c.dom.Element

private const val INCREMENT = "increment"
private const val INCREMENT_LOCATION = "\$INCREMENT_LOCATION\$"

open class FormatterTemplate(private val content: String, private val attributes: Map<String, Any>) {
    fun run(): String {
        var formatter = TemplateFormatter()
        val completeName = Regex("\\$\\{([^}]*)}").replace(content) { match ->
            val expression = match.groupValues[1]
            if (expression == INCREMENT || expression.startsWith("$INCREMENT:")) {
                val args = expression.split(':')
                formatter = TemplateFormatter(args.getOrNull(1)?.toDoubleOrNull() ?: 1.0,
                    args.getOrNull(2)?.toDoubleOrNull() ?: 1.0, args.getOrNull(3) ?: "0")
                return@replace INCREMENT_LOCATION
            }
            val value = attributes[expression.substringBefore('.')] ?: return@replace match.value
            val field = expression.substringAfter('.', "")
            if (field.isEmpty()) value.toString()
            else value.javaClass.getMethod("get" + field.replaceFirstChar(Char::uppercaseChar)).invoke(value).toString()
        }
        return processIncrementPattern(completeName, formatter)
    }

    open fun processIncrementPattern(completeName: String, templateFormatter: TemplateFormatter): String =
        replaceIncrementValue(completeName, templateFormatter.incrementStart, templateFormatter.incrementPattern)

    fun replaceIncrementValue(completeName: String, value: Double, pattern: String): String =
        completeName.replace(INCREMENT_LOCATION, DecimalFormat(pattern, DecimalFormatSymbols(Locale.ROOT)).format(value))

    class TemplateFormatter(val incrementStart: Double = 1.0, val incrementBy: Double = 1.0, val incrementPattern: String = "0")
}

class LiquibaseSqlGenerator(private val project: Project) {
    fun run(changeLogTag: XmlTag, dbProperties: DbProperties): Map<LiquibaseChangeIdentifier, String> {
        val database = DatabaseFactory.getInstance().getDatabase(dbProperties.dbms)
        val identifierManager = LiquibaseChangeIdentifierManager.getInstance(project)
        val changeFactory = Scope.getCurrentScope().getSingleton(ChangeFactory::class.java)
        val resourceAccessor = ClassLoaderResourceAccessor()
        return changeLogTag.findSubTags("changeSet").flatMap { it.subTags }.mapNotNull { changeTag ->
            val change = changeFactory.create(changeTag.localName) ?: return@mapNotNull null
            change.load(parsedNode(changeTag.element), resourceAccessor)
            val sql = SqlGeneratorFactory.getInstance().generateSql(change, database).joinToString("\n") { it.toSql() + ";" }
            identifierManager.createIdentifier(changeTag)!! to sql
        }.toMap()
    }

    private fun parsedNode(element: Element): ParsedNode {
        val node = ParsedNode(null, element.localName ?: element.tagName)
        for (i in 0 until element.attributes.length) element.attributes.item(i).let { node.addChild(null, it.localName ?: it.nodeName, it.nodeValue) }
        val children = XmlTag(element).subTags
        children.forEach { node.addChild(parsedNode(it.element)) }
        if (children.isEmpty() && element.textContent.isNotBlank()) node.setValue(element.textContent.trim())
        return node
    }

    companion object {
        fun getInstance(project: Project): LiquibaseSqlGenerator = project.service()
    }
}

class LiquibaseChangeIdentifierManager {
    fun createIdentifier(changeTag: XmlTag): LiquibaseChangeIdentifier? {
        val changeSet = (changeTag.element.parentNode as? Element)?.let(::XmlTag)?.takeIf { it.localName == "changeSet" } ?: return null
        return LiquibaseChangeIdentifier(changeSet.getAttributeValue("id"), changeSet.getAttributeValue("author"),
            changeSet.subTags.indexOfFirst { it.element === changeTag.element })
    }

    companion object {
        fun getInstance(project: Project): LiquibaseChangeIdentifierManager = project.service()
    }
}
