package com.gardenex.sync.dto;

/**
 * provides access specification for resources, ordered from least to most access.
 */
public enum AccessType {
    // NONE(0)
    NONE,
    // VIEW(1)
    VIEWONLY,
    // READ(2)
    READONLY,
    // READWRITE(3)
    READWRITE,
    // OWNER(4)
    OWNER;
}
