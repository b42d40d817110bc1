// Stand-in for the JPA plug-in's general utilities.
package com.intellij.jpa.jpb.model.util

import com.intellij.openapi.module.Module
import com.intellij.psi.PsiDirectory

fun <T> Collection<T>.union(other: Collection<T>): Set<T> = LinkedHashSet(this).apply { addAll(other) }

fun PsiDirectory.module(): Module? = project.modules.firstOrNull { virtualFile.nioPath.startsWith(it.dir) }
