// Stand-in for the IDE's PSI (host program): files and folders, each over its virtual file.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class PsiElement(val project: Project, val virtualFile: VirtualFile) {
    open val containingFile: PsiFile? get() = null
}

class PsiFile(project: Project, virtualFile: VirtualFile) : PsiElement(project, virtualFile) {
    override val containingFile: PsiFile get() = this
}

class PsiDirectory(project: Project, virtualFile: VirtualFile) : PsiElement(project, virtualFile)
