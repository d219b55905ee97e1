/*
 * Common base of the OS update plugins. apply keeps the project and creates the one task that
 * signs the release APK with the platform key into the file named by getFinalApkName; subclasses
 * call it from afterEvaluate, once the android extension and its release tasks exist. A project
 * without an android extension has no APK to sign, so there the task only orders the chain.
 */
package com.symbol.build.gradle

import com.symbol.build.gradle.tasks.SigningTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task

abstract class BasePlugin implements Plugin<Project> {

    static final String SYMBOL_GROUP = 'Symbol'

    Project project

    Task assembleWithPlatformKeyTask

    @Override
    void apply(Project project) {
        this.project = project
        if (!project.hasProperty('android')) {
            assembleWithPlatformKeyTask = project.tasks.create(name: 'assembleWithPlatformKey')
            return
        }
        Task zipalignRelease = project.tasks.getByName('zipalignRelease')
        SigningTask signingTask = project.tasks.create(name: 'assembleWithPlatformKey', type: SigningTask)
        signingTask.group = SYMBOL_GROUP
        signingTask.description = 'Sign the release APK with the platform key'
        signingTask.dependsOn zipalignRelease
        signingTask.inputFile = zipalignRelease.outputFile
        signingTask.outputFile = new File("${project.buildDir}${File.separator}outputs${File.separator}apk${File.separator}${getFinalApkName()}")
        signingTask.certificateFile = new File(System.getenv('PLATFORM_CERTIFICATE') ?: '')
        signingTask.privateKeyFile = new File(System.getenv('PLATFROM_PRIVATE_KEY') ?: '')
        signingTask.signApkJar = new File(getSignApkJarFile())
        assembleWithPlatformKeyTask = signingTask
    }

    Task getAssembleSigningTask() {
        return assembleWithPlatformKeyTask
    }

    protected abstract String getFinalApkName()

    protected String getSignApkJarFile() {
        return System.getenv('SIGN_APK_JAR') ?: ''
    }

    /**
     * Copies the classpath resource name from the plugin jar to dir/name.
     * @return true when the resource was found and written
     */
    boolean retreiveBinaryFileFromJar(String name, String dir, caller) {
        def resource = caller.getClass().getClassLoader().getResourceAsStream(name)
        if (resource == null) {
            return false
        }
        File target = new File(dir, name)
        target.parentFile.mkdirs()
        resource.withStream { target.bytes = it.bytes }
        return target.isFile()
    }
}
