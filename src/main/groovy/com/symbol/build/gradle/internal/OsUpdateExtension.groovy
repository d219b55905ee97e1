/*
 * Collects OS update entries that are declared through repeated content blocks.
 */
package com.symbol.build.gradle.internal

import org.gradle.api.Project

class OsUpdateExtension {

    Project project
    List<OsUpdateContent> contents = []
    Boolean trace

    OsUpdateExtension(Project project) {
        this.project = project
    }

   /**
    * Each call builds a fresh OsUpdateContent, applies the closure's settings to it, then appends
    * it, so entries keep their declaration order.
    */
   void content(Closure closure) {
       def ouc = new OsUpdateContent()
       project.configure(ouc, closure)
       contents.add(ouc)
   }
}
