/*
 * Registers Gradle tasks that turn the release build's aligned APK into a signed Android OS update
 * zip, and names the final APK after a zero-padded version string. Once the project is evaluated,
 * each release variant output gets a chain of tasks that stages files under
 * build/outputs/OsUpdate/temp, writes an updater-script, zips the staged tree and signs the zip.
 * The tasks hand work to one another only through fixed file paths, so the paths set in each task
 * must agree. The single aggregate task pulls in every step, and the mustRunAfter calls fix the
 * order in which they run.
 */
package com.symbol.build.gradle

import com.symbol.build.gradle.tasks.SigningTask
import com.symbol.build.gradle.tasks.UpdaterScript
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Delete
import org.gradle.api.tasks.bundling.Zip

class AndroidEMDKPlugin extends BasePlugin implements Plugin<Project> {

    /**
     * Maps each environment variable name to the message text that asks the user to set it.
     */
    def environmentVarMap = [
            "OSUPDATE_CERTIFICATE" : "Set osupdate certificate location to your environment variable.",
            "OSUPDATE_PRIVATE_KEY" : "Set osupdate private key file path to your environment variable.",
            "PLATFORM_CERTIFICATE" : "Set platform certificate location to your environment variable.",
            "PLATFROM_PRIVATE_KEY" : "Set private key file path to your environment variable.",
            "SIGN_APK_JAR" : "Set location of signapk jar to your environment variable."
    ]

    @Override
    void apply(Project project) {

        project.afterEvaluate {

            // Runs inside afterEvaluate so the android extension's variants and the project's
            // properties are already configured when they are read below.
            super.apply(project)

            def osUpdateOutputDir  = "${project.getProjectDir().getAbsolutePath()}${File.separator}build${File.separator}outputs${File.separator}OsUpdate"
            def osUpdateTempDir  = "${osUpdateOutputDir}${File.separator}temp"
            // Follows the META-INF/com/google/android layout in which recovery looks for
            // update-binary and updater-script.
            def updateBinaryDir  = "${osUpdateTempDir}${File.separator}META-INF${File.separator}com${File.separator}google${File.separator}android"

            // The all method also runs the closure for variants added later; only release builds
            // get OS update tasks.
            project.android.applicationVariants.all { variant ->
                if (variant.buildType.name == "release") {

                    variant.outputs.each { output ->
                        // The tasks read only assembleWithPlatformKeyTask, so one set serves every release output
                        if (project.tasks.findByName('generateOsUpdateZip')) return

                        def osPackageTask = project.tasks.create(name: 'generateOsUpdateZip')

                        osPackageTask.group = SYMBOL_GROUP
                        osPackageTask.description = 'Generate OS Update Zip Package'

                        //Delete task to cleanup previous os update files
                        def cleanOsUpdateFolder = project.tasks.create(name: "cleanOsUpdate", type: Delete) {
                            delete "${osUpdateOutputDir}"
                        }

                        // Generate directory tree to zip
                        def generateZipStructure = project.tasks.create(name: "generateZipStructure")  << {

                            //Retrieve update-binary from jar
                            assert retreiveBinaryFileFromJar("update-binary", "${updateBinaryDir}", this)

                            //Copy aligned app to system/priv-app under temp
                            project.copy {
                                from "${assembleWithPlatformKeyTask.outputFile}"
                                into "${osUpdateTempDir}${File.separator}${project.archivesBaseName}${File.separator}system${File.separator}priv-app"
                                rename { 'AndroidEMDKService.apk' }
                            }
                        }

                        // Generate updater-script for the package
                        def updaterScriptTask = project.tasks.create(name: "generateUpdaterScript", type: UpdaterScript)
                        updaterScriptTask.templateFileName = "updater-script.template"
                        updaterScriptTask.mountData = [:]
                        updaterScriptTask.defaultCommand = [:]
                        updaterScriptTask.outputFile = new File("${updateBinaryDir}${File.separator}updater-script")
                        updaterScriptTask.updateZipTempLocation = osUpdateTempDir
                        updaterScriptTask.mountSystem = [package_extract_dir: [
                                ["from" : "${project.archivesBaseName}/system/priv-app", "to" : "/system/priv-app"]
                        ]]

                        def zipArtifacts = project.tasks.create(name: "zipOsUpdatePackage", type: Zip) {
                            destinationDir new File(osUpdateOutputDir)
                            from "${osUpdateTempDir}"
                            archiveName 'osUpdate_unsigned.zip'
                        }

                        // Sign task to sign zip with osupdate key
                        def zipSigningTask = project.tasks.create(name: "osUpdateKeySigning",type: SigningTask)
                        zipSigningTask.inputFile = new File("${osUpdateOutputDir}${File.separator}osUpdate_unsigned.zip")
                        // An unset variable yields an empty path here, so signing is set up
                        // without a certificate location.
                        zipSigningTask.certificateFile = new File(getOSUpdateCertificateFile())
                        zipSigningTask.privateKeyFile  = new File(getOSUpdatePrivateKeyFile())
                        zipSigningTask.signApkJar = new File(getSignApkJarFile())
                        zipSigningTask.outputFile = new File("${osUpdateOutputDir}${File.separator}osUpdate.zip")

                        // mustRunAfter only orders the tasks and does not pull any in: the order
                        // is zip structure, then updater-script, then zip, then signing. The
                        // dependsOn line below is what makes them run.
                        zipSigningTask.mustRunAfter(zipArtifacts)
                        zipArtifacts.mustRunAfter(updaterScriptTask)
                        updaterScriptTask.mustRunAfter(generateZipStructure)

                        //Make the OS update package task depend on all steps
                        osPackageTask.dependsOn cleanOsUpdateFolder, assembleWithPlatformKeyTask, generateZipStructure, updaterScriptTask, zipArtifacts, zipSigningTask
                    }
                }
            }
        }
    }

    @Override
    protected String getFinalApkName() {
        // For archivesBaseName app and versionName 1.2.10-beta this gives app_010210.apk.
        return "${project.archivesBaseName}_${getFormattedVersionName()}.apk"
    }

    // Zero-pads each numeric part of the version name (before any '-') to two digits
    private String getFormattedVersionName() {
        // Drops any suffix after the first dash, then pads each dot-separated part below 10 to two
        // digits. A non-numeric part makes parseInt throw NumberFormatException.
        return project.versionName.split('-')[0].split('\\.').collect {
            Integer.parseInt(it) < 10 ? "0${it}" : "${it}"
        }.join('')
    }

    private String getOSUpdateCertificateFile() {
        // The Elvis operator returns an empty string when the variable is unset or empty.
        return System.getenv("OSUPDATE_CERTIFICATE") ?: ''
    }

    private String getOSUpdatePrivateKeyFile() {
        return System.getenv("OSUPDATE_PRIVATE_KEY") ?: ''
    }
}
