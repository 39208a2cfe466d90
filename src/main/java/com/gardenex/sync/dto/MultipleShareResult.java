package com.gardenex.sync.dto;

/**
 * Answer of RemoteFileSystem.setMultipleShare. Nothing reads a member of it.
 */
public class MultipleShareResult {
}
