package com.pelrofen.template;

/**
 * One field of a region: a FieldPathMap key such as Telephone, and the text put before its value.
 */
public class TemplateItem {
	
	String type;
	String prefix;
	
	public String getType() {
		return type;
	}
	
	public String getPrefix() {
		return prefix;
	}
}
