/*
 * Enum with the three constants Local, Remote and LocalEncrypted, and no behavior.
 */
package com.gardenex.sync;

public enum FileComparisonMode {
    Local,
    Remote,
    LocalEncrypted
}
