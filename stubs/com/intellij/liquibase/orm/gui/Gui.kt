// Stand-in for the Liquibase plug-in's changelog tree: the base that builds the tree model of a diff.
package com.intellij.liquibase.orm.gui

import com.intellij.jpa.jpb.model.core.model.DataStore
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.liquibase.orm.config.LiquibaseChangesConfig
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlTag
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class ChangeLogModel(var fileName: String) {
    var module: Module? = null
    var directory: String = ""
    var saveType = SaveType.NEW_FILE

    enum class SaveType { NEW_FILE, EXISTING_FILE }
}

abstract class DefaultChangeLogTreeBuilder(
    val project: Project,
    val ormFramework: OrmFramework,
    persistenceUnitName: String?,
    val initChangeLogDir: String?,
    val initChangeLogName: String?
) {
    val rootNode = DefaultMutableTreeNode()
    val ignoredNode = DefaultMutableTreeNode("ignored")
    val liquibaseChangesConfig = LiquibaseChangesConfig()

    abstract fun createChangeLogModel(changeLogIdx: Int): ChangeLogModel

    abstract fun generateVersionedName(module: Module?): String

    protected abstract suspend fun doInit(changeLogs: Map<DataStore, XmlTag>, treeModel: DefaultTreeModel)

    fun getModule(ormFramework: OrmFramework): Module? = project.modules.firstOrNull()

    fun getUserObject(node: TreeNode): Any? = (node as? DefaultMutableTreeNode)?.userObject

    fun init(changeLogs: Map<DataStore, XmlTag>): DefaultTreeModel {
        val treeModel = DefaultTreeModel(rootNode)
        suspend { doInit(changeLogs, treeModel) }.startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
        return treeModel
    }
}
