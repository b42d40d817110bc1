// Stand-in for the IDE's project (host program): a folder with its modules and its light services.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

class Project(val basePath: String) {
    val modules = mutableListOf<Module>()
    private val services = HashMap<Class<*>, Any>()

    fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
        serviceClass.constructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
            ?.newInstance(this) ?: serviceClass.getConstructor().newInstance()
    })
}

fun Project.guessProjectDir(): VirtualFile? = VirtualFile(Path.of(basePath))
