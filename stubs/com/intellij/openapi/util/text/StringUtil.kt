// Stand-in for the IDE's string utilities (host program).
package com.intellij.openapi.util.text

object StringUtil {
    fun escapeToRegexp(text: String): String = text.replace(Regex("[\\\\.^$*+?()\\[\\]{}|]")) { "\\" + it.value }
}
