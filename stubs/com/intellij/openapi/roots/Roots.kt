// Stand-in for the IDE's project model (host program): a module's source roots in the Maven layout.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import org.jetbrains.jps.model.java.JavaResourceRootType
import org.jetbrains.jps.model.java.JavaRootType
import org.jetbrains.jps.model.java.JavaSourceRootType

class ModuleRootManager(private val module: Module) {
    val fileIndex: ProjectFileIndex get() = ProjectFileIndex(listOf(module))

    /**
     * Unlike the IDE's configured module roots, this stub gives only fixed Maven folders of the
     * asked types that exist on disk.
     */
    fun getSourceRoots(types: Set<JavaRootType>): List<VirtualFile> = ROOT_TYPES.filter { it in types }
        .map { module.dir.resolve(it.path) }.filter { Files.isDirectory(it) }.map(::VirtualFile)

    companion object {
        private val ROOT_TYPES = listOf(JavaSourceRootType.SOURCE, JavaSourceRootType.TEST_SOURCE,
            JavaResourceRootType.RESOURCE, JavaResourceRootType.TEST_RESOURCE)

        fun getInstance(module: Module) = ModuleRootManager(module)
    }
}

class ProjectFileIndex(private val modules: List<Module>) {
    fun isInTestSourceContent(file: VirtualFile): Boolean = modules.any { module ->
        ModuleRootManager.getInstance(module).getSourceRoots(setOf(JavaSourceRootType.TEST_SOURCE, JavaResourceRootType.TEST_RESOURCE))
            .any { file.nioPath.startsWith(it.nioPath) }
    }

    companion object {
        fun getInstance(project: Project) = ProjectFileIndex(project.modules)
    }
}
