// Stand-in for the JPA plug-in's exception events: posting one writes it to stderr.
package com.intellij.jpa.jpb.model.backend.events

import com.intellij.openapi.project.Project

class ExceptionEvent(val message: String, val cause: Throwable) {
    fun post(project: Project) = System.err.println("$message: $cause")
}
