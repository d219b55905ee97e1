/*
 * Registers DSL containers for signing configs, OS update settings, named updater-script command
 * sets and zip-signing entries, and after evaluation wires a task chain that builds signed OS
 * update zips from them. The cleanOsUpdate task deletes the output directory. generateZipStructure
 * extracts the update binaries and copies the configured contents into a temp tree,
 * generateUpdaterScript renders the script into that tree, and zipOsUpdatePackage zips it into an
 * unsigned archive. One signing task per zipsigning entry then writes a signed copy. Per-entry
 * aggregate tasks pull the chain in through dependsOn, and mustRunAfter fixes its order.
 */
package com.symbol.build.gradle

import com.symbol.build.gradle.internal.OsUpdateExtension
import com.symbol.build.gradle.internal.SigningExtension
import com.symbol.build.gradle.internal.UpdaterScriptExtension
import com.symbol.build.gradle.tasks.SigningTask
import com.symbol.build.gradle.tasks.UpdaterScript
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.tasks.Delete
import org.gradle.api.tasks.bundling.Zip
import org.gradle.internal.reflect.Instantiator

class CommonBuildPlugin extends BasePlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {

        // Elements are built through Gradle's Instantiator rather than a plain constructor so they
        // come out decorated; the assert checks they are ExtensionAware and can carry nested
        // extensions.
        project.extensions.signingConfigs = project.container(SigningExtension, { String name ->
            SigningExtension signing = project.gradle.services.get(Instantiator).newInstance(SigningExtension, name)

            assert signing instanceof ExtensionAware
            return signing
        })
        project.extensions.create('osupdate', OsUpdateExtension, project)
        // Nested under osupdate; only entries named defaultCommand, mountData or mountSystem are
        // read later, and entries with any other name are ignored.
        project.osupdate.extensions.updater_script = project.container(UpdaterScriptExtension, { String name ->
            UpdaterScriptExtension updater = project.gradle.services.get(Instantiator).newInstance(UpdaterScriptExtension, name, project)

            assert updater instanceof ExtensionAware

            return updater
        })
        project.osupdate.extensions.zipsigning = project.container(SigningExtension, { String name ->
            SigningExtension signing = project.gradle.services.get(Instantiator).newInstance(SigningExtension, name)

            assert signing instanceof ExtensionAware

            return signing
        })

        // Deferred until the build script has been evaluated, so the osupdate, updater_script and
        // zipsigning blocks are fully populated before tasks are derived from them.
        project.afterEvaluate {
            super.apply(project)
            // The inherited setup still runs, but no OS update tasks are created when there is
            // neither content nor any updater-script entry.
            if (project.osupdate.contents.isEmpty() && project.osupdate.updater_script.isEmpty()) return null

            def osUpdateOutputDir
            // A user-set osUpdateOutputDir wins; otherwise, for a project at /work/app, the
            // default is /work/app/build/outputs/osupdate.
            if(project.osupdate.hasProperty('osUpdateOutputDir')){
                project.ext.osUpdateOutputDir = project.osupdate.osUpdateOutputDir
            }
            else{
                project.ext.osUpdateOutputDir = "${project.getProjectDir().getAbsolutePath()}${File.separator}build${File.separator}outputs${File.separator}osupdate"
            }
            osUpdateOutputDir = "${project.ext.osUpdateOutputDir}"

            def osUpdateTempDir
            if(project.osupdate.hasProperty('osUpdateTempDir')){
                project.ext.osUpdateTempDir = project.osupdate.osUpdateTempDir
            }
            else{
                // The default temp tree sits inside the output directory, so cleanOsUpdate removes
                // it along with the zips.
                project.ext.osUpdateTempDir = "${osUpdateOutputDir}${File.separator}temp"
            }
            osUpdateTempDir = project.ext.osUpdateTempDir

            // Standard recovery-package location for update-binary and updater-script; the x86
            // binary goes into a parallel META-INF-X86 tree.
            def updateBinaryDir = "${osUpdateTempDir}${File.separator}META-INF${File.separator}com${File.separator}google${File.separator}android"
            def updateBinaryDirX86 = "${osUpdateTempDir}${File.separator}META-INF-X86${File.separator}com${File.separator}google${File.separator}android"

            def cleanOsUpdateFolder = project.tasks.create(name: 'cleanOsUpdate', type: Delete) {
                delete "${osUpdateOutputDir}"
            }

            // The leftShift operator attaches the closure as an execution-time action, so
            // extraction and copying happen only when the task runs. Each assert fails the task if
            // extracting a binary returns a false result.
            def generateZipStructure = project.tasks.create(name: 'generateZipStructure') << {
                assert (retreiveBinaryFileFromJar("update-binary", "${updateBinaryDir}", this))
                assert (retreiveBinaryFileFromJar("update-binary-x86", "${updateBinaryDirX86}", this))
                project.osupdate.contents.each { content ->
                    project.copy {
                        from "${content.from}"
                        into "${osUpdateTempDir}${File.separator}${content.to}"
                        // Each file copied from content.from is renamed to content.filename,
                        // whatever its original name.
                        rename { "${content.filename}" }
                    }
                }
            }

            def Map defaultCommand = [:]
            def Map mountData = [:]
            def Map mountSystem = [:]
            // Each map stays empty when its named entry is absent; container names are unique, so
            // each map is filled at most once.
            project.osupdate.updater_script.each { script ->
                if(script.name == 'defaultCommand'){
                    defaultCommand['delete'] = script.commands.delete
                    defaultCommand['package_extract_dir'] = script.commands.package_extract_dir
                    defaultCommand['assert_commands'] = script.commands.assert_commands
                    defaultCommand['commands'] = script.commands.commands
                }
                if(script.name == 'mountData'){
                    mountData['delete'] = script.commands.delete
                    mountData['package_extract_dir'] = script.commands.package_extract_dir
                    mountData['assert_commands'] = script.commands.assert_commands
                    mountData['commands'] = script.commands.commands
                }
                if(script.name == 'mountSystem') {
                    mountSystem['delete'] = script.commands.delete
                    mountSystem['package_extract_dir'] = script.commands.package_extract_dir
                    mountSystem['assert_commands'] = script.commands.assert_commands
                    mountSystem['commands'] = script.commands.commands
                }
            }

            def updaterScriptTask = project.tasks.create(name: 'generateUpdaterScript', type: UpdaterScript)
            updaterScriptTask.templateFileName = 'updater-script.template'
            // Written into the same directory as update-binary, which is why this task is ordered
            // after generateZipStructure.
            updaterScriptTask.outputFile = new File("${updateBinaryDir}${File.separator}updater-script")
            updaterScriptTask.updateZipTempLocation = osUpdateTempDir
            updaterScriptTask.defaultCommand = defaultCommand
            updaterScriptTask.mountData = mountData
            updaterScriptTask.mountSystem = mountSystem
            // Trace is forwarded only when the osupdate extension exposes such a property.
            if(project.osupdate.hasProperty('trace')){
                updaterScriptTask.trace = project.osupdate.trace ?: false
            }

            // Zips the whole temp tree; the signing tasks read this exact osupdate_unsigned.zip
            // path.
            def zipArtifacts = project.tasks.create(name: 'zipOsUpdatePackage', type: Zip) {
                destinationDir new File(osUpdateOutputDir)
                from "${osUpdateTempDir}"
                archiveName 'osupdate_unsigned.zip'
            }

            // mustRunAfter only orders tasks that are already scheduled and does not schedule
            // them. The per-entry dependsOn below pulls them in, giving the order clean, signing
            // setup, zip structure, updater script, zip, sign.
            assembleSigningTask.mustRunAfter cleanOsUpdateFolder

            generateZipStructure.mustRunAfter assembleSigningTask

            updaterScriptTask.mustRunAfter generateZipStructure

            zipArtifacts.mustRunAfter updaterScriptTask

            def osPackageMainTask = project.tasks.create(name: 'generateOsUpdateZip')
            osPackageMainTask.group = BasePlugin.SYMBOL_GROUP
            osPackageMainTask.description = "Generate OS Update Zip Package"
            // Any entry lacking a certificate or private key throws inside afterEvaluate, which
            // fails configuration of the whole project rather than just skipping that entry.
            project.osupdate.zipsigning.each { signing ->
                if( !(signing.certificate == null) && !(signing.privatekey == null)) {
                    def osPackageTask = project.tasks.create(name: "generateOsUpdateZipWith${signing.name.capitalize()}")
                    osPackageTask.group = SYMBOL_GROUP
                    osPackageTask.description = "Generate OS Update Zip Package with ${signing.name.capitalize()}"
                    osPackageMainTask.dependsOn(osPackageTask)
                    def zipSigningTask = project.tasks.create(name: "osUpdateKeySigningWith${signing.name.capitalize()}", type: SigningTask)
                    zipSigningTask.signingType = "OS_UPDATE"
                    zipSigningTask.inputFile = new File("${osUpdateOutputDir}${File.separator}osupdate_unsigned.zip")
                    zipSigningTask.certificateFile = new File(signing.certificate)
                    zipSigningTask.privateKeyFile = new File(signing.privatekey)
                    zipSigningTask.signApkJar = new File(getSignApkJarFile())
                    // For entry release with an empty outputFileName the result is
                    // <output>/release/osupdate.zip; otherwise the given file name is used in that
                    // folder.
                    zipSigningTask.outputFile = new File("${osUpdateOutputDir}${File.separator}${signing.name.toLowerCase()}${File.separator}${signing.outputFileName == '' ? 'osupdate.zip' : signing.outputFileName}")
                    zipSigningTask.mustRunAfter zipArtifacts
                    osPackageTask.dependsOn cleanOsUpdateFolder,assembleSigningTask,generateZipStructure,updaterScriptTask,zipArtifacts,zipSigningTask
                    osPackageMainTask.dependsOn osPackageTask
                }
                else{
                    throw new Exception("ERROR: OS Update Certificate File or Private Key file not in path or empty!!!")
                }
            }
        }
    }

    @Override
    protected String getFinalApkName() {
        // For an applicationId of com.example.app this yields com.example.app.apk.
        return "${project.android.defaultConfig.applicationId}.apk"
    }

}
