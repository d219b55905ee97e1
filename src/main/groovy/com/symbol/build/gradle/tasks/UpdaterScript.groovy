/*
 * Renders an updater script from a classpath template using Gradle task inputs. For each of the
 * three command maps, it first lists the files under every package_extract_dir source inside the
 * extracted update zip location. It stores those lists in the same map under
 * set_meta_for_package_extract_dir. The three maps and the trace flag then form the template
 * binding, and the rendered text is written to the output file.
 */
package com.symbol.build.gradle.tasks

import groovy.io.FileType
import groovy.text.GStringTemplateEngine

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

class UpdaterScript extends DefaultTask {

    @Input
    boolean trace = false

    @Input
    def templateFileName

    @Input
    def updateZipTempLocation

    @OutputFile
    File outputFile

    @Input
    def defaultCommand

    @Input
    def mountData

    @Input
    def mountSystem


    @TaskAction
    void generateUpdaterScript(){
        // The input maps are changed in place, so the file lists must be added before the binding
        // is built.
        defaultCommand["set_meta_for_package_extract_dir"] = getFileNamesForPackageDirs(defaultCommand["package_extract_dir"] )
        mountData["set_meta_for_package_extract_dir"] = getFileNamesForPackageDirs(mountData["package_extract_dir"] )
        mountSystem["set_meta_for_package_extract_dir"] = getFileNamesForPackageDirs(mountSystem["package_extract_dir"] )
        def binding = [defaultCommand : getDefaultCommand(), mountData : getMountData(), mountSystem : getMountSystem(), trace : getTrace()]
        String resource = getTemplateFileName()
        // The template is read from the task class's classloader, so the name is a classpath
        // resource rather than a project file.
        def inputStream = UpdaterScript.getClassLoader().getResourceAsStream(resource)
        String data = inputStream.text
        def engine = new GStringTemplateEngine()
        def template = engine.createTemplate(data).make(binding)
        getOutputFile().write(template.toString())
    }

    def getFileNamesForPackageDirs(package_extract_dir){
        Map packageDirsWithFileName = [:]
        package_extract_dir.each {
            List list = []
            // Only the first segment of "from" is used here, so listed paths keep the rest of
            // "from". For example, "system/app/x.apk" under location tmp yields "/app/x.apk".
            def fromProductFullPath = "${getUpdateZipTempLocation()}${File.separator}${it["from"].split("/").first()}"
            def dir = new File("${getUpdateZipTempLocation()}${File.separator}${it["from"].split("/").join("${File.separator}")}")
            def os = System.getProperty("os.name").toLowerCase()
            dir.eachFileRecurse (FileType.FILES) { file ->
                if(os.contains("windows")){
                    // backslashes must be escaped for the regex split; result uses '/' separators
                    list << file.path.split(fromProductFullPath.replace('\\','\\\\')).last().split("\\\\").join("/")
                }else{
                    def data = file.path.split("${fromProductFullPath}").last()
                    if(!data.contains(".DS_Store")){
                      list << file.path.split("${fromProductFullPath}").last()
                    }
                }
            }
            // Lists are keyed by the raw "from" value, so a repeated "from" replaces the earlier
            // list.
            packageDirsWithFileName[it.from]=list
        }
        packageDirsWithFileName
    }

}
