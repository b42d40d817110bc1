// Stand-in for the JPA plug-in's ORM framework type.
package com.intellij.jpa.jpb.model.orm.model

interface OrmFramework
