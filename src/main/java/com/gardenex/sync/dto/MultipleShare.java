/*
 * Request body for sharing several files at once: resource URIs, an optional email note and
 * participants. The file-list constructor builds each URI from the file's full path and starts an
 * empty participant list for callers to fill.
 */
package com.gardenex.sync.dto;

import java.util.ArrayList;
import java.util.List;

public class MultipleShare {
    private List<String> resourceUriList;
    private String emailNote;
    private List<Participant> participants;

    /**
     * Leaves both lists null.
     */
    public MultipleShare() {
    }

    /**
     * Example: full path /docs/a.txt becomes /webdav/docs/a.txt. A null list throws
     * NullPointerException on size().
     */
    public MultipleShare(List<FileMetaData> files) {
        this.resourceUriList = new ArrayList<>(files.size());
        for (FileMetaData file : files) {
            resourceUriList.add("/webdav" + file.getFullPath());
        }
        this.participants = new ArrayList<>();
    }

    public String getEmailNote() {
        return emailNote;
    }

    public void setEmailNote(String emailNote) {
        this.emailNote = emailNote;
    }

    public List<Participant> getParticipants() {
        return participants;
    }

    public void setParticipants(List<Participant> participants) {
        this.participants = participants;
    }

    public List<String> getListOfURIs() {
        return resourceUriList;
    }

    public void setListOfURIs(List<String> listOfURIs) {
        this.resourceUriList = listOfURIs;
    }
}
