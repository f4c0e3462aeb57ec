package com.pelrofen.template;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One card template read by TemplateReader: its size, the names of its background and thumbnail
 * images, and the text regions drawn over the background in list order.
 */
public class Template {
	
	String id;
	/**
	 * File name of the background image, next to the XML or in the same zip.
	 */
	String image;
	String thumbnail;
	int width;
	int height;
	List regions = new ArrayList();
	
	private Bitmap background;
	private Bitmap preview;
	
	public String getId() {
		return id;
	}
	
	public String getImage() {
		return image;
	}
	
	public String getThumbnail() {
		return thumbnail;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public Bitmap getBackground() {
		return background;
	}
	
	public void setBackground(Bitmap background) {
		this.background = background;
	}
	
	public void setPreview(Bitmap preview) {
		this.preview = preview;
	}
	
	/**
	 * List of TemplateRegion.
	 */
	public List getRegions() {
		return regions;
	}
	
	/**
	 * The first region with this id, or null.
	 */
	public TemplateRegion findRegion(String id) {
		for (Iterator i = regions.iterator(); i.hasNext();) {
			TemplateRegion r = (TemplateRegion) i.next();
			if(id.equals(r.getId())) {
				return r;
			}
		}
		return null;
	}
}
