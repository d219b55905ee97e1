/*
 * Groups updater-script command entries by kind and reports whether any are present. isEmpty adds
 * up the sizes of all six collections through getSize, which counts a null field as zero. An
 * instance with every field unset, or with only empty lists, is therefore empty.
 */
package com.symbol.build.gradle.internal

class UpdaterScriptCommands {

    List<String> delete
    List<Map<String, String>> package_extract_dir
    List<String> set_metadata
    List<String> assert_commands

    List<String> commands

    /**
     * List of maps where the key is set_metadata and the list is an arguments list, and the value is the source root directory to apply.
     * The arguments list is of the format [DIRECTORY, COMMAND_ARGS, VALUE] where set_meta_for_package_extract_dir is set per item in zip file and
     * the metadata applies a single pathname, a set of pathnames, or a whole tree recursively. In the case of symolic links uid and gid are applied
     * but permission bits are not since you cannot chmod a symlink in linux without hitting the pointed to file.
     * list of keys, uid, gid, mode, fmode, capabilities or selabel
     *
     */
    def set_meta_for_package_extract_dir

    // True when none of the command collections holds any entry
    boolean isEmpty() {
        // For example, two delete entries with every other field null give a total of 2, so this
        // returns false.
        return getSize(delete) + getSize(package_extract_dir) + getSize(set_metadata) + getSize(assert_commands) + getSize(commands) + getSize(set_meta_for_package_extract_dir) == 0
    }

    // Size of the collection, treating null as empty
    private int getSize(def list) {
        // set_meta_for_package_extract_dir is untyped, so this depends on it having a size method
        // whenever it is not null.
        return list == null ? 0 : list.size()
    }
}
