/*
 * Flattens one WebDAV response element into a map keyed by qualified tag name. parse stores the
 * response's href and status, then every property from each propstat whose single status contains
 * "200 OK", lifting the children of D:prop up to the top level. Typed accessors then read specific
 * properties and turn their text into enums, a tri-state collection flag or the href string.
 */
package com.gardenex.sync.webdav;

import com.gardenex.sync.dto.AccessType;
import com.gardenex.sync.dto.SharedResource;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A collection of properties parsed from a webdav response element.
 */
public class SlagridWebdavPropertySet {

	/**
	 * Keyed by qualified tag name; adding a property with a name already present replaces the
	 * earlier one.
	 */
	HashMap<String, SlagridWebdavProperty> map = new HashMap<String, SlagridWebdavProperty>();
	
	public void add(SlagridWebdavProperty property){
		map.put(property.getName(), property);
	}
	
	public SlagridWebdavProperty get(String property){
		return map.get(property);
	}
	
	/**
	 * Matches only when the response used exactly the "D:" prefix for the DAV namespace.
	 */
	public SlagridWebdavProperty getDavProperty(String property){
		return map.get("D:"+property);
	}
	public SlagridWebdavProperty getSlargidProperty(String property){
		return map.get("S:"+property);
	}
	
	/**
	 * Builds a set of properties from a response body xml fragment.
	 * 
	 * @param resp an element with d:href, d:status and d:propstat as children
	 * @return a bean representing the properties found in the response body
	 */
	public static SlagridWebdavPropertySet parse(Element resp){
		SlagridWebdavPropertySet set = new SlagridWebdavPropertySet();
		
		// getElementsByTagName searches descendants at any depth. So a D:status inside a single
		// propstat also counts here, and when several statuses exist in the subtree none is
		// stored.
		NodeList href = resp.getElementsByTagName("D:href");
		NodeList stat = resp.getElementsByTagName("D:status");
		NodeList propstat = resp.getElementsByTagName("D:propstat");
		if (href.getLength() == 1) { 
			SlagridWebdavProperty property = new SlagridWebdavProperty("D:href",  href.item(0).getTextContent().trim());
			set.add(property);
		}
		if (stat.getLength() == 1) { 
			SlagridWebdavProperty property = new SlagridWebdavProperty("D:status",  stat.item(0).getTextContent().trim());
			set.add(property);
		}

		
		for (int propIdx = 0; propIdx < propstat.getLength(); propIdx++) {
			Element props = (Element) propstat.item(propIdx);
			props.getElementsByTagName("encrypted").getLength();
			NodeList status = props.getElementsByTagName("D:status");
			// A propstat needs exactly one D:status containing "200 OK". Example: "HTTP/1.1 404
			// Not Found" skips that propstat entirely.
			if (status.getLength() == 1 && status.item(0).getTextContent().contains("200 OK")) {
				NodeList childNodes = props.getChildNodes();
				for(int j=0; j < childNodes.getLength(); j++) {
					Node cNode = childNodes.item(j);
					if (cNode instanceof Element) {
						Element e = (Element) cNode;
						SlagridWebdavProperty property = SlagridWebdavProperty.parse(e);
						// The children of D:prop become top-level entries. Other elements, such as
						// the propstat's D:status, are added under their own name and so replace
						// any earlier entry with that name.
						if (property.getName().equals("D:prop") && property.getChildProperties() != null) {
							for(SlagridWebdavProperty p : property.getChildProperties()) {
								set.add(p);
							}
						} else {
							set.add(property);
						}
					}
				}
			}
		}
		return set;
	}

	
	/**
	 * Exact, case-sensitive match on untrimmed text. Unknown values give NONE, and a missing
	 * property gives null.
	 */
	public AccessType getAccessTypeProp() {
		SlagridWebdavProperty property = this.getSlargidProperty(SlagridWebdavProperty.S_ACCESSLEVEL);
		if (property != null){
			if ("own".equals(property.getTextContent())){
				return AccessType.OWNER;
			} else 
			if ("read".equals(property.getTextContent())){
				return AccessType.READONLY;
			} else 
			if ("write".equals(property.getTextContent())){
				return AccessType.READWRITE;
			} else 
			if ("view".equals(property.getTextContent())){
				return AccessType.VIEWONLY;
			} else {
				return AccessType.NONE;	
			}
		}
		return null;		
	}
	/**
	 * Both "none" and unrecognized text give NONE. Only a missing property gives null.
	 */
	public SharedResource getSharedResourceProp() {
		SlagridWebdavProperty property = this.getSlargidProperty(SlagridWebdavProperty.S_SHAREDRESOURCE);
		if (property != null){
			if ("none".equals(property.getTextContent())){
				return SharedResource.NONE;
			} else 
			if ("in".equals(property.getTextContent())){
				return SharedResource.IN;
			} else 
			if ("out".equals(property.getTextContent())){
				return SharedResource.OUT;
			} else 
			if ("partly".equals(property.getTextContent())){
				return SharedResource.PARTLY;
			} else {
				return SharedResource.NONE;	
			}
		}
		return null;		
	}

    /**
     * Returns null when there is no D:resourcetype. It returns true when any child name ends with
     * "collection", whatever its prefix, and false otherwise, including when there are no
     * children.
     */
    public Boolean isResourceTypeACollection() {
        SlagridWebdavProperty property = this.getDavProperty(SlagridWebdavProperty.D_RESOURCETYPE);
        if (property != null){
            if (property.getChildProperties() != null){
                List<SlagridWebdavProperty> childProperties = property.getChildProperties();
                for (SlagridWebdavProperty prop : childProperties){
                    if (prop.getName().endsWith(SlagridWebdavProperty.D_COLLECTION)){
                        return true;
                    }
                }
            }
            return false;
        }
        return null;
    }

    /**
     * Expects parse to have found exactly one D:href. Otherwise the lookup yields null and the
     * call ends in a NullPointerException.
     */
    public String getHref() {
        SlagridWebdavProperty property = this.getDavProperty(SlagridWebdavProperty.D_HREF);
        return property.getTextContent();
    }

}
