/*
 * Registers an "osupdate" extension that holds a named container of updater script blocks, and
 * creates the update tasks only once the project has been evaluated. If any block exists, it adds
 * a Delete task for the update-binary directory and a generateUpdaterScript task. That task
 * receives the commands of the blocks named defaultCommand, mountData and mountSystem. Blocks with
 * any other name are not passed on. Task setup waits for afterEvaluate so that the container holds
 * the blocks the build script declares.
 */
package com.symbol.build.gradle

import com.symbol.build.gradle.internal.OsUpdateExtension
import com.symbol.build.gradle.internal.UpdaterScriptExtension
import com.symbol.build.gradle.tasks.UpdaterScript

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.tasks.Delete
import org.gradle.internal.reflect.Instantiator

/**
 * A Gradle plugin creating the updater script for an OS update.
 */
class UpdaterScriptPlugin implements Plugin<Project> {

    void apply(Project project) {
        project.extensions.create("osupdate", OsUpdateExtension,project)
        // Each element is built through Gradle's Instantiator so that it is decorated as
        // ExtensionAware, which the assert then checks.
        project.osupdate.extensions.updater_script = project.container(UpdaterScriptExtension) { String name ->
			println name
            UpdaterScriptExtension updater = project.gradle.services.get(Instantiator).newInstance(UpdaterScriptExtension, name, project)
            assert(updater instanceof ExtensionAware)
            return updater
        }

		project.afterEvaluate {

			println project.osupdate
			println project.osupdate.updater_script.isEmpty()

			// A build script that declares no updater_script entries gets neither task.
			if(!project.osupdate.updater_script.isEmpty()) {

			println "CHECKPOINT1"

			def osUpdateTempDir = "${project.buildDir}${File.separator}outputs${File.separator}osupdate${File.separator}temp"
			def updateBinaryDir = "${osUpdateTempDir}${File.separator}META-INF${File.separator}com${File.separator}google${File.separator}android"


			//Setup Clean Task
			project.tasks.create(name:"cleanOsUpdate",type:Delete) {
				delete("${updateBinaryDir}")
			}

			// Each map stays empty if its named block is missing, and the task still receives that
			// empty map.
			Map defaultCommand = [:]
			Map mountData = [:]
			Map mountSystem = [:]

			println "CHECKPOINT2"

			project.osupdate.updater_script.each { script ->
				if(script.name == "defaultCommand") {
					defaultCommand['delete'] = script.commands.delete
					defaultCommand['package_extract_dir'] = script.commands.package_extract_dir
					defaultCommand['assert_commands'] = script.commands.assert_commands
					defaultCommand['commands'] = script.commands.commands
				}

				if(script.name == "mountData") {
					mountData['delete'] = script.commands.delete
					mountData['package_extract_dir'] = script.commands.package_extract_dir
					mountData['assert_commands'] = script.commands.assert_commands
					mountData['commands'] = script.commands.commands
				}

				if(script.name == "mountSystem") {
					mountSystem['delete'] = script.commands.delete
					mountSystem['package_extract_dir'] = script.commands.package_extract_dir
					mountSystem['assert_commands'] = script.commands.assert_commands
					mountSystem['commands'] = script.commands.commands
				}
			}

			/** Setup Generate Task **/
			def updaterScriptTask = project.tasks.create(name:"generateUpdaterScript", type: UpdaterScript)

			//Template
			updaterScriptTask.templateFileName = "updater-script.template"

			//Output
			updaterScriptTask.outputFile = new File("${updateBinaryDir}${File.separator}updater-script")
			updaterScriptTask.updateZipTempLocation = osUpdateTempDir
			// The three maps hold the same four keys, copied from the matching block's commands.
			updaterScriptTask.defaultCommand = defaultCommand
			updaterScriptTask.mountData = mountData
			updaterScriptTask.mountSystem = mountSystem

			updaterScriptTask.trace = false
			updaterScriptTask.group = "OsUpdate Tasks"
			updaterScriptTask.description = "Generate Updater Script"

			}
		}

    }

}
