/*
 * Answers whether a feature is available for a given API version. Below the feature's minimum
 * version it returns the feature's default without looking at the set. Otherwise it checks set
 * membership. Example: SMARTOFFICE at version 2 gives false and THIRD_PARTY at version 2 gives
 * true. A set left null by the no-argument constructor reports false for every feature at or above
 * its minimum version.
 */
package com.gardenex.sync.webdav;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FeatureSet implements Serializable{

    private Set<Feature> supportedFeatures;

    
    public FeatureSet(){
    	
    }
    public FeatureSet(Feature[] features) {
        supportedFeatures = new HashSet<Feature>();
        Collections.addAll(supportedFeatures, features);
    }

    public boolean supports(Feature feature, int apiVerison) {
    	 if (feature.getApiVersion() > apiVerison) {
             return feature.defValue();         
         }

    	 if (this.supportedFeatures == null){
    		 return false;
    	 }
        return supportedFeatures.contains(feature);
    }

    public Set<Feature> getSupportedFeatures() {
        return supportedFeatures;
    }
    
    
    public void setSupportedFeatures(Set<Feature> supportedFeatures) {
		this.supportedFeatures = supportedFeatures;
	}
}
