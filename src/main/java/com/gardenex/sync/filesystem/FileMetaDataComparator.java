/*
 * Deprecated class with no members or behaviour.
 */
package com.gardenex.sync.filesystem;

@Deprecated
public class FileMetaDataComparator {
}
