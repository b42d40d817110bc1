// Stand-in for the IDE's module (host program): a named folder that joins its project.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import java.nio.file.Path

class Module(val name: String, val project: Project, val dir: Path) {
    init {
        project.modules += this
    }
}
