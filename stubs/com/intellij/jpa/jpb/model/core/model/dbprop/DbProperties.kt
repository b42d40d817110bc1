// Stand-in for the JPA plug-in's database properties: the database, by Liquibase's short name.
package com.intellij.jpa.jpb.model.core.model.dbprop

data class DbProperties(val dbms: String)
