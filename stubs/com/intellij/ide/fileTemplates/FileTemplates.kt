// Stand-in for the IDE's file templates (host program): classpath templates filled from properties.
package com.intellij.ide.fileTemplates

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.util.Properties

class FileTemplate(val extension: String, val text: String)

class FileTemplateManager {
    /**
     * Always empty in this stub, unlike the IDE, which fills default template properties such as
     * the user name and the date.
     */
    val defaultProperties: Properties get() = Properties()

    fun getJ2eeTemplate(templateName: String) = FileTemplate(templateName.substringAfterLast('.'),
        javaClass.getResource("/fileTemplates/j2ee/$templateName.ft")!!.readText())

    companion object {
        fun getInstance(project: Project): FileTemplateManager = project.service()
    }
}

object FileTemplateUtil {
    fun createFromTemplate(template: FileTemplate, fileName: String, props: Properties, directory: PsiDirectory): PsiElement {
        val text = Regex("\\$\\{(\\w+)}").replace(template.text) { props.getProperty(it.groupValues[1]) ?: it.value }
        val name = if (fileName.endsWith(".${template.extension}")) fileName else "$fileName.${template.extension}"
        val file = Files.writeString(directory.virtualFile.nioPath.resolve(name), text, StandardOpenOption.CREATE_NEW)
        return PsiFile(directory.project, VirtualFile(file))
    }
}
