/*
 * One invitee of a share. It is named by an email address or a group name and may hold a member
 * id. Its access level defaults to READ_ONLY and its type defaults to EMAIL.
 */
package com.gardenex.sync.dto;

import java.io.Serializable;

public class Participant implements Serializable {
    private String name; //email or groupname
    private Long memberId; //corresponding user id, when name points to a member
    private ParticipantAccessLevel accessLevel = ParticipantAccessLevel.READ_ONLY;
    private ParticipantType type = ParticipantType.EMAIL;

    public Participant() {
    }

    /**
     * Only the name is set here, so type stays EMAIL and access stays READ_ONLY.
     */
    public Participant(String emailAddress) {
        this.name = emailAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long id) {
        this.memberId = id;
    }

    public ParticipantAccessLevel getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(ParticipantAccessLevel accessLevel) {
        this.accessLevel = accessLevel;
    }

    public ParticipantType getType() {
        return type;
    }

    public void setType(ParticipantType type) {
        this.type = type;
    }

    /**
     * Joins type and name with a colon. For example, GROUP and team give GROUP:team, and a null
     * name gives EMAIL:null.
     */
    public String getKey() {
        return getType() + ":" + getName();
    }
}
