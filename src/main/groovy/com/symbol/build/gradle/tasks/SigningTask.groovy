/*
 * Signs inputFile into outputFile by running the platform signing tool:
 * java -jar signApkJar [-w] certificate privatekey input output. The -w (whole file) flag is passed
 * for OS update zips. A non-zero exit of the tool fails the build.
 */
package com.symbol.build.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

class SigningTask extends DefaultTask {

    @InputFile
    File inputFile

    @OutputFile
    File outputFile

    @InputFile
    File certificateFile

    @InputFile
    File privateKeyFile

    @InputFile
    File signApkJar

    @Input
    @Optional
    String signingType

    @TaskAction
    void sign() {
        List<String> command = ['-jar', getSignApkJar().path]
        if (getSigningType() == 'OS_UPDATE') {
            command << '-w'
        }
        command.addAll([getCertificateFile().path, getPrivateKeyFile().path, getInputFile().path, getOutputFile().path])
        project.exec {
            executable 'java'
            args command
        }
    }
}
