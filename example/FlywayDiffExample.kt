// The start: does the IDE's part (a project of one module at a folder) and prints what the Flyway jobs give.
import com.intellij.flyway.diff.FlywayDiffHelper
import com.intellij.flyway.diff.action.FlywayChangeLogTreeBuilder
import com.intellij.flyway.diff.action.FlywayChangeModel
import com.intellij.jpa.jpb.model.core.model.DataStore
import com.intellij.jpa.jpb.model.core.model.dbprop.DbProperties
import com.intellij.liquibase.orm.gui.ChangeLogModel
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.xml.XmlTag
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.tree.DefaultMutableTreeNode
import javax.xml.parsers.DocumentBuilderFactory

fun main(args: Array<String>) {
    // The first argument is the project folder. It is made absolute and normalized, so the
    // module's name is its last part; for example, "./shop/" gives "shop".
    val dir = Path.of(args[0]).toAbsolutePath().normalize()
    val project = Project(dir.toString())
    val module = Module(dir.fileName.toString(), project, dir)
    val helper = FlywayDiffHelper.getInstance(project)
    println("project migrations folder: ${helper.generateFlywayDir()}")
    // The event carries only the module, so that module's own Flyway locations can decide the
    // folder.
    val event = AnActionEvent(mapOf<DataKey<*>, Any>(PlatformDataKeys.MODULE to module))
    println("module migrations folder: ${helper.generateChangelogDirPath(event)}")
    println("versioned migrations: ${helper.findAllVersionedMigrationNames(module).map { it.rawResourceName }.sorted()}")
    println("next name: ${helper.generateVersionedName(emptyList(), module)}")

    // Without a changelog path as the second argument, only the naming output is printed; a third
    // argument picks the database, postgresql by default.
    val changeLog = args.getOrNull(1) ?: return
    val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
    val tag = XmlTag(factory.newDocumentBuilder().parse(File(changeLog)).documentElement)
    val builder = FlywayChangeLogTreeBuilder(project, dbProperties = DbProperties(args.getOrNull(2) ?: "postgresql"))
    // One changelog, keyed by its path. As the builder tests show, the root's children are a
    // ChangeLogModel node when any change is accepted, then the ignored node.
    val root = builder.init(mapOf(DataStore(changeLog) to tag)).root as DefaultMutableTreeNode
    val nodes = root.children().toList().map { it as DefaultMutableTreeNode }
    nodes.forEach { node ->
        println((node.userObject as? ChangeLogModel)?.let { "changelog ${it.fileName} in ${it.directory}" } ?: node.userObject)
        node.children().toList().map { (it as DefaultMutableTreeNode).userObject as FlywayChangeModel }.forEach {
            println("  ${it.changeTag.localName} [${it.dangerLevel}]\n    ${it.sql.replace("\n", "\n    ")}")
        }
    }
    // When every change was ignored, only the ignored node is left and no file is written.
    val changeLogNode = nodes.firstOrNull { it.userObject is ChangeLogModel } ?: return println("no migration: no accepted change")
    val model = changeLogNode.userObject as ChangeLogModel
    val sql = changeLogNode.children().toList().joinToString("\n") { ((it as DefaultMutableTreeNode).userObject as FlywayChangeModel).sql }
    // The derived folder may not exist yet; createDirectories makes it and leaves an existing one
    // as it is.
    val directory = Files.createDirectories(Path.of(model.directory))
    val file = helper.createMigrationFile(PsiDirectory(project, VirtualFile(directory)), model.fileName, sql)
    // Null means no file was made, as when the name already exists in that folder.
    println(file?.let { "created ${it.virtualFile.path}" } ?: "not created")
}
