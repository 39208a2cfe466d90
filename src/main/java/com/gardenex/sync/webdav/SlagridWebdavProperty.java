/*
 * Represents one XML element of a WebDAV response as a name, its text, and a list of parsed child
 * elements. parse builds the list recursively from a DOM element. The D_ and S_ constants are
 * element local names without a prefix. SlagridWebdavPropertySet adds a "D:" or "S:" prefix to
 * them when it looks up properties that parse stored under their qualified tag names.
 */
package com.gardenex.sync.webdav;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * General DTO for a webdav property.
 * Contain properties according to spec, and some S:-properties.
 */
public class SlagridWebdavProperty {

	/**
	 * WebDAV element local names; lookups through getDavProperty prefix them with "D:".
	 */
	public static final String D_HREF = "href";
	public static final String D_PROPSTAT = "propstat";
	public static final String D_PROP = "prop";
	public static final String D_STATUS = "status";
	public static final String D_CONTENTLENGTH = "getcontentlength";
	public static final String D_LASTMODIFIED = "getlastmodified";
	public static final String D_RESOURCETYPE = "resourcetype";
    public static final String D_COLLECTION = "collection";
	public static final String D_SUPPORTEDLOCK = "supportedlock";
    public static final String D_LOCKENTRY = "lockentry";
    public static final String D_LOCKSCOPE = "lockscope";
    public static final String D_SHARED = "shared";
    public static final String D_LOCKTYPE = "locktype";
    public static final String D_LOCKTYPE_READ = "read";
    public static final String D_LOCKTYPE_WRITE = "write";
	public static final String D_LOCKDISCOVERY = "lockdiscovery";
    public static final String D_SOURCE = "source";
    public static final String D_QUOTAAVAILABLE = "quota-available-bytes";
    public static final String D_QUOTAUSED = "quota-used-bytes";
    public static final String D_VERSION_NAME = "version-name";
	public static final String D_CREATOR_DISPLAYNAME = "creator-displayname";
	public static final String D_COMMENT = "comment";
	public static final String D_CREATIONDATE = "creationdate";
	public static final String D_DISPLAYNAME = "displayname";


	
	/**
	 * Server-specific element local names; lookups through getSlargidProperty prefix them with
	 * "S:".
	 */
	public static final String S_ACCESSLEVEL = "accesslevel";
	public static final String S_SHAREDRESOURCE = "shared-resource";
	public static final String S_MAPPINGROOT = "mapping-root";
	public static final String S_VIEWHREF = "view-href";
	public static final String S_FILEDELETED ="file-deleted";
	public static final String S_ENCRYPTED = "encrypted";
    public static final String S_ENCRYPTION_CODE = "encryption-code";

	private String name;
	/**
	 * Concatenated text of the element and all its descendants, untrimmed, so a parent's text also
	 * contains its children's text.
	 */
	private String textContent;

	/**
	 * Stays null when the element had no child nodes. It is an empty list when the element had
	 * only text or other non-element children.
	 */
	private List<SlagridWebdavProperty> childProperties;

	public SlagridWebdavProperty(String propName, String textContent)  {
    	this.name = propName;
    	this.textContent = textContent;
    }
    
    
    public String getName() {
		return name;
	}
    
    public void setName(String name) {
		this.name = name;
	}
    
    public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	public List<SlagridWebdavProperty> getChildProperties() {
		return childProperties;
	}

	public void setChildProperties(List<SlagridWebdavProperty> childProperties) {
		this.childProperties = childProperties;
	}

	/**
     * Builds a bean from an xml-fragment.
     * 
     * @param cNode an element that represents a property
     * @return a bean representing that property
     */
    public static SlagridWebdavProperty parse(Element cNode) {
    
    	// DOM getTextContent joins all descendant text, including whitespace between child
    	// elements.
    	String text = cNode.getTextContent();
    	// getTagName returns the qualified name as written, such as "D:resourcetype", which is the
    	// key later used in the property set.
    	String name = cNode.getTagName();
        SlagridWebdavProperty property = new SlagridWebdavProperty(name, text);
        NodeList childNodes = cNode.getChildNodes();
        // Example: for <D:resourcetype><D:collection/></D:resourcetype> the result is named
        // D:resourcetype with empty text and one child D:collection, whose own child list is null.
        if (childNodes.getLength() > 0) {
        	List<SlagridWebdavProperty> properties = new ArrayList<SlagridWebdavProperty>();
        	for(int j = 0; j < childNodes.getLength(); j++){
        		Node node = childNodes.item(j);
        		// Only element children are parsed; text, comment and other nodes are skipped.
        		if (node instanceof Element) {
        			Element e = (Element) node;
        			properties.add(SlagridWebdavProperty.parse(e));
        		} 
        	}
        	property.setChildProperties(properties);
        }
        
        return property;
	}

}
