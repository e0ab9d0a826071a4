package com.garmedor.moss.module;

/**
 * What an entry of the file service is: a file, or a folder holding other entries.
 */
public enum FileType {
    File,
    Folder
}
