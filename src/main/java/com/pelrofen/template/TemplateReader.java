/*
 * Builds a Template from one template XML with a SAX parser. A template element fills the
 * template's own fields. Each region element appends a new TemplateRegion and makes it the current
 * one, and each later item element goes into that current region. Items before the first region
 * are dropped.
 */
package com.pelrofen.template;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one template XML:
 * <pre>
 * &lt;template id="..." image="bg.png" thumbnail="thumb.png" width="640" height="384"&gt;
 *   &lt;region id="phone" x="40" y="250" width="560" height="30" font="sans-serif" fontSize="22"
 *       fontStyle="normal" color="#333333" alignment="0" lineSpace="4" separator="  "
 *       absoluteHeightRegion="company" absoluteHeight="20"&gt;
 *     &lt;item type="Telephone" prefix="T: "/&gt;
 *   &lt;/region&gt;
 * &lt;/template&gt;
 * </pre>
 * A missing number reads as 0 and a missing text as null.
 */
public class TemplateReader {
	
	public static Template parse(InputStream xml) throws Exception {
		final Template template = new Template();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Turns off external general and parameter entities, so entities declared in the document
		// are not loaded from outside it.
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser sp = spf.newSAXParser();
		sp.parse(xml, new DefaultHandler() {
			// The region most recently opened. No end tag clears it, so an item after a closing
			// region tag still joins that region.
			TemplateRegion region;
			
			public void startElement(String uri, String localName, String qName, Attributes a) {
				// Elements are matched by qName, so a prefixed name such as t:region matches none
				// of the branches and is skipped.
				if("template".equals(qName)) {
					template.id = a.getValue("id");
					template.image = a.getValue("image");
					template.thumbnail = a.getValue("thumbnail");
					template.width = toInt(a.getValue("width"));
					template.height = toInt(a.getValue("height"));
				} else if("region".equals(qName)) {
					region = new TemplateRegion();
					region.id = a.getValue("id");
					region.x = toInt(a.getValue("x"));
					region.y = toInt(a.getValue("y"));
					region.width = toInt(a.getValue("width"));
					region.height = toInt(a.getValue("height"));
					region.lineSpace = toInt(a.getValue("lineSpace"));
					region.fontSize = toInt(a.getValue("fontSize"));
					region.fontStyle = a.getValue("fontStyle");
					region.font = a.getValue("font");
					region.color = a.getValue("color");
					region.alignment = toInt(a.getValue("alignment"));
					region.separator = a.getValue("separator");
					region.absoluteHeightRegion = a.getValue("absoluteHeightRegion");
					region.absoluteHeight = toInt(a.getValue("absoluteHeight"));
					// Regions are added in document order, which is the list order Template draws
					// them in.
					template.regions.add(region);
				} else if("item".equals(qName) && region != null) {
					TemplateItem item = new TemplateItem();
					item.type = a.getValue("type");
					item.prefix = a.getValue("prefix");
					region.items.add(item);
				}
			}
		});
		// Returns only after the whole stream is parsed. A parse error or a bad number throws out
		// of parse instead.
		return template;
	}
	
	private static int toInt(String value) {
		// Surrounding spaces are trimmed, so " 640 " reads as 640. A value such as "22.5" or "abc"
		// throws NumberFormatException.
		return value == null ? 0 : Integer.parseInt(value.trim());
	}
}
