// Stand-in for the IDE's virtual file system (host program): files and folders of the disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

class VirtualFile(val nioPath: Path) {
    val path: String get() = nioPath.toString().replace('\\', '/')
    val name: String get() = nioPath.fileName.toString()
    val isDirectory: Boolean get() = Files.isDirectory(nioPath)
    val children: List<VirtualFile> get() = Files.list(nioPath).use { files -> files.sorted().map(::VirtualFile).toList() }
}

object VfsUtil {
    fun visitChildrenRecursively(file: VirtualFile, visitor: VirtualFileVisitor<*>) {
        // Ignores the visitor's Result, unlike the IDE, where SKIP_CHILDREN stops descent.
        visitor.visitFileEx(file)
        if (file.isDirectory) file.children.forEach { visitChildrenRecursively(it, visitor) }
    }
}

abstract class VirtualFileVisitor<T> {
    class Result

    abstract fun visitFileEx(file: VirtualFile): Result

    companion object {
        val CONTINUE = Result()
    }
}
