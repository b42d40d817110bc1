// Stand-in for the JPA plug-in's Spring properties: each application*.properties of the resource roots.
package com.intellij.jpa.jpb.model.backend.props

import com.intellij.jpa.jpb.model.core.util.JpbVfsUtil
import com.intellij.jpa.jpb.model.properties.PropertySource
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.util.Properties
import org.jetbrains.jps.model.java.JavaResourceRootType

class SpringPropertiesConfiguration(private val project: Project) {
    fun loadAllPropertySources(): List<PropertySource> = JpbVfsUtil.getProjectSourceRoots(project, setOf(JavaResourceRootType.RESOURCE))
        .flatMap { root -> root.children.filter { it.name.startsWith("application") && it.name.endsWith(".properties") } }
        .map { file -> PropertySource(Properties().apply { Files.newBufferedReader(file.nioPath).use { load(it) } }) }

    companion object {
        fun getInstance(project: Project): SpringPropertiesConfiguration = project.service()
    }
}
