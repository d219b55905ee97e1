/*
 * Builds a SemanticVersion and exposes it on the project as the extra properties versionName,
 * formatted major.minor.patch.build, and semanticVersion, a map of those four parts. Projects with
 * an android property take the version from a VERSION_NAME project property when one is set,
 * otherwise from version.properties in the root directory, and they also get an integer
 * versionCode.
 */
package com.symbol.build.gradle

import com.symbol.build.gradle.internal.SemanticVersion
import org.gradle.api.Plugin
import org.gradle.api.Project

class VersionPlugin implements Plugin<Project> {

    /**
     * Apply this plugin to the given project.
     *
     * @param project The project to apply this plugin against.
     */
    @Override
    void apply(Project project) {
        project.configure(project) {
            if (it.hasProperty("android")) {
                def version = null

                // VERSION_NAME takes precedence over version.properties, but only on this Android
                // branch.
                if(project.hasProperty("VERSION_NAME")) {
                    String version_name = project.getProperty("VERSION_NAME")
                    version = new SemanticVersion(version_name)
                }
                else {
                    File versionFile  = new File("${project.rootDir.path}${File.separator}version.properties")
                    version = new SemanticVersion(versionFile)
                }

                project.ext.versionName = "${version.major}.${version.minor}.${version.patch}.${version.build}"
                project.ext.versionCode = version.versionCode

                project.ext.set("semanticVersion", ["major": version.major, "minor": version.minor, "patch": version.patch, "build": version.build])
            }
            else  {
                // Non-Android projects always read the file, ignore VERSION_NAME and get no
                // versionCode.
                File versionFile = new File("${project.rootDir.path}${File.separator}version.properties")
                def ver = new SemanticVersion(versionFile)

                project.ext.versionName = "${ver.major}.${ver.minor}.${ver.patch}.${ver.build}"
                project.ext.set("semanticVersion", ["major": ver.major, "minor": ver.minor, "patch": ver.patch, "build": ver.build])
            }
        }
    }
}
