// Stand-in for the IDE's extension points (host program): the host registers extensions by name.
package com.intellij.openapi.extensions

class ExtensionPointName<T : Any>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T> get() = extensions[name].orEmpty().map { it as T }

    fun registerExtension(extension: T) {
        extensions.getOrPut(name) { mutableListOf() } += extension
    }

    private companion object {
        val extensions = HashMap<String, MutableList<Any>>()
    }
}
