// Stand-in for the JPA plug-in's build system info: the version that the project's pom.xml declares.
package com.intellij.jpa.jpb.model.core.es

import com.intellij.openapi.project.Project
import com.intellij.psi.xml.XmlTag
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

data class BuildVersion(val version: String, val major: Int, val minor: Int, val patch: Int) {
    override fun toString() = version
}

object ExternalSystemInfo {
    fun findBuildVersion(project: Project): BuildVersion? {
        val pom = File(project.basePath, "pom.xml").takeIf { it.isFile } ?: return null
        val root = XmlTag(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom).documentElement)
        val version = root.findSubTags("version").firstOrNull()?.element?.textContent?.trim() ?: return null
        val numbers = version.split('.', '-').map { it.toIntOrNull() ?: 0 } + listOf(0, 0, 0)
        return BuildVersion(version, numbers[0], numbers[1], numbers[2])
    }
}
