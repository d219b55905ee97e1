/*
 * Adds a release-only Gradle task that packages the app as a signed OS update zip. After the
 * project is evaluated, it runs the base plugin setup and then, for each release variant output,
 * creates tasks that clear the output folder, lay out a recovery zip tree, write the updater
 * script, zip the tree and sign it. The mustRunAfter links fix the order of these steps, and
 * generateOsUpdateZip depends on all of them. Certificate and key paths are read from environment
 * variables.
 */
package com.symbol.build.gradle

import com.symbol.build.gradle.tasks.SigningTask
import com.symbol.build.gradle.tasks.UpdaterScript

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Delete
import org.gradle.api.tasks.bundling.Zip

class DataWedgePlugin extends BasePlugin implements Plugin<Project> {

    /**
     * Maps each expected environment variable name to the hint text for setting it.
     */
    def environmentVarMap = [
            'OSUPDATE_CERTIFICATE'  : 'Set osupdate certificate location to your environment variable.',
            'OSUPDATE_PRIVATE_KEY'  : 'Set osupdate private key file path to your environment variable.',
            'PLATFORM_CERTIFICATE'  : 'Set platform certificate location to your environment variable.',
            'PLATFROM_PRIVATE_KEY'  : 'Set private key file path to your environment variable.',
            'SIGN_APK_JAR'          : 'Set location of signapk jar to your environment variable.',
    ]

    @Override
    void apply(Project project) {
        // The work is deferred until after evaluation so that values such as archivesBaseName and
        // versionName are already set.
        project.afterEvaluate {
            super.apply(project)

            // For a project at /p this gives /p/build/outputs/OsUpdate, with the zip tree built
            // under /p/build/outputs/OsUpdate/temp.
            def osUpdateOutputDir = "${project.getProjectDir().getAbsolutePath()}${File.separator}build${File.separator}outputs${File.separator}OsUpdate"
            def osUpdateTempDir = "${osUpdateOutputDir}${File.separator}temp"
            // This is the META-INF/com/google/android folder where Android recovery looks for
            // update-binary and updater-script.
            def updateBinaryDir = "${osUpdateTempDir}${File.separator}META-INF${File.separator}com${File.separator}google${File.separator}android"

            project.android.applicationVariants.all { variant ->
                if (variant.buildType.name == "release") {
                    variant.outputs.each { output ->
                        // The tasks read only assembleWithPlatformKeyTask, so one set serves every release output
                        if (project.tasks.findByName("generateOsUpdateZip")) return
                        def osPackageTask = project.tasks.create(name: "generateOsUpdateZip")
                        osPackageTask.group = SYMBOL_GROUP
                        osPackageTask.description = "Generate OS Update Zip Package"

                        def cleanOsUpdateFolder = project.tasks.create(name: "cleanOsUpdate", type: Delete) {
                            delete "${osUpdateOutputDir}"
                        }

                        // The << adds a doLast action, so the binary extraction and the APK copy
                        // run at execution time. The assert fails the build if extraction returns
                        // a false value. The APK lands as
                        // <archivesBaseName>/system/priv-app/DataWedgeApp.apk inside the temp
                        // tree.
                        def generateZipStructure = project.tasks.create(name: "generateZipStructure") << {
                            assert(retreiveBinaryFileFromJar("update-binary", "${updateBinaryDir}", this))
                            project.copy {
                                from "${assembleWithPlatformKeyTask.outputFile}"
                                into "${osUpdateTempDir}${File.separator}${project.archivesBaseName}${File.separator}system${File.separator}priv-app"
                                rename { "DataWedgeApp.apk" }
                            }
                        }

                        def updaterScriptTask = project.tasks.create(name: "generateUpdaterScript", type: UpdaterScript)
                        updaterScriptTask.templateFileName = "updater-script.template"
                        updaterScriptTask.mountData = [:]
                        updaterScriptTask.defaultCommand = [:]
                        updaterScriptTask.outputFile = new File("${updateBinaryDir}${File.separator}updater-script")
                        updaterScriptTask.updateZipTempLocation = osUpdateTempDir
                        // The source folder matches the copy destination in generateZipStructure,
                        // so the updater script extracts the APK to /system/priv-app on the
                        // device.
                        updaterScriptTask.mountSystem = [package_extract_dir: [[from: "${project.archivesBaseName}/system/priv-app", to: "/system/priv-app"]]]

                        // The zip is built from the temp folder, so META-INF and the
                        // <archivesBaseName> folder sit at the archive root.
                        def zipArtifacts = project.tasks.create(name: "zipOsUpdatePackage", type: Zip) {
                            destinationDir(new File(osUpdateOutputDir))
                            from("${osUpdateTempDir}")
                            archiveName('osUpdate_unsigned.zip')
                        }

                        def zipSigningTask = project.tasks.create(name: "osUpdateKeySigning", type: SigningTask)
                        // This path must match the folder and archiveName used by
                        // zipOsUpdatePackage.
                        zipSigningTask.inputFile = new File("${osUpdateOutputDir}${File.separator}osUpdate_unsigned.zip")
                        zipSigningTask.certificateFile = new File(getOSUpdateCertificateFile())
                        zipSigningTask.privateKeyFile = new File(getOSUpdatePrivateKeyFile())
                        zipSigningTask.signApkJar = new File(getSignApkJarFile())
                        zipSigningTask.outputFile = new File("${osUpdateOutputDir}${File.separator}osUpdate.zip")

                        // mustRunAfter only sets the order and does not schedule a task. The
                        // dependsOn on osPackageTask is what brings each of these tasks into the
                        // build.
                        zipSigningTask.mustRunAfter(zipArtifacts)
                        zipArtifacts.mustRunAfter(updaterScriptTask)
                        updaterScriptTask.mustRunAfter(generateZipStructure)
                        osPackageTask.dependsOn(cleanOsUpdateFolder, assembleWithPlatformKeyTask, generateZipStructure, updaterScriptTask, zipArtifacts, zipSigningTask)
                    }
                }
            }
        }
    }

    @Override
    protected String getFinalApkName() {
        // For example, archivesBaseName app with versionName 1.2.10-beta gives app_010210.apk.
        return "${project.archivesBaseName}_${getFormattedVersionName()}.apk"
    }

    // Drops any "-suffix" and pads each version segment to two digits, e.g. 1.2.10 -> 010210
    private String getFormattedVersionName() {
        // A segment that is not a number throws NumberFormatException. Segments of 10 or more are
        // kept as they are, so 1.100 gives 01100 and the result is not fixed-width.
        return project.versionName.split('-')[0].split('\\.').collect { Integer.parseInt(it) < 10 ? "0${it}" : "${it}" }.join('')
    }

    private String getOSUpdateCertificateFile() {
        // This returns an empty string when the variable is unset, so the problem shows up only
        // when the signing task uses the file.
        return System.getenv('OSUPDATE_CERTIFICATE') ?: ''
    }

    private String getOSUpdatePrivateKeyFile() {
        return System.getenv('OSUPDATE_PRIVATE_KEY') ?: ''
    }
}
