/*
 * Kinds of participant: a user, a group, or a plain email address, which is Participant's default.
 */
package com.gardenex.sync.dto;

public enum ParticipantType {
    USER,
    GROUP,
    EMAIL
}
