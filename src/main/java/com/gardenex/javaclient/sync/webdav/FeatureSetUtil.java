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
        String json = gson.toJson(featureSet);
        return json;
    }
    
    public static FeatureSet fromString(String featuresetString){
        try {
            Gson gson = new Gson();
            FeatureSet dst = gson.fromJson(featuresetString, FeatureSet.class);
            return dst;

        } catch (Exception e) {
            return new FeatureSet();
        }
    }
}
