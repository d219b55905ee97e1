/*
 * Runs printVersion on two examples to check how the version is read, split and validated.
 */
package com.symbol.build.gradle

import org.junit.Test

import static com.symbol.build.gradle.GradleRun.example
import static com.symbol.build.gradle.GradleRun.run

class VersionPluginTest {

    @Test
    void printsTheVersionOfVersionProperties() {
        def result = run(example('version'), 'printVersion')

        assert result.exitCode == 0, result.output
        assert result.output.contains('versionName: 1.2.10.5')
        assert result.output.contains('semanticVersion: [major:1, minor:2, patch:10, build:5]')
    }

    @Test
    void androidBuildTakesVersionNameOverVersionPropertiesAndPublishesVersionCode() {
        def result = run(example('emdk'), '-PVERSION_NAME=2.3.4.56', 'printVersion')

        assert result.exitCode == 0, result.output
        assert result.output.contains('versionName: 2.3.4.56')
        assert result.output.contains('versionCode: 56')
    }

    @Test
    void malformedVersionNameFailsTheBuild() {
        def result = run(example('emdk'), '-PVERSION_NAME=2.3', 'printVersion')

        assert result.exitCode != 0
        // Two parts instead of four must stop the build.
        assert result.output.contains('Version Name is not in Major.Minor.Patch.Build format')
    }
}
