package com.symbol.build.gradle

import java.util.zip.ZipFile

/**
 * Runs the installed Gradle on a build folder the way a user does, with the environment the
 * README gives: the test keys of examples/keys and the signing stand-in built by Maven.
 */
class GradleRun {

    static final File ROOT = new File(System.getProperty('user.dir'))
    static final String CERTIFICATE = new File(ROOT, 'examples/keys/testkey.x509.pem').path
    static final String PRIVATE_KEY = new File(ROOT, 'examples/keys/testkey.pk8').path

    int exitCode
    String output

    static File example(String name) {
        return new File(ROOT, "examples/${name}")
    }

    // Deletes the folder's earlier build output first, so every file checked is this run's
    static GradleRun run(File dir, String... tasks) {
        new File(dir, 'build').deleteDir()
        def builder = new ProcessBuilder(['gradle', '--offline', '-q', '--no-daemon'] + tasks.toList())
        builder.directory(dir).redirectErrorStream(true)
        builder.environment().putAll([
                OSUPDATE_CERTIFICATE: CERTIFICATE,
                OSUPDATE_PRIVATE_KEY: PRIVATE_KEY,
                PLATFORM_CERTIFICATE: CERTIFICATE,
                PLATFROM_PRIVATE_KEY: PRIVATE_KEY,
                SIGN_APK_JAR        : new File(ROOT, 'target/symbol-gradle-plugins-1.0-signapk.jar').path])
        Process process = builder.start()
        String output = process.inputStream.text
        return new GradleRun(exitCode: process.waitFor(), output: output)
    }

    static List<String> entries(File zip) {
        return new ZipFile(zip).withCloseable { it.entries().toList()*.name }
    }

    static String entryText(File zip, String name) {
        return new ZipFile(zip).withCloseable { it.getInputStream(it.getEntry(name)).text }
    }

    // True when every entry of the zip carries a valid signature
    static boolean verifies(File zip) {
        Process process = new ProcessBuilder('jarsigner', '-verify', zip.path).redirectErrorStream(true).start()
        return process.inputStream.text.contains('jar verified.') && process.waitFor() == 0
    }
}
