package com.symbol.build.gradle.internal

/**
 * Helper class to Handle Version Formats, assumes all versions are in Major.Minor.Patch.Build format.
 * Build is assumed to be a Revision Control number, and is the same as versionCode in Android Build files
 */
class SemanticVersion {
    // Holds the major version of the Version
    int major
    // Holds the minor version of the Version
    int minor
    // Holds the patch version of the Version
    int patch
    // Holds the build version which should be the same as the versionCode in android build files. This number is the Revision Control number
    int build
    // Holds Android versionCode
    int versionCode

    /**
     * Constructor for SemanticVersion which takes a version string and initializes the members from the string.
     * A null or empty version falls back to 1.0.0.0.
     * @param version String with Major.Minor.Patch.Build format.
     */
    SemanticVersion(String version) {
        // Only null or empty input gets the default; any other malformed text reaches setVersion
        // and throws.
        if (version==null || version.equals("")) {
            // Setup Initial Version
            version = "1.0.0.0"
        }
        setVersion(version)
        setVCode(build.toString())
    }

    /**
     * Overridden constructor that reads the VERSION_NAME and VERSION_CODE properties from a properties file. Version Name should be in Major.Minor.Patch.Build format, and Version Code
	 * should be the same as Build from version name.
     * @param versionFile File Object
     */
    SemanticVersion(File versionFile){
        def versionProperties = new Properties()
        // withInputStream closes the stream once the properties are loaded.
        versionFile.withInputStream { versionProperties.load(it) }
        def version = versionProperties.getProperty("VERSION_NAME", "1.0.0.0")
        setVersion(version)
        def vCode = versionProperties.getProperty("VERSION_CODE",build.toString())
        setVCode(vCode)

    }

    /**
     * Checks if version string is in the correct format.
     * @param version String with potential version name regex.
     * @return boolean section is match
     */
    static boolean isMatch(String version) {
        return version ==~ /\d+\.\d+\.\d+\.\d+/
    }

    /**
     * Sets the versionName
     * @param version raw text of version name
     * @return the parsed build number
     */
    private def setVersion(String version) {
        if (!isMatch(version)) {
            throw new Exception("Version Name is not in Major.Minor.Patch.Build format. Note build is the same as VersionCode in Android Project")
        }


        // The regex check guarantees exactly four digit-only parts, but a part too large for an
        // int still throws when toInteger runs.
        def versionArray  = version.split(/\./)
        major = versionArray[0].toInteger()
        minor = versionArray[1].toInteger()
        patch = versionArray[2].toInteger()
        build = versionArray[3].toInteger()
    }
	
	/**
	 * Sets the internal versionCode
	 * @param vCode numeric string 123456 / 00001234
	 * @return the parsed versionCode
	 */
	private def setVCode(String vCode) {
		// Leading zeros are dropped, so 00001234 gives 1234, and text that is not a number throws.
		versionCode = vCode.toInteger()
	}

}
