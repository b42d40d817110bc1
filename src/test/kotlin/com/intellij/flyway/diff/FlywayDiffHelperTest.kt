/*
 * Checks FlywayDiffHelper on small projects written to temporary folders: the next versioned name,
 * the migration files it finds, the folder it derives and the files it creates. Settings changed
 * through FlywayConfig's state apply to later helper calls on that same project.
 */
package com.intellij.flyway.diff

import com.intellij.flyway.core.util.FlywayConfig
import com.intellij.flyway.core.util.FlywayConfigInfo
import com.intellij.flyway.core.util.FlywayInfoProviderEP
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

const val MIGRATIONS = "src/main/resources/db/migration"

/** A project of one module in a new folder, with the given files (a name ending in '/' is a folder). */
fun projectWith(vararg files: Pair<String, String>): Module {
    val dir = Files.createTempDirectory("flyway")
    files.forEach { (name, text) ->
        val path = dir.resolve(name)
        // A name ending in '/' only makes the folder; for example, "src/main/resources/" gives an
        // empty folder.
        Files.createDirectories(if (name.endsWith("/")) path else path.parent)
        if (!name.endsWith("/")) Files.writeString(path, text)
    }
    return Module("app", Project(dir.toString()), dir)
}

class FlywayDiffHelperTest {

    private fun helper(module: Module) = FlywayDiffHelper.getInstance(module.project)

    @Test
    fun `next versioned name follows the highest existing version`() {
        val module = projectWith("$MIGRATIONS/V1__init.sql" to "", "$MIGRATIONS/V2__add_owner.sql" to "")
        // Existing versions 1 and 2 give 3; the default pattern is the bare increment, and the
        // name ends at the separator.
        assertEquals("V3__", helper(module).generateVersionedName(emptyList(), module))
        // Names passed in count as existing ones, so V4 lifts the next number to 5, even without a
        // .sql ending.
        assertEquals("V5__", helper(module).generateVersionedName(listOf("V4__more"), module))
        assertEquals("V6__", helper(module).generateVersionedName(listOf("V5__more.sql"), module))
    }

    @Test
    fun `naming rules`() {
        val module = projectWith("pom.xml" to "<project><version>2.1.0</version></project>",
            "$MIGRATIONS/V2.1.0.4__a.sql" to "", "$MIGRATIONS/V7__b.sql" to "", "$MIGRATIONS/R__views.sql" to "")
        val state = FlywayConfig.getInstance(module.project).state
        // The pom's version fills ${semVer}; V7__ follows another pattern and is skipped.
        state.flywayVersionPattern = "\${semVer}.\${increment}"
        // Of the names matching 2.1.0., the highest increment is 4, so 5 follows.
        assertEquals("V2.1.0.5__", helper(module).generateVersionedName(emptyList(), module))
        // Past the skipped names, the repeatable one ends the search with the start value.
        state.flywayVersionPattern = "1.\${increment:3:2:00}"
        // The arguments are start 3, step 2 and format 00, so the start value prints as 03.
        assertEquals("V1.03__", helper(module).generateVersionedName(emptyList(), module))
        // A pattern without the increment is returned as it is, even where that name exists.
        state.flywayVersionPattern = "7"
        assertEquals("V7__", helper(module).generateVersionedName(emptyList(), module))

        val withoutPom = projectWith("src/main/resources/" to "")
        FlywayConfig.getInstance(withoutPom.project).state.flywayVersionPattern = "\${semVer}.\${increment}"
        // With no pom.xml, the semVer part falls back to 0.0.1, and the first increment is 1.
        assertEquals("V0.0.1.1__", helper(withoutPom).generateVersionedName(emptyList(), withoutPom))
    }

    @Test
    fun `versioned migrations are found outside test roots`() {
        // The text file is not a migration, and the file under src/test/resources lies in a test
        // root.
        val module = projectWith("$MIGRATIONS/V1__init.sql" to "", "$MIGRATIONS/notes.txt" to "",
            "src/main/java/db/V2__java.sql" to "", "src/test/resources/db/V3__test.sql" to "")
        val expected = setOf("V1__init.sql", "V2__java.sql")
        assertEquals(expected, helper(module).findAllVersionedMigrationNames(module).map { it.rawResourceName }.toSet())
        assertEquals(expected, helper(module).findAllVersionedMigrationNames(null).map { it.rawResourceName }.toSet())
    }

    @Test
    fun `migrations folder is the classpath location under the first resource root`() {
        val module = projectWith("src/main/resources/application.properties" to
                "spring.flyway.locations=filesystem:/x,classpath:/db/custom")
        // filesystem:/x is skipped, and the classpath location's leading slash is dropped before
        // it is put under the resource root.
        assertEquals("${module.dir}/src/main/resources/db/custom", helper(module).generateFlywayDir())
    }

    @Test
    fun `folder rules`() {
        val module = projectWith("src/main/resources/application-a.properties" to "flyway.locations=filesystem:db/a",
            "src/main/resources/application.properties" to "flyway.locations=classpath:db/b, classpath:db/c")
        // filesystem:db/a is not taken, and the classpath: prefix is stripped from the first
        // classpath entry.
        assertEquals("db/b", helper(module).getFirstFlywayLocation())

        FlywayInfoProviderEP.EP_NAME.registerExtension(object : FlywayInfoProviderEP {
            override fun getFlywayConfigsForModule(module: Module) =
                if (module.name == "mod") listOf("flyway.conf" to FlywayConfigInfo("classpath:db/mod,classpath:db/other")) else emptyList()
        })
        // There is only a source root and no resource root, so the folder is put under
        // src/main/java.
        val sourcesOnly = projectWith("src/main/java/" to "")
        val other = Module("mod", sourcesOnly.project, sourcesOnly.dir)
        val sources = "${sourcesOnly.dir}/src/main/java"
        // The module's provider config wins, and its first location, db/mod, is taken.
        assertEquals("$sources/db/mod", helper(other).generateChangelogDirPath(AnActionEvent(mapOf<DataKey<*>, Any>(PlatformDataKeys.MODULE to other))))
        // With no module in the event, mod's provider locations are not used and the folder falls
        // back to db/migration.
        assertEquals("$sources/db/migration", helper(other).generateChangelogDirPath(AnActionEvent(emptyMap())))
    }

    @Test
    fun `migration file is created from the template`() {
        val module = projectWith()
        // The template's .sql extension is added to the name, and the SQL becomes the whole file
        // text.
        val file = helper(module).createMigrationFile(PsiDirectory(module.project, VirtualFile(module.dir)), "V1__init", "create table a;")!!
        assertEquals("V1__init.sql", file.virtualFile.name)
        assertEquals("create table a;", Files.readString(file.virtualFile.nioPath))
    }

    @Test
    fun `creating an existing migration gives null`() {
        val module = projectWith()
        val directory = PsiDirectory(module.project, VirtualFile(module.dir))
        helper(module).createMigrationFile(directory, "V1__init")
        // A second file of the same name gives null instead of an exception.
        assertNull(helper(module).createMigrationFile(directory, "V1__init"))
    }
}
