// Stand-in for the JPA plug-in's file utilities: source roots and folders of the project's modules.
package com.intellij.jpa.jpb.model.core.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.jps.model.java.JavaModuleSourceRootTypes
import org.jetbrains.jps.model.java.JavaRootType

object JpbVfsUtil {
    fun getProjectSourceRoots(project: Project, types: Set<JavaRootType>): List<VirtualFile> =
        project.modules.flatMap { getModuleSourceRoots(it, types) }

    fun getModuleSourceRoots(module: Module, types: Set<JavaRootType>): List<VirtualFile> =
        ModuleRootManager.getInstance(module).getSourceRoots(types)

    fun getAllSourceRoots(project: Project, withResources: Boolean): List<VirtualFile> = getProjectSourceRoots(project,
        if (withResources) JavaModuleSourceRootTypes.SOURCES + JavaModuleSourceRootTypes.RESOURCES else JavaModuleSourceRootTypes.SOURCES)
}

object FileUtils {
    fun guessModuleNotGeneratedDir(module: Module): VirtualFile? = VirtualFile(module.dir)
}
