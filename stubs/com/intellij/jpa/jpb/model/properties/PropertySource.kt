// Stand-in for the JPA plug-in's property source: the properties of one file.
package com.intellij.jpa.jpb.model.properties

import java.util.Properties

class PropertySource(private val properties: Properties) {
    fun findProperty(name: String): Property? = properties.getProperty(name)?.let(::Property)

    class Property(val value: String)
}
