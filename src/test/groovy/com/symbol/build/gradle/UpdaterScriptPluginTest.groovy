/*
 * Runs generateUpdaterScript alone on the updater-script example and checks the script it writes,
 * line by line.
 */
package com.symbol.build.gradle

import org.junit.Test

import static com.symbol.build.gradle.GradleRun.example
import static com.symbol.build.gradle.GradleRun.run

class UpdaterScriptPluginTest {

    // The example has no mountSystem block, so /system is never mounted
    @Test
    void writesTheScriptIntoTheBuildFolder() {
        File dir = example('updater-script')
        def result = run(dir, 'generateUpdaterScript')

        assert result.exitCode == 0, result.output
        // The script is expected in the temp staging folder under its zip path, and comparing the
        // whole list checks both content and order.
        assert new File(dir, 'build/outputs/osupdate/temp/META-INF/com/google/android/updater-script').readLines() == [
                'assert(getprop("ro.product.brand") == "example");',
                'mount("ext4", "EMMC", "/dev/block/bootdevice/by-name/data", "/data");',
                'delete("/data/local/tmp/example.cache");',
                'ui_print("Cache removed");',
                'unmount("/data");']
    }
}
