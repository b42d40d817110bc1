/*
 * Checks FlywayChangeLogTreeBuilder, which turns a Liquibase changelog into a Swing tree. Under
 * the root sit a ChangeLogModel node, whose children each hold a FlywayChangeModel with its SQL,
 * and then the builder's ignoredNode for changes marked ignored.
 */
package com.intellij.flyway.diff.action

import com.intellij.flyway.diff.MIGRATIONS
import com.intellij.flyway.diff.projectWith
import com.intellij.jpa.jpb.model.core.model.DataStore
import com.intellij.jpa.jpb.model.core.model.dbprop.DbProperties
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.liquibase.orm.config.LiquibaseChange
import com.intellij.liquibase.orm.config.LiquibaseChange.DangerLevel
import com.intellij.liquibase.orm.gui.ChangeLogModel
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlTag
import java.io.StringReader
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeNode
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.xml.sax.InputSource

class FlywayChangeLogTreeBuilderTest {

    /**
     * Every change goes into one changeSet with id 1 and author a, inside a databaseChangeLog
     * root.
     */
    private fun changeLog(changes: String) = XmlTag(DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(InputSource(StringReader("<databaseChangeLog><changeSet id='1' author='a'>$changes</changeSet></databaseChangeLog>")))
        .documentElement)

    /**
     * The postgresql dialect decides the SQL; for example, type int comes out as INTEGER.
     */
    private fun builder(project: Project) = FlywayChangeLogTreeBuilder(project, dbProperties = DbProperties("postgresql"))

    private fun FlywayChangeLogTreeBuilder.tree(changes: String) = init(mapOf(DataStore("db") to changeLog(changes))).root as TreeNode

    private fun TreeNode.objects() = children().toList().map { (it as DefaultMutableTreeNode).userObject }

    @Test
    fun `changelog becomes a tree of flyway changes with their sql`() {
        val module = projectWith("$MIGRATIONS/V1__init.sql" to "")
        val builder = builder(module.project)
        val root = builder.tree("<addColumn tableName='t'><column name='a' type='int'/><column name='b' type='int'/></addColumn>" +
                "<dropColumn tableName='t' columnName='c'/><createTable tableName='u'><column name='id' type='int'/></createTable>")
        val model = root.objects()[0] as ChangeLogModel
        // V1 already exists, so the migration is named V2__.
        assertEquals("V2__", model.fileName)
        assertEquals("${module.dir}/$MIGRATIONS", model.directory)
        // The two-column addColumn yields two statements, and the order of the changes is kept.
        assertEquals(listOf("ALTER TABLE t ADD a INTEGER;", "ALTER TABLE t ADD b INTEGER;", "ALTER TABLE t DROP COLUMN c;",
            "CREATE TABLE u (id INTEGER);"), root.getChildAt(0).objects().map { (it as FlywayChangeModel).sql })
        // The ignored node follows the changelog node even though no change is ignored here.
        assertEquals(builder.ignoredNode, root.getChildAt(1))
    }

    @Test
    fun `multi-column changes are split into one change a column`() {
        val changeLog = changeLog("<addColumn tableName='t'><column name='a'/><column name='b'/><column name='c'/></addColumn>" +
                "<dropColumn tableName='t' columnName='x'><column name='y'/><column name='z'/></dropColumn>")
        val changes = builder(projectWith().project).processChangeLogTag(changeLog).findSubTags("changeSet")[0].subTags.map { tag ->
            tag.localName + (tag.getAttributeValue("columnName") ?: "") + tag.findSubTags("column").map { it.getAttributeValue("name") }
        }
        // The dropColumn with only columnName x comes first, then one addColumn per column, then
        // one dropColumn per nested column, each still carrying x.
        assertEquals(listOf("dropColumnx[]", "addColumn[a]", "addColumn[b]", "addColumn[c]", "dropColumnx[y]", "dropColumnx[z]"), changes)
        // The changelog passed in is left as it was, with two changes in its changeSet.
        assertEquals(2, changeLog.findSubTags("changeSet")[0].subTags.size)
    }

    @Test
    fun `tree rules`() {
        val module = projectWith("$MIGRATIONS/" to "")
        val builder = builder(module.project)
        // createTable is marked ignored and dropTable dangerous; changes not listed count as not
        // ignored.
        builder.liquibaseChangesConfig.changes += listOf(LiquibaseChange("createTable", DangerLevel.SAFE, ignored = true),
            LiquibaseChange("dropTable", DangerLevel.DANGER))
        val root = builder.tree("<createTable tableName='u'><column name='id' type='int'/></createTable><dropTable tableName='v'/>")
        assertEquals(listOf(DangerLevel.DANGER), root.getChildAt(0).objects().map { (it as FlywayChangeModel).dangerLevel })
        assertEquals(listOf("createTable"), builder.ignoredNode.objects().map { (it as FlywayChangeModel).changeTag.localName })

        // A fresh builder gets the same rules by copying the first builder's list.
        val onlyIgnored = builder(module.project).apply { liquibaseChangesConfig.changes += builder.liquibaseChangesConfig.changes }
        // With only ignored changes, no changelog node is made; the ignored node is the root's
        // only child.
        assertEquals(listOf(onlyIgnored.ignoredNode), onlyIgnored.tree("<createTable tableName='u'><column name='id' type='int'/></createTable>").children().toList())
        // No changelog at all leaves the root without children.
        assertEquals(0, builder(module.project).init(emptyMap()).let { it.getChildCount(it.root) })

        val state = DatabaseMigrationConfig.getInstance(module.project).state
        state.lastSelectedDirectory = "${module.dir}/db/chosen"
        // A remembered folder inside the module folder is taken as it is.
        assertEquals("${module.dir}/db/chosen", builder(module.project).createChangeLogModel(0).directory)
        state.lastSelectedDirectory = "${module.dir.parent}/elsewhere"
        // One outside the module folder is passed over for the default migrations folder.
        assertEquals("${module.dir}/$MIGRATIONS", builder(module.project).createChangeLogModel(0).directory)
    }
}
