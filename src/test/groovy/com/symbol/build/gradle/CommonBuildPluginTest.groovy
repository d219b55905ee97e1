/*
 * Tests the common OS update plugin both ways. The osupdate example must build an unsigned zip
 * holding the update binaries, the staged files and a fully checked updater script, and then a
 * signed zip. A throwaway project whose signing entry has a certificate but no private key must
 * fail the build with its error message.
 */
package com.symbol.build.gradle

import org.junit.Test

import static com.symbol.build.gradle.GradleRun.*

class CommonBuildPluginTest {

    @Test
    void buildsAndSignsTheOsUpdateZip() {
        File dir = example('osupdate')
        def result = run(dir, 'generateOsUpdateZip')

        assert result.exitCode == 0, result.output
        File unsigned = new File(dir, 'build/outputs/osupdate/osupdate_unsigned.zip')
        assert entries(unsigned).containsAll([
                'META-INF/com/google/android/update-binary',
                'META-INF-X86/com/google/android/update-binary-x86',
                'osupdate/system/etc/example.conf',
                'osupdate/system/media/welcome-message.txt'])
        List<String> lines = entryText(unsigned, 'META-INF/com/google/android/updater-script').readLines()
        // Every line other than set_metadata must appear in exactly this order, from the brand
        // check through /system and then /data.
        assert lines.findAll { !it.startsWith('set_metadata') } == [
                'ui_print("OS update started");',
                'assert(getprop("ro.product.brand") == "example");',
                'show_progress(1.000000, 0);',
                'ui_print("Updating /system");',
                'mount("ext4", "EMMC", "/dev/block/bootdevice/by-name/system", "/system");',
                'package_extract_dir("osupdate/system", "/system");',
                'unmount("/system");',
                'ui_print("Updating /data");',
                'mount("ext4", "EMMC", "/dev/block/bootdevice/by-name/data", "/data");',
                'delete("/data/local/tmp/example.cache");',
                'unmount("/data");',
                'ui_print("OS update finished");']
        // The set_metadata lines are sorted before comparing, so only which lines appear is
        // checked, not their order.
        assert lines.findAll { it.startsWith('set_metadata') }.sort() == [
                'set_metadata("/system/etc/example.conf", "uid", 0, "gid", 0, "mode", 0644);',
                'set_metadata("/system/media/welcome-message.txt", "uid", 0, "gid", 0, "mode", 0644);']
        // The signed zip is expected in a release subfolder.
        assert verifies(new File(dir, 'build/outputs/osupdate/release/osupdate.zip'))
    }

    @Test
    void signingEntryWithoutPrivateKeyFailsTheBuild() {
        File dir = File.createTempDir()
        new File(dir, 'settings.gradle').text = ''
        // The build script loads the plugin from target/classes and gives the release signing
        // entry only a certificate.
        new File(dir, 'build.gradle').text = """
            buildscript { dependencies { classpath files('${new File(ROOT, 'target/classes').path}') } }
            apply plugin: com.symbol.build.gradle.CommonBuildPlugin
            osupdate {
                updater_script { defaultCommand { commands { commands = ['show_progress(1.000000, 0)'] } } }
                zipsigning { release { certificate = '${CERTIFICATE}' } }
            }
        """
        def result = run(dir, 'generateOsUpdateZip')
        // The folder is removed before the asserts, so a failing assert leaves no temp project
        // behind.
        dir.deleteDir()

        assert result.exitCode != 0
        assert result.output.contains('ERROR: OS Update Certificate File or Private Key file not in path or empty!!!')
    }
}
