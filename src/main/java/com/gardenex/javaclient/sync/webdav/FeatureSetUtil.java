/*
 * Serializes a FeatureSet to JSON with Gson and parses it back, turning any parse failure into a
 * new default FeatureSet.
 */
package com.gardenex.javaclient.sync.webdav;

import com.google.gson.Gson;
import com.gardenex.sync.webdav.FeatureSet;

/**
 * Converts a FeatureSet to and from its JSON form.
 *
 */
public class FeatureSetUtil {
    
        public static String toString(FeatureSet featureSet){
        Gson gson = new Gson();
        return gson.toJson(featureSet);
    }
    
    public static FeatureSet fromString(String featuresetString){
        try {
            Gson gson = new Gson();
            return gson.fromJson(featuresetString, FeatureSet.class);

        } catch (Exception e) {
            // Malformed input yields a default FeatureSet, so callers get no exception from
            // parsing.
            return new FeatureSet();
        }
    }
}
