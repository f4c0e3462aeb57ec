/*
 * Loads card templates from a directory tree and/or a zip stream into one static list, then draws
 * a contact's fields onto a bitmap laid out by a chosen template. load fills the list, pairing
 * each parsed XML template with its background and thumbnail images by file or entry name, and
 * getTemplates returns that same list. render paints the background, then walks the template's
 * regions in order, joins each region's field values into one string and hands it to a TextDrawer.
 * A region can be placed below an earlier one, so the order of regions decides where anchored text
 * lands.
 */
package com.pelrofen.cardrender;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pelrofen.contact.mapping.VCardFieldExtractor;
import com.pelrofen.template.Template;
import com.pelrofen.template.TemplateItem;
import com.pelrofen.template.TemplateReader;
import com.pelrofen.template.TemplateRegion;
import com.pelrofen.vcard.VCardEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CardRenderer {
	
	/**
	 * Set after the first load; with the size check in load it keeps later calls from adding the
	 * templates again.
	 */
	static boolean loaded = false;
	/**
	 * Template
	 */
	private static List templates = new ArrayList();
	
	/**
	 * The directory is loaded before the zip, so directory templates come first in the list; the
	 * returned count includes templates from earlier calls.
	 */
	public static int load(String dir, InputStream file) {
		if(!loaded || templates.size() < 1) {
			if(dir != null) {
				loadDirectory(dir);
			}
			if(file != null) {
				loadZip(file);
			}
			loaded = true;
		}
		return templates.size();
	}
	
	private static void loadDirectory(String dirpath) {
		File dir = new File(dirpath);
		// Siblings of the current path, used only when it is an XML file, so a template's images
		// are looked up in the XML file's own directory.
		File[] files = dir.getParentFile().listFiles();
		try {
			// Directories recurse into each child, existing .xml files are parsed, and anything
			// else is ignored; an exception is printed and ends only the current path.
			if(dir.isDirectory()) {
				File[] items = dir.listFiles();
				int len = items.length;
				for (int i = 0; i < len; i++) {
					loadDirectory(items[i].getPath());
				}
			} else if(dir.exists() && dir.getName().endsWith(".xml")){
				FileInputStream xmlIn = new FileInputStream(dir);
				Template currentTemplate;
				try {
					currentTemplate = TemplateReader.parse(xmlIn);
				} finally {
					xmlIn.close();
				}
				for(int i = 0, len = files.length; i < len; i++) {
					File item = files[i];
					// File names are compared exactly, and a template with no matching file gets
					// no image set here, so render fills with grey instead of a background.
					if(item.getName().equals(currentTemplate.getImage())) {
						currentTemplate.setBackground(decodeFile(item));
					} else if(item.getName().equals(currentTemplate.getThumbnail())) {
						currentTemplate.setPreview(decodeFile(item));
					}
				}
				templates.add(currentTemplate);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private static Bitmap decodeFile(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}
	
	private static void loadZip(InputStream file) {
		ZipInputStream zip = new ZipInputStream(file);
		Map images = new HashMap();
		try {
			ZipEntry ze = null;
			while( (ze = zip.getNextEntry()) != null ) {
				String entryName = ze.getName();
				if(ze.isDirectory()) continue;
				// ZipInputStream reads until the end of the current entry, so each entry is
				// buffered whole in memory through 1 KB reads.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] bytes = new byte[1024];
				int b = -1;
				while( (b = zip.read(bytes)) != -1 ) {
					baos.write(bytes, 0, b);
				}
				bytes = baos.toByteArray();
				if(entryName.endsWith(".xml")) {
					Template currentTemplate = TemplateReader.parse(new ByteArrayInputStream(bytes));
					templates.add(currentTemplate);
				} else {
					// Every non-XML entry is decoded as an image and keyed by its full entry name,
					// including any folder path.
					images.put(entryName, BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
				}
			}
			// Matching runs after all entries are read, so XML and images may come in any order;
			// it covers every template in the list and sets only images that were found.
			for (Iterator i = templates.iterator(); i.hasNext();) {
				Template t = (Template) i.next();
				Bitmap background = (Bitmap)images.get(t.getImage());
				Bitmap thumbnail = (Bitmap)images.get(t.getThumbnail());
				if(background != null) t.setBackground(background);
				if(thumbnail != null) t.setPreview(thumbnail);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				zip.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static List getTemplates() {
		return templates;
	}
	
	/**
	 * Renders at template size, then scales each axis on its own: a 600x350 card asked for at
	 * 300x175 gets factors 0.5 and 0.5. Adding 0.0 forces floating division.
	 */
	public static Bitmap renderScaled(int width, int height, final VCardEntry vcard, Template t) {
		Bitmap b = render(vcard, t);
		Matrix matrix = new Matrix();
		matrix.postScale((float) (width/(b.getWidth() + 0.0)), (float) (height/(b.getHeight() + 0.0)));
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
	}
	
	public static Bitmap render(final VCardEntry vcard,  Template t) {
		Bitmap bitmap = Bitmap.createBitmap(t.getWidth(), t.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap background = t.getBackground();
		// A background of another size is stretched to the template size: 1200x700 onto 600x350
		// scales by 0.5 each way.
		if(background != null && (background.getWidth() != t.getWidth() || background.getHeight() != t.getHeight())) {
			Matrix matrix = new Matrix();
			matrix.postScale((float) t.getWidth()/background.getWidth(), (float) t.getHeight()/background.getHeight());
			background = Bitmap.createBitmap(background, 0, 0, background.getWidth(), background.getHeight(), matrix, true);
		}
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(4.0F);
		paint.setTextSize(24.0F);
		paint.setAntiAlias(true);
		if(background != null) {
			canvas.drawBitmap(background, 0, 0, paint);
		} else {
			canvas.drawColor(0xffeeeeee);
		}
		// Region id to a Point whose y is the baseline of that region's last drawn line, so later
		// regions can be anchored beneath it.
		Map top = new HashMap();
		VCardFieldExtractor cardfield = VCardFieldExtractor.getInstance(vcard);
		StringBuilder textBuilder = new StringBuilder();
		TextDrawer drawer = new TextDrawer(canvas);
		for (Iterator it = t.getRegions().iterator(); it.hasNext();) {
			TemplateRegion r = (TemplateRegion) it.next();
			int w = r.getWidth();
			int h = r.getHeight();
			int lineSpace = r.getLineSpace();
			int fontsize = r.getFontSize();
			String fontStyle = r.getFontStyle();
			if("normal".equalsIgnoreCase(fontStyle)) {
				paint.setTypeface(Typeface.create(r.getFont(), Typeface.NORMAL));
			} else if("bold".equalsIgnoreCase(fontStyle)) {
				paint.setTypeface(Typeface.create(r.getFont(), Typeface.BOLD));
			} else if("italic".equalsIgnoreCase(fontStyle)) {
				paint.setTypeface(Typeface.create(r.getFont(), Typeface.ITALIC));
			} else if("bold_italic".equalsIgnoreCase(fontStyle)) {
				paint.setTypeface(Typeface.create(r.getFont(), Typeface.BOLD_ITALIC));
			} else {
				paint.setTypeface(Typeface.create(r.getFont(), Typeface.NORMAL));
			}
			paint.setColor(Color.parseColor(r.getColor().trim()));
			paint.setTextSize(fontsize);
			Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		    // fontMetrics.top is negative, so this is the height from the highest glyph top down
		    // to the descent.
		    int lineHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.top);
			String abs = r.getAbsoluteHeightRegion();
			int abs_h = r.getAbsoluteHeight();
			int top_y = r.getY();
			int left_x = r.getX();
			// An anchored region starts below its anchor: last baseline 100, absolute height 10
			// and lineHeight 30 give top_y 140. An anchor not yet placed lends its own y instead.
			if(abs != null) {
				Point p = (Point) top.get(abs);
				if(p == null) {
					TemplateRegion rabs = t.findRegion(abs);
					top_y = rabs.getY();
				} else {
					top_y = p.y + abs_h + lineHeight;
				}
			}
			int align = r.getAlignment();
			// left_x becomes the point drawText aligns on: the left edge for 0, the middle for 1,
			// the right edge for 2.
			switch(align) {
			case 0:
				paint.setTextAlign(Paint.Align.LEFT);
				break;
			case 1:
				paint.setTextAlign(Paint.Align.CENTER);
				left_x = left_x + w/2;
				break;
			case 2:
				paint.setTextAlign(Paint.Align.RIGHT);
				left_x = left_x + w;
				break;
			default:
				paint.setTextAlign(Paint.Align.LEFT);
				left_x = left_x + w/2;
				break;
			}
			String separator = r.getSeparator();
			List items = r.getItems();
			int itemsLength = items.size();
			Map cache = new HashMap();
			// First pass: each item type maps to its prefixed value, or to null when the value is
			// blank.
			for(int i=0; i < itemsLength; i++) {
				TemplateItem item = (TemplateItem) items.get(i);
				String type = item.getType();
				String prefix = item.getPrefix();
				String v = cardfield.getValue(type);
				v = v == null ? "" : v;
				if(!TextUtils.isEmpty(v.trim())){
					if(TextUtils.isEmpty(prefix)) {
						cache.put(type, v);
					} else {
						cache.put(type, prefix + v);
					}
				} else {
					cache.put(type, null);
				}
			}
			boolean hasCotent = false;
			for(int i=0; i < itemsLength; i++) {
				TemplateItem item = (TemplateItem) items.get(i);
				String type = item.getType();
				// Second pass: null entries fall back to getUniqueValue without a prefix,
				// whitespace runs collapse to one space, and the separator goes only between
				// non-empty values, so A, blank, C with ", " gives "A, C".
				String v = (String) cache.get(type);
				if(v == null) {
					v = cardfield.getUniqueValue(type);
				}
				if(!TextUtils.isEmpty(v)) {
					v = v.replaceAll("(\\s+)", " ");
					if(v.trim().length() < 1) {
						v = "";
					}
					if(!TextUtils.isEmpty(v)) {
						if(i > 0 && hasCotent) {
							textBuilder.append(separator);
						}
						textBuilder.append(v);
						hasCotent = true;
					}
				}
			}
			String text = textBuilder.toString().trim();
			if(!TextUtils.isEmpty(text)) {
				drawer.setup(text, left_x, top_y, lineHeight, lineSpace, align, w, h, paint);
				int[] doodles = drawer.drawLines();
				top.put(r.getId(), new Point(doodles[0], doodles[1]));
				// textBuilder is shared by all regions, so it is cleared here before the next
				// region is built.
				textBuilder.delete(0, textBuilder.length());
			} else {
				// nothing drawn: inherit the position of the nearest already placed anchor region
				String v = r.getAbsoluteHeightRegion();
				while(v != null) {
					if(top.containsKey(v)) {
						top.put(r.getId(), top.get(v));
						break;
					}
					TemplateRegion r2 = t.findRegion(v);
					v = r2.getAbsoluteHeightRegion();
				}
				// With no placed anchor in the chain, the region records a point lineHeight + 17
				// above its own y: y 200 and lineHeight 30 give 153, so a region anchored to it
				// with absolute height 0 starts at 153 + 0 + 30 = 183.
				if(!top.containsKey(r.getId())) {
					top.put(r.getId(), new Point(r.getX(), r.getY() - lineHeight - 17));
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Uses the last template whose id equals templateId; returns null when none matches.
	 */
	public static Bitmap renderByName(VCardEntry entry, String templateId) {
		
		Bitmap bitmap = null;
		if(templates != null && templates.size() > 0) {
			for (Iterator i = templates.iterator(); i.hasNext();) {
				Template t = (Template) i.next();
				if(templateId.equals(t.getId())) {
					bitmap = render(entry, t);
				}
			}
		}
		
		return bitmap;
	}
}
