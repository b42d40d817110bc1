/*
 * Project-level service that creates Flyway migration files from a template and works out the
 * names and directories for new migrations. A versioned name is built from the configured prefix,
 * version pattern, separator and description, then rendered by the inner FlywayFormatterTemplate.
 * That template scans existing versioned migrations (collected from non-test source roots) and the
 * caller's script names, so the increment lands past the highest matching version. Directory paths
 * join the first resource (or else source) root with the first Flyway location. That location is
 * read from Spring property sources or from FlywayInfoProviderEP configs, falling back to
 * db/migration.
 */
package com.intellij.flyway.diff

import com.intellij.flyway.core.util.FlywayConfig
import com.intellij.flyway.core.util.FlywayInfoProviderEP
import com.intellij.flyway.core.util.ResourceName
import com.intellij.flyway.core.util.ResourceNameParser
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.fileTemplates.FileTemplateUtil
import com.intellij.jpa.jpb.model.backend.events.ExceptionEvent
import com.intellij.jpa.jpb.model.backend.props.SpringPropertiesConfiguration
import com.intellij.jpa.jpb.model.core.es.BuildVersion
import com.intellij.jpa.jpb.model.core.es.ExternalSystemInfo
import com.intellij.jpa.jpb.model.core.util.JpbVfsUtil
import com.intellij.jpa.jpb.model.properties.PropertySource
import com.intellij.jpa.jpb.model.util.union
import com.intellij.liquibase.orm.FormatterTemplate
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import java.util.regex.Pattern
import org.jetbrains.jps.model.java.JavaModuleSourceRootTypes
import org.jetbrains.jps.model.java.JavaResourceRootType
import org.jetbrains.jps.model.java.JavaSourceRootType

@Service(Service.Level.PROJECT)
class FlywayDiffHelper(val project: Project) {

    /**
     * The FlywayConfig state object is fetched once when the service is created; the naming
     * methods read prefix, pattern, separator and description from it on each call.
     */
    private val dbMigrationState = FlywayConfig.getInstance(project).state

    /**
     * Returns null when template creation fails, so callers must handle a missing file.
     */
    fun createMigrationFile(directory: PsiDirectory,
                            fileName: String,
                            source: String = "",
                            ): PsiFile? {
        val templateManager = FileTemplateManager.getInstance(project)
        val props = templateManager.defaultProperties.also {
            // The template can read the source text through the MIGRATION_SOURCE property.
            it.setProperty("MIGRATION_SOURCE", source)
        }
        val template = templateManager.getJ2eeTemplate(TEMPLATE_NAME)
        return try {
            FileTemplateUtil.createFromTemplate(template, fileName, props, directory).containingFile
        } catch (th: Exception) {
            // Any exception is posted to the project as an ExceptionEvent and swallowed rather
            // than rethrown.
            ExceptionEvent("Exception while trying to create flyway SQL migration file: '$fileName'", th).post(project)
            null
        }
    }

    /**
     * An unset version pattern falls back to the literal "1".
     */
    fun generateVersionedName(existScriptNames: Collection<String>, module: Module? = null): String {
        val pattern = dbMigrationState.flywayVersionPattern?: "1"

        // The build version is looked up only when the pattern references the semVer variable; if
        // none is found, 0.0.1 is used.
        val args = if (pattern.contains("\${$SEMANTIC_VERSION_VAR_NAME")) {
            val buildVersion = ExternalSystemInfo.findBuildVersion(project)

            mapOf(SEMANTIC_VERSION_VAR_NAME to (buildVersion ?: BuildVersion("0.0.1", 0, 0, 1)))
        } else emptyMap()

        // For example, prefix "V", pattern "1", separator "__" and description "init" give
        // "V1__init" before the template is rendered.
        val namePattern = dbMigrationState.flywayMigrationPrefixNN +
                    pattern +
                    dbMigrationState.flywayMigrationSeparatorNN +
                    (dbMigrationState.flywayMigrationDescription ?: "")

        // Rendering checks existScriptNames and the module's existing migrations so the increment
        // does not collide with a used version.
        return FlywayFormatterTemplate(module, namePattern, args, existScriptNames).run()
    }

    fun generateChangelogDirPath(event: AnActionEvent): String {
        // Uses the module from the action context when there is one, otherwise project-wide roots.
        return event.getData(PlatformDataKeys.MODULE)?.let { generateFlywayDir(it) } ?: generateFlywayDir()
    }

    fun generateFlywayDir(): String {
        // Resource roots are preferred; plain source roots are used only when the project has no
        // resource roots.
        val sourceRoots = JpbVfsUtil
            .getProjectSourceRoots(project, setOf(JavaResourceRootType.RESOURCE))
            .takeIf { it.isNotEmpty() } ?: JpbVfsUtil.getProjectSourceRoots(project, JavaModuleSourceRootTypes.SOURCES)

        val firstLocation = getFirstFlywayLocation()

        // With no roots at all, the bare relative location is returned; otherwise it is joined to
        // the first root's path with "/".
        return if (sourceRoots.isEmpty()) firstLocation
        else sourceRoots[0].path + "/" + firstLocation
    }

    fun generateFlywayDir(module: Module): String {
        val sourceRoots = findSourceRootsForChangelog(module)

        val firstLocation = getFirstFlywayLocation(module)
        if (sourceRoots.isEmpty()) return firstLocation

        return sourceRoots.first().path + "/" + firstLocation
    }

    private fun findSourceRootsForChangelog(module: Module): List<VirtualFile> {
        val moduleRM = ModuleRootManager.getInstance(module)

        // ifEmpty turns an empty list into null so the elvis falls back to source roots.
        return moduleRM.getSourceRoots(JavaModuleSourceRootTypes.RESOURCES).ifEmpty { null }
            ?: moduleRM.getSourceRoots(JavaModuleSourceRootTypes.SOURCES)
    }

    fun getFirstFlywayLocation(): String {
        return SpringPropertiesConfiguration.getInstance(project).loadAllPropertySources().let { propertySources ->
            findFlywayLocationInPropertySources(propertySources)
        } ?: FLYWAY_LOCATION_DEFAULT
    }

    private fun getFirstFlywayLocation(module: Module): String {
        // The sequence is lazy, so firstOrNull below stops once the first location is produced.
        val flywayConfigs = FlywayInfoProviderEP.all().asSequence()
            .flatMap { it.getFlywayConfigsForModule(module) }
            .map { p -> p.second }
        return flywayConfigs
            .flatMap {
                // Only the first comma-separated entry is used, with "classpath:" stripped:
                // "classpath:db/mig,filesystem:x" gives "db/mig". A non-classpath first entry is
                // returned unchanged.
                it.locations.split(",")
            }.firstOrNull() ?.removePrefix(CLASSPATH_PREFIX)
            ?: FLYWAY_LOCATION_DEFAULT
    }

    private fun findFlywayLocationInPropertySources(allPropertySources: List<PropertySource>): String? {
        // Property sources are checked in order, and in each one flyway.locations wins over
        // spring.flyway.locations.
        return allPropertySources.firstNotNullOfOrNull { propertySource ->
            val property = propertySource.findProperty(FLYWAY_LOCATION_PROP)
                ?: propertySource.findProperty(SPRING_FLYWAY_LOCATION_PROP)

            if (property != null) {
                val locations = property.value.split(",")
                    .mapNotNull { locationValue ->
                        val value = locationValue.trim()

                        // Only classpath entries are kept; other schemes are dropped.
                        if (value.startsWith(CLASSPATH_PREFIX)) {
                            value.substringAfter(CLASSPATH_PREFIX)
                        } else null
                    }

                // A leading slash is removed, so "classpath:/db/migration" yields "db/migration".
                // Because firstNotNullOfOrNull is inline, these returns exit the whole function. A
                // property with no classpath entries yields null, and the next source is tried.
                locations.firstOrNull()?.let { location ->
                    if (location.startsWith("/")) {
                        return location.substring(1)
                    } else return location
                }
            } else null
        }
    }

    fun findAllVersionedMigrationNames(module: Module?): Collection<ResourceName> {
        // The file index is used only to skip files in test source content.
        val fileIndex = module?.let { ModuleRootManager.getInstance(module).fileIndex }
                ?: ProjectFileIndex.getInstance(project)

        // If getModuleSourceRoots returns null, all project source roots are scanned instead.
        val sourceRoots = if (module != null) {
            JpbVfsUtil.getModuleSourceRoots(module, setOf(JavaSourceRootType.SOURCE, JavaResourceRootType.RESOURCE))
                ?: JpbVfsUtil.getAllSourceRoots(project, true)
        } else JpbVfsUtil.getAllSourceRoots(project, true)

        val result = mutableSetOf<ResourceName>()
        // Every file under each non-test root is visited; names that parse as resource names go
        // into a set, so duplicates collapse.
        sourceRoots.filter { !fileIndex.isInTestSourceContent(it) }.forEach { sourceRoot ->
            VfsUtil.visitChildrenRecursively(sourceRoot, object : VirtualFileVisitor<Void>() {
                override fun visitFileEx(file: VirtualFile): Result {
                    if (file.isDirectory) return CONTINUE

                    ResourceNameParser.parse(project, file.name)?.let { result.add(it) }

                    return CONTINUE
                }
            })
        }
        return result
    }

    /**
     * Inner class, so it can use the service's project and findAllVersionedMigrationNames.
     */
    inner class FlywayFormatterTemplate(val module: Module?, content: String, attributes: Map<String, Any>, private val existScriptNames: Collection<String>)
        : FormatterTemplate(content, attributes) {

        override fun processIncrementPattern(completeName: String, templateFormatter: TemplateFormatter): String {
            // Names without the increment placeholder need no version bump.
            if (!completeName.contains("\$INCREMENT_LOCATION\$")) {
                return completeName
            }

            val newStart = templateFormatter.incrementStart.toDouble()
            // The candidate name starts from incrementStart.
            val processedNewFileName = replaceIncrementValue(completeName, newStart, templateFormatter.incrementPattern)

            // names without an extension get a dummy suffix so that the parser accepts them
            val sortedVersionedMigrationNames = findAllVersionedMigrationNames(module).union(existScriptNames.map {
                if (FileUtilRt.getExtension(it).isBlank()) "${it}d.sql" else it }.mapNotNull {
                    // The list is sorted by version, highest first, so the loop sees the largest
                    // versions before smaller ones.
                    ResourceNameParser.parse(project, it) }).sortedByDescending { resourceName ->
                resourceName.version
            }

            // The candidate gets the same dummy suffix so it parses like the existing names.
            val newResourceName = ResourceNameParser.parse(project, "${processedNewFileName}d.sql")
            if (newResourceName != null) {
                val newVersion = newResourceName.version
                if (newVersion != null) {
                    val matchVersion = completePatternIncrementVersion(completeName)
                    for (existMigration in sortedVersionedMigrationNames) {
                        // An existing migration without a version ends the search and keeps the
                        // candidate.
                        val maxVersion = existMigration.version ?: return processedNewFileName
                        if (maxVersion < newVersion) {
                            // Once an existing version drops below the candidate, every later one
                            // is lower too, so the candidate is kept.
                            break
                        }
                        val matcher = matchVersion.matcher(existMigration.rawResourceName)
                        if (!matcher.find()) {
                            continue
                        }

                        if (1 <= matcher.groupCount()) {
                            val group = matcher.group(1)
                            group.toDoubleOrNull() ?.let {
                                // For example, with "V$INCREMENT_LOCATION$__init" and an existing
                                // "V3__y", the group captures "3". With incrementBy 1, 4.0 is
                                // rendered through incrementPattern.
                                return replaceIncrementValue(completeName, it + templateFormatter.incrementBy.toDouble(), templateFormatter.incrementPattern)
                            }
                        }
                    }
                }
            }
            return processedNewFileName
        }

        private fun completePatternIncrementVersion(name: String): Pattern {
            // Builds a regex for the part of the name before the separator, with the placeholder
            // turned into a numeric capture group.
            var nameForFilter = name.trim()
            val separator = FlywayConfig.getInstance(project).state.flywayMigrationSeparatorNN
            val separatorIndex = nameForFilter.indexOf(separator)
            // Without a separator, the whole trimmed name becomes the filter.
            if (separatorIndex != -1) {
                nameForFilter = nameForFilter.substring(0, separatorIndex)
                nameForFilter += separator
            }
            // Escaping happens first so only the escaped placeholder is replaced with regex
            // syntax; everything else matches literally.
            nameForFilter = StringUtil.escapeToRegexp(nameForFilter)
            val regexIncrementLocation = StringUtil.escapeToRegexp("\$INCREMENT_LOCATION\$")

            // The regex is anchored only at the start, so existing files with other descriptions
            // still match.
            return Pattern.compile("^" + nameForFilter.replace(regexIncrementLocation, "([0-9]+\\.?[0-9]*?)"))
        }
    }

    companion object {
        fun getInstance(project: Project): FlywayDiffHelper = project.service()

        /**
         * A version pattern containing ${semVer triggers the build-version lookup.
         */
        const val SEMANTIC_VERSION_VAR_NAME = "semVer"

        private const val TEMPLATE_NAME = "com.intellij.jpb.FlywayMigrationScript.sql"

        /**
         * Property keys are tried in this order within each property source.
         */
        private const val FLYWAY_LOCATION_PROP = "flyway.locations"
        private const val SPRING_FLYWAY_LOCATION_PROP = "spring.flyway.locations"
        private const val CLASSPATH_PREFIX = "classpath:"
        /**
         * Used whenever no location is configured or found.
         */
        private const val FLYWAY_LOCATION_DEFAULT = "db/migration"
    }
}
