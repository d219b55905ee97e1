/*
 * Plain holder for one OS update entry: source, target and file name.
 */
package com.symbol.build.gradle.internal

class OsUpdateContent {
    String from
    String to
    String filename
}
