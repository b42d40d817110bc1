// Stand-in for the IDE's file path utilities (host program).
package com.intellij.openapi.util.io

import java.nio.file.Path

object FileUtilRt {
    fun getExtension(fileName: String): String = fileName.substringAfterLast('.', "")
}

fun String.toNioPathOrNull(): Path? = runCatching { Path.of(this) }.getOrNull()

fun Path.toCanonicalPath(): String = normalize().toString().replace('\\', '/')
