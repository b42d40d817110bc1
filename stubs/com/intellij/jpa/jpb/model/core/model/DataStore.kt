// Stand-in for the JPA plug-in's data store: a named database.
package com.intellij.jpa.jpb.model.core.model

data class DataStore(val name: String)
