// Stand-in for the IDE's source root types (host program): each names its folder in the Maven layout.
package org.jetbrains.jps.model.java

open class JavaRootType(val path: String)

class JavaSourceRootType private constructor(path: String) : JavaRootType(path) {
    companion object {
        val SOURCE = JavaSourceRootType("src/main/java")
        val TEST_SOURCE = JavaSourceRootType("src/test/java")
    }
}

class JavaResourceRootType private constructor(path: String) : JavaRootType(path) {
    companion object {
        val RESOURCE = JavaResourceRootType("src/main/resources")
        val TEST_RESOURCE = JavaResourceRootType("src/test/resources")
    }
}

object JavaModuleSourceRootTypes {
    val SOURCES = setOf(JavaSourceRootType.SOURCE, JavaSourceRootType.TEST_SOURCE)
    val RESOURCES = setOf(JavaResourceRootType.RESOURCE, JavaResourceRootType.TEST_RESOURCE)
}
