package com.pelrofen.template;

import java.util.ArrayList;
import java.util.List;

/**
 * A text box of a template. Y is the baseline of its first line. The text is the values of its
 * items joined by the separator.
 */
public class TemplateRegion {
	
	String id;
	int x;
	int y;
	int width;
	int height;
	int lineSpace;
	int fontSize;
	/**
	 * normal, bold, italic or bold_italic
	 */
	String fontStyle;
	/**
	 * Font family name, e.g. sans-serif.
	 */
	String font;
	/**
	 * A colour Color.parseColor accepts, e.g. #333333.
	 */
	String color;
	/**
	 * 0 left, 1 center, 2 right
	 */
	int alignment;
	String separator;
	/**
	 * Id of the region this one is placed below, or null to use its own Y.
	 */
	String absoluteHeightRegion;
	/**
	 * Gap below the anchor region's last line.
	 */
	int absoluteHeight;
	List items = new ArrayList();
	
	public String getId() {
		return id;
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getLineSpace() {
		return lineSpace;
	}
	
	public int getFontSize() {
		return fontSize;
	}
	
	public String getFontStyle() {
		return fontStyle;
	}
	
	public String getFont() {
		return font;
	}
	
	public String getColor() {
		return color;
	}
	
	public int getAlignment() {
		return alignment;
	}
	
	public String getSeparator() {
		return separator;
	}
	
	public String getAbsoluteHeightRegion() {
		return absoluteHeightRegion;
	}
	
	public int getAbsoluteHeight() {
		return absoluteHeight;
	}
	
	/**
	 * List of TemplateItem.
	 */
	public List getItems() {
		return items;
	}
}
