// Stand-in for the IDE's read and write actions (host program): one thread, so each block just runs.
package com.intellij.openapi.application

fun <T> readAction(action: () -> T): T = action()

fun <T> edtWriteAction(action: () -> T): T = action()
