/*
 * Runs generateOsUpdateZip on the emdk, datawedge and keyboard example builds through GradleRun
 * and checks each result end to end: the release APK signed with the platform key, then the
 * unsigned zip's entries and updater script, then the signed zip, with each signature checked by
 * jarsigner. Each run first deletes the example's old build folder, so every file checked comes
 * from that run.
 */
package com.symbol.build.gradle

import org.junit.Test

import static com.symbol.build.gradle.GradleRun.*

class AndroidPluginsTest {

    // Path of the updater script inside the OS update zip, read back from the unsigned zip by the
    // script checks.
    private static final String SCRIPT = 'META-INF/com/google/android/updater-script'

    @Test
    void emdkPluginBuildsTheSignedOsUpdateZip() {
        File dir = example('emdk')
        def result = run(dir, '-PVERSION_NAME=1.2.10.5', 'generateOsUpdateZip')

        assert result.exitCode == 0, result.output
        assert verifies(new File(dir, 'build/outputs/apk/emdk_01021005.apk'))
        File unsigned = new File(dir, 'build/outputs/OsUpdate/osUpdate_unsigned.zip')
        assert entries(unsigned).contains('emdk/system/priv-app/AndroidEMDKService.apk')
        // The APK copied into the temp staging folder must carry its own valid signature, not only
        // the outer zip.
        assert verifies(new File(dir, 'build/outputs/OsUpdate/temp/emdk/system/priv-app/AndroidEMDKService.apk'))
        assert entryText(unsigned, SCRIPT).contains('package_extract_dir("emdk/system/priv-app", "/system/priv-app");')
        assert !entryText(unsigned, SCRIPT).contains('/data')
        assert verifies(new File(dir, 'build/outputs/OsUpdate/osUpdate.zip'))
    }

    @Test
    void dataWedgePluginBuildsTheSignedOsUpdateZip() {
        File dir = example('datawedge')
        def result = run(dir, 'generateOsUpdateZip')

        assert result.exitCode == 0, result.output
        assert verifies(new File(dir, 'build/outputs/apk/datawedge_01021005.apk'))
        File unsigned = new File(dir, 'build/outputs/OsUpdate/osUpdate_unsigned.zip')
        assert entries(unsigned).contains('datawedge/system/priv-app/DataWedgeApp.apk')
        assert entryText(unsigned, SCRIPT).contains('set_metadata("/system/priv-app/DataWedgeApp.apk", "uid", 0, "gid", 0, "mode", 0644);')
        assert verifies(new File(dir, 'build/outputs/OsUpdate/osUpdate.zip'))
    }

    @Test
    void enterpriseKeyboardPluginBuildsTheSignedOsUpdateZip() {
        File dir = example('keyboard')
        def result = run(dir, 'generateOsUpdateZip')

        assert result.exitCode == 0, result.output
        assert verifies(new File(dir, 'build/outputs/apk/com.example.keyboard.apk'))
        // This build writes to a lower-case osupdate folder, unlike the OsUpdate folder of the two
        // tests above, and the paths must match exactly.
        File unsigned = new File(dir, 'build/outputs/osupdate/osUpdate_unsigned.zip')
        assert entries(unsigned).containsAll([
                'enterprisekeyboard/system/priv-app/com.symbol.mxmf.csp.enterprisekeyboard/com.symbol.mxmf.csp.enterprisekeyboard.apk',
                'enterprisekeyboard/system/lib/libjni_latinime_enterprisekeyboard.so',
                'enterprisekeyboard/system/etc/mx/cspmgr/xml/PersonalDictionary.xml'])
        assert entryText(unsigned, 'enterprisekeyboard/system/etc/mx/cspmgr/xml/PersonalDictionary.xml') == new File(dir, 'prebuilt/PersonalDictionary.xml').text
        String script = entryText(unsigned, SCRIPT)
        assert script.contains('package_extract_dir("enterprisekeyboard/system/lib", "/system/lib");')
        // The newline checks that the delete comes straight after the /data mount.
        assert script.contains('mount("ext4", "EMMC", "/dev/block/bootdevice/by-name/data", "/data");\ndelete("/data/data/com.symbol.mxmf/shared_prefs/MMFW_Prefs.xml");')
        assert verifies(new File(dir, 'build/outputs/osupdate/osupdate.zip'))
    }
}
