/*
 * Adds Gradle tasks that turn a release build of the app into a signed OS update zip. Setup waits
 * until the project is evaluated, then wires tasks for each output of a release variant. The tasks
 * clear the output folder, lay the package out in a temp directory, write an updater-script next
 * to the extracted update-binary, zip the temp directory and sign the zip. The generateOsUpdateZip
 * task does no work itself: its dependsOn list pulls the others in, and mustRunAfter links fix
 * their order.
 */
package com.symbol.build.gradle

import com.symbol.build.gradle.tasks.SigningTask
import com.symbol.build.gradle.tasks.UpdaterScript

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Delete
import org.gradle.api.tasks.bundling.Zip

class EnterpriseKeyboardPlugin extends BasePlugin implements Plugin<Project> {
    void apply(Project project) {
        // The android extension and its variants are read only after evaluation, and the inherited
        // setup in super.apply also runs at this point rather than when the plugin is first
        // applied.
        project.afterEvaluate {
            super.apply(project)

            def productName = 'enterprisekeyboard'
            // Every path hangs off the project directory; for /work/app this gives
            // /work/app/build/outputs/osupdate, with temp below it and META-INF/com/google/android
            // below temp, where Android recovery packages keep update-binary and updater-script.
            def osUpdateOutputDir = "${project.getProjectDir().getAbsolutePath()}${File.separator}build${File.separator}outputs${File.separator}osupdate"
            def osUpdateTempDir = "${osUpdateOutputDir}${File.separator}temp"
            def updateBinaryDir = "${osUpdateTempDir}${File.separator}META-INF${File.separator}com${File.separator}google${File.separator}android"
            // The other files the update installs are not built by this project; they are taken by
            // their installed names from the prebuilt folder beside the build script.
            def prebuiltDir = "${project.getProjectDir().getAbsolutePath()}${File.separator}prebuilt"

            // all runs the closure for variants that already exist and for any added later.
            project.android.applicationVariants.all { variant ->

                if (variant.buildType.name != 'release') {
                    // Only the release build type gets OS update tasks; every other variant
                    // returns here with nothing added.
                    return
                }

                variant.outputs.each { output ->
                    // The tasks read only assembleWithPlatformKeyTask, so one set serves every release output
                    if (project.tasks.findByName('generateOsUpdateZip')) return

                    def osPackageTask = project.tasks.create(name: 'generateOsUpdateZip')
                    osPackageTask.group = SYMBOL_GROUP
                    osPackageTask.description = "Generate OS Update Zip Package"

                    // Deletes the whole osupdate folder, so the temp tree and any earlier unsigned
                    // or signed zip are removed together.
                    def cleanOsUpdateFolder = project.tasks.create(name: 'cleanOsUpdate', type: Delete) {
                        delete("${osUpdateOutputDir}")
                    }

                    // Lays out the files of the OS update package in the temp directory
                    def generateZipStructure = project.tasks.create(name: 'generateZipStructure') << {
                        // If extracting update-binary from the jar returns a false result, the
                        // assert throws and the task fails before any file is copied.
                        assert retreiveBinaryFileFromJar('update-binary', "${updateBinaryDir}", this)

                        // Each target folder under the productName directory mirrors a from entry
                        // in packageExtractDir below, so renaming or moving one of these folders
                        // means changing that list as well.
                        project.copy {
                            from "${assembleWithPlatformKeyTask.outputFile}"
                            into "${osUpdateTempDir}${File.separator}${productName}${File.separator}system${File.separator}priv-app${File.separator}com.symbol.mxmf.csp.enterprisekeyboard"
                            rename {
                                'com.symbol.mxmf.csp.enterprisekeyboard.apk'
                            }
                        }

                        project.copy {
                            from "${prebuiltDir}${File.separator}com.symbol.mxmf.csp.personaldictionary.apk"
                            into "${osUpdateTempDir}${File.separator}${productName}${File.separator}system${File.separator}priv-app${File.separator}com.symbol.mxmf.csp.personaldictionary"
                            rename {
                                'com.symbol.mxmf.csp.personaldictionary.apk'
                            }
                        }

                        project.copy {
                            from "${prebuiltDir}${File.separator}libjni_latinime_enterprisekeyboard.so"
                            into "${osUpdateTempDir}${File.separator}${productName}${File.separator}system${File.separator}lib"
                            rename {
                                'libjni_latinime_enterprisekeyboard.so'
                            }
                        }

                        project.copy {
                            from "${prebuiltDir}${File.separator}EnterpriseKeyboard.dsd"
                            into "${osUpdateTempDir}${File.separator}${productName}${File.separator}system${File.separator}etc${File.separator}mx${File.separator}cspmgr${File.separator}dsd"
                            rename {
                                'EnterpriseKeyboard.dsd'
                            }
                        }

                        project.copy {
                            from "${prebuiltDir}${File.separator}PersonalDictionary.dsd"
                            into "${osUpdateTempDir}${File.separator}${productName}${File.separator}system${File.separator}etc${File.separator}mx${File.separator}cspmgr${File.separator}dsd"
                            rename {
                                'PersonalDictionary.dsd'
                            }
                        }

                        project.copy {
                            from "${prebuiltDir}${File.separator}EnterpriseKeyboard.xml"
                            into "${osUpdateTempDir}${File.separator}${productName}${File.separator}system${File.separator}etc${File.separator}mx${File.separator}cspmgr${File.separator}xml"
                            rename {
                                'EnterpriseKeyboard.xml'
                            }
                        }

                        project.copy {
                            from "${prebuiltDir}${File.separator}PersonalDictionary.xml"
                            into "${osUpdateTempDir}${File.separator}${productName}${File.separator}system${File.separator}etc${File.separator}mx${File.separator}cspmgr${File.separator}xml"
                            rename {
                                'PersonalDictionary.xml'
                            }
                        }
                    }

                    // The script is written into updateBinaryDir, so it sits beside update-binary
                    // where the recovery tool expects it.
                    def updaterScriptTask = project.tasks.create(name: "generateUpdaterScript", type: UpdaterScript)
                    updaterScriptTask.templateFileName = "updater-script.template"
                    // The delete list goes in mountData, because those files live on the /data
                    // partition.
                    updaterScriptTask.defaultCommand = [:]
                    updaterScriptTask.outputFile = new File("${updateBinaryDir}${File.separator}updater-script")
                    updaterScriptTask.updateZipTempLocation = osUpdateTempDir
                    updaterScriptTask.mountData = [delete: [
                            "/data/data/com.symbol.mxmf/shared_prefs/MMFW_Prefs.xml",
                            "/data/data/com.symbol.mxmf.csp.cspmgr/databases/cspdata.db",
                            "/data/data/com.symbol.mxmf.csp.cspmgr/databases/cspdata.db-journal"] as String[]]
                    // Each from path is relative to the zip root, which is the temp directory, and
                    // each to path is a location on the device.
                    updaterScriptTask.mountSystem = [package_extract_dir: [
                            ["from": "enterprisekeyboard/system/priv-app/com.symbol.mxmf.csp.enterprisekeyboard", "to": "/system/priv-app"],
                            ["from": "enterprisekeyboard/system/priv-app/com.symbol.mxmf.csp.personaldictionary", "to": "/system/priv-app"],
                            ["from": "enterprisekeyboard/system/lib", "to": "/system/lib"],
                            ["from": "enterprisekeyboard/system/etc", "to": "/system/etc"]
                    ]]

                    // Zipping osUpdateTempDir puts that folder's contents at the archive root,
                    // which is the layout the relative from paths above assume.
                    def zipArtifacts = project.tasks.create(name: "zipOsUpdatePackage", type: Zip) {
                        destinationDir(new File(osUpdateOutputDir))
                        from("${osUpdateTempDir}")
                        archiveName("osUpdate_unsigned.zip")
                    }

                    def zipSigningTask = project.tasks.create(name: "osUpdateKeySigning", type: SigningTask)
                    zipSigningTask.signingType = 'OS_UPDATE'
                    // This name has to match archiveName in zipOsUpdatePackage; otherwise the
                    // signer reads a file that was never produced.
                    zipSigningTask.inputFile = new File("${osUpdateOutputDir}${File.separator}osUpdate_unsigned.zip")
                    // The certificate and key paths are read from the environment while the build
                    // is being configured, through the helpers at the end of the class.
                    zipSigningTask.certificateFile = new File(getOSUpdateCertificateFile())
                    zipSigningTask.privateKeyFile = new File(getOSUpdatePrivateKeyFile())
                    zipSigningTask.signApkJar = new File(getSignApkJarFile())
                    zipSigningTask.outputFile = new File("${osUpdateOutputDir}${File.separator}osupdate.zip")

                    // mustRunAfter only orders tasks that are already scheduled; the dependsOn
                    // below schedules them, and these three links give the order structure,
                    // script, zip, sign.
                    zipSigningTask.mustRunAfter zipArtifacts
                    zipArtifacts.mustRunAfter updaterScriptTask
                    updaterScriptTask.mustRunAfter generateZipStructure

                    // Running generateOsUpdateZip pulls in every step listed here, including the
                    // platform-key assemble task whose output feeds the copies.
                    osPackageTask.dependsOn cleanOsUpdateFolder, assembleWithPlatformKeyTask, generateZipStructure, updaterScriptTask, zipArtifacts, zipSigningTask

                }
            }
        }
    }

    /**
     * Overrides the inherited hook for the APK file name, so an applicationId of com.example.kbd
     * gives com.example.kbd.apk.
     */
    @Override
    protected String getFinalApkName() {
        return "${project.android.defaultConfig.applicationId}.apk"
    }

    private String getOSUpdateCertificateFile() {
        // The elvis operator returns an empty string when OSUPDATE_CERTIFICATE is unset or empty.
        return System.getenv("OSUPDATE_CERTIFICATE") ?:""
    }

    private String getOSUpdatePrivateKeyFile() {
        // This works the same way for OSUPDATE_PRIVATE_KEY: an unset or empty variable gives an
        // empty string.
        return System.getenv("OSUPDATE_PRIVATE_KEY") ?:""
    }
}
