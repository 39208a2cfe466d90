/*
 * Holds the shared string constant ENCRYPTED_EXTENSION, whose value is ".sef".
 */
package com.gardenex.sync;

public class GardenexConstants {
    public static final String ENCRYPTED_EXTENSION = ".sef";
}
