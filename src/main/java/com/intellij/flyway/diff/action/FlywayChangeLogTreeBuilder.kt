/*
 * Builds the migration-preview tree for a Flyway changelog out of Liquibase changelog XML. doInit
 * takes the first changelog, creates one ChangeLogModel node for it, splits multi-column changes
 * in a PSI copy, and generates SQL for each change. Changes with SQL go under that node or under
 * ignoredNode. The model's directory comes from the Flyway helper or the last directory the user
 * picked. Its versioned file name comes from the helper and is based on the names already in the
 * tree.
 */
package com.intellij.flyway.diff.action

import com.intellij.flyway.diff.FlywayDiffHelper
import com.intellij.jpa.jpb.model.core.model.DataStore
import com.intellij.jpa.jpb.model.core.model.dbprop.DbProperties
import com.intellij.jpa.jpb.model.core.util.FileUtils
import com.intellij.jpa.jpb.model.orm.jpa.JpaOrmFramework
import com.intellij.jpa.jpb.model.orm.model.OrmFramework
import com.intellij.jpa.jpb.model.util.module
import com.intellij.liquibase.orm.LiquibaseChangeIdentifierManager
import com.intellij.liquibase.orm.LiquibaseSqlGenerator
import com.intellij.liquibase.orm.config.DatabaseMigrationConfig
import com.intellij.liquibase.orm.config.LiquibaseChange
import com.intellij.liquibase.orm.config.LiquibaseChangeIdentifier
import com.intellij.liquibase.orm.gui.ChangeLogModel
import com.intellij.liquibase.orm.gui.ChangeLogModel.SaveType
import com.intellij.liquibase.orm.gui.DefaultChangeLogTreeBuilder
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.util.io.toCanonicalPath
import com.intellij.openapi.util.io.toNioPathOrNull
import com.intellij.psi.PsiDirectory
import com.intellij.psi.xml.XmlTag
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode

@Suppress("unused")
open class FlywayChangeLogTreeBuilder(
	project: Project,
	ormFramework: OrmFramework = JpaOrmFramework,
	persistenceUnitName: String? = null,
	initChangeLogDir: PsiDirectory? = null,
	initChangeLogName: String? = null,
	val dbProperties: DbProperties,
	val assignedDbProperties: DbProperties? = null,
	val rememberLastDirectory: Boolean = true,
	val saveType: SaveType? = null
) : DefaultChangeLogTreeBuilder(
	project,
	ormFramework,
	persistenceUnitName,
	initChangeLogDir?.virtualFile?.path,
	initChangeLogName
) {

	private val initModule = initChangeLogDir?.module()

	/**
	 * The model name is initChangeLogName, or an empty string when none is given. The module is
	 * resolved first because both the directory and the generated file name depend on it.
	 */
	override fun createChangeLogModel(changeLogIdx: Int): ChangeLogModel {
		return ChangeLogModel(initChangeLogName ?: "").also {
			it.module = initModule ?: getModule(ormFramework)
			it.directory = getFlywayLogDirectory(it.module)
			if (initChangeLogName == null) {
				it.fileName = generateVersionedName(it.module)
			}
			if (this.saveType != null) {
				it.saveType = this.saveType
			}
		}
	}

	override fun generateVersionedName(module: Module?): String {
		return FlywayDiffHelper.getInstance(project).generateVersionedName(getExistFlywayNames(), module)
	}

	/**
	 * The generated or initial path is returned unless all of these hold: there is no
	 * initChangeLogDir, remembering is enabled, and the last selected directory lies under the
	 * module's non-generated root or the project root. For example, with root /p/app and last
	 * /p/app/db/mig, the result is /p/app/db/mig; with last /other, the generated directory is
	 * returned.
	 */
	private fun getFlywayLogDirectory(module: Module?): String {
		val flywayHelper = FlywayDiffHelper.getInstance(project)
		val dir = initChangeLogDir ?: module?.let { flywayHelper.generateFlywayDir(it) } ?: flywayHelper.generateFlywayDir()
		val absolutePath = dir.toNioPathOrNull()!!
		val rootDir = module?.let { FileUtils.guessModuleNotGeneratedDir(it) }
			?: project.guessProjectDir()
			?: return absolutePath.toCanonicalPath()
		val rootDirPath = rootDir.path.toNioPathOrNull()!!
		val lastSelectedDirectoryPath = DatabaseMigrationConfig.getInstance(project).state.lastSelectedDirectory
		val lastSelectedDirectory = lastSelectedDirectoryPath?.let { it.toNioPathOrNull()!! }
		return if (initChangeLogDir == null && rememberLastDirectory && lastSelectedDirectory != null && lastSelectedDirectory.startsWith(rootDirPath)) {
			lastSelectedDirectory.toCanonicalPath().ifEmpty {
				rootDirPath.toCanonicalPath()
			}
		} else {
			absolutePath.toCanonicalPath()
		}
	}

	/**
	 * Only direct children of rootNode whose user object is a ChangeLogModel are counted, and
	 * duplicate names collapse into one.
	 */
	private fun getExistFlywayNames(): Collection<String> {
		return rootNode.children().iterator().asSequence()
			.filterIsInstance<TreeNode>()
			.mapNotNull { treeNode -> getUserObject(treeNode) as? ChangeLogModel }
			.map { it.fileName }
			.toSet()
	}

	/**
	 * Only the first changelog in the map is used. If the map is empty, the method returns before
	 * ignoredNode is attached to the root.
	 */
	override suspend fun doInit(changeLogs: Map<DataStore, XmlTag>, treeModel: DefaultTreeModel) {
		val changeLogTag = changeLogs.values.firstOrNull() ?: return
		val flywayChangeLogNode = readAction {
			DefaultMutableTreeNode(createChangeLogModel(0))
		}
		rootNode.add(flywayChangeLogNode)
		// The tag is copied and edited inside a write action on the EDT, because
		// processChangeLogTag modifies PSI.
		val xmlTag = edtWriteAction {
			processChangeLogTag(changeLogTag)
		}
		val sqlMap = edtWriteAction {
			LiquibaseSqlGenerator.getInstance(project).run(xmlTag, dbProperties)
		}
		// The split copy is read, not the original tag, so each split change matches its own entry
		// in sqlMap.
		readAction {
			xmlTag.findSubTags("changeSet").forEach { changeSetTag ->
				changeSetTag.subTags.forEach { changeTag ->
					addChangeOrIgnore(flywayChangeLogNode, changeTag, sqlMap)
				}
			}
		}
		// The node is removed through treeModel rather than rootNode so that the model's listeners
		// are notified. ignoredNode is added afterwards whether or not the node was removed.
		if (flywayChangeLogNode.childCount == 0) {
			treeModel.removeNodeFromParent(flywayChangeLogNode)
		}
		rootNode.add(ignoredNode)
	}

	/**
	 * A change is dropped silently if no identifier can be made for it or if the generator
	 * produced no SQL for that identifier. Tags with no configured change default to SAFE.
	 */
	private fun addChangeOrIgnore(changeSetNode: DefaultMutableTreeNode,
								  changeTag: XmlTag,
								  sqlMap: Map<LiquibaseChangeIdentifier, String>) {
		val changeIdentifierManager = LiquibaseChangeIdentifierManager.getInstance(project)
		val identifier = changeIdentifierManager.createIdentifier(changeTag) ?: return
		val sql = sqlMap[identifier] ?: return
		val tagName = changeTag.localName
		val change = liquibaseChangesConfig.findChangeByTagName(tagName)
		val dangerLevel = change?.dangerLevel ?: LiquibaseChange.DangerLevel.SAFE
		val changeModel = FlywayChangeModel(changeTag, dangerLevel, sql)
		val changeNode = DefaultMutableTreeNode(changeModel)
		if (liquibaseChangesConfig.isChangeIgnored(changeTag, change)) {
			ignoredNode.add(changeNode)
		} else {
			changeSetNode.add(changeNode)
		}
	}

	/** Возвращает копию тега changelog, в которой изменения addColumn и dropColumn с несколькими колонками
	 * разбиты на отдельные изменения по одной колонке.
	 * Для dropColumn с атрибутом columnName и вложенными тегами дополнительно добавляется его копия без вложенных тегов. */
	fun processChangeLogTag(tag: XmlTag): XmlTag {
		// Only the copy is edited, so the caller's changelog stays unchanged. subTags is an array
		// taken before the loop, so tags inserted during the loop are not visited.
		val copyTag = tag.copy() as XmlTag
		copyTag.findSubTags("changeSet").forEach { changeSetTag ->
			changeSetTag.subTags.forEach { changeTag ->
				val tagName = changeTag.localName
				if (tagName == "dropColumn") {
					val dropColumnName = changeTag.getAttributeValue("columnName")
					if (!dropColumnName.isNullOrBlank()) {
						if (changeTag.subTags.isNotEmpty()) {
							val copyDropTag = changeTag.copy() as XmlTag
							copyDropTag.subTags.forEach { it.delete() }
							changeTag.parent.addAfter(copyDropTag, null)
						}
					}
				}
				if (tagName == "addColumn" || tagName == "dropColumn") {
					addChildrenColumnTags(changeTag)
				}
			}
		}
		return copyTag
	}

	/**
	 * With zero or one column tag, the change stays as it is. For addColumn with columns a and b,
	 * two addColumn tags are inserted before the original, one holding a and the next holding b,
	 * and then the original is deleted.
	 */
	private fun addChildrenColumnTags(changeTag: XmlTag) {
		val columnTags = changeTag.findSubTags("column")
		if (columnTags.size <= 1) return
		// The template keeps the original attributes, such as the table, but none of the children,
		// so any non-column subtags are left out of the split copies.
		val copyChangeTagWithoutChildren = changeTag.copy() as XmlTag
		copyChangeTagWithoutChildren.subTags.forEach { it.delete() }
		columnTags.forEach {
			val currCopyChangeTag = copyChangeTagWithoutChildren.copy() as XmlTag
			currCopyChangeTag.addSubTag(it.copy() as XmlTag, false)
			changeTag.parent.addBefore(currCopyChangeTag, changeTag)
		}
		changeTag.delete()
	}
}
