// Stand-in for the IDE's action event (host program): the data that the action is given.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.module.Module

class DataKey<T>(val name: String)

object PlatformDataKeys {
    val MODULE = DataKey<Module>("module")
}

class AnActionEvent(private val data: Map<DataKey<*>, Any>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = data[key] as T?
}
