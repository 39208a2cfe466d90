/*
 * Access levels for a participant, listed from OWNER down to VIEW_ONLY. This is the reverse of
 * AccessType's order.
 */
package com.gardenex.sync.dto;

public enum ParticipantAccessLevel {
    OWNER,
    READ_WRITE,
    READ_ONLY,
    VIEW_ONLY
}
