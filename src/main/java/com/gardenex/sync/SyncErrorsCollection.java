/*
 * Keeps at most one SyncException per path in a HashMap, so putting a second exception for a path
 * replaces the first. getExceptions returns the map's live values view.
 */
package com.gardenex.sync;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class SyncErrorsCollection {
    Map<String, SyncException> errors = new HashMap<String, SyncException>();

    public boolean contains(String path) {
	return errors.containsKey(path);
    }

    public SyncException get(String path) {
	return errors.get(path);
    }

    public Collection<SyncException> getExceptions() {
	return errors.values();
    }

    public void put(SyncException exception) {
	errors.put(exception.getPath(), exception);
    }

}
