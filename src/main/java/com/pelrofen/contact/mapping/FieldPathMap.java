/*
 * Maps field labels to path strings that VCardFieldExtractor resolves against a vCard entry. A
 * three-part path names an entry kind, a type constant and a public data field; a two-part path
 * names a getter suffix on the entry. The static block fills the table once, and callers look
 * values up by label.
 */
package com.pelrofen.contact.mapping;

import java.util.HashMap;

/* Format of field path:
 * TypeName.TypeValue.ValueFieldName
 * E.g: 
 *     Phone.TYPE_MOBILE.data
 *     Email.TYPE_WORK.data
 * or TypeName.GetterSuffix, read through the entry's "get" + GetterSuffix method
 */
public class FieldPathMap {
	/**
	 * Label to path; a label not present here makes getValue and getUniqueValue return null
	 * without touching the entry.
	 */
	public static final HashMap fieldPaths = new HashMap();
	
	static {
        fieldPaths.put("Telephone", "Phone.TYPE_WORK.data");
        fieldPaths.put("Fax", "Phone.TYPE_FAX_WORK.data");
        fieldPaths.put("iPhone", "Phone.TYPE_MOBILE.data");
        fieldPaths.put("Email", "Email.TYPE_WORK.data");
        fieldPaths.put("Web", "Website.TYPE_WORK.data");
        fieldPaths.put("Company", "Organization.TYPE_WORK.companyName");

        // Every postal label reads the TYPE_WORK postal item and differs only in which PostalData
        // field is returned.
        fieldPaths.put("Street", "StructuredPostal.TYPE_WORK.street");
        fieldPaths.put("ExtendStreet", "StructuredPostal.TYPE_WORK.extendedAddress");
        fieldPaths.put("City", "StructuredPostal.TYPE_WORK.localty");
        fieldPaths.put("Province", "StructuredPostal.TYPE_WORK.region");
        fieldPaths.put("Country", "StructuredPostal.TYPE_WORK.country");
        fieldPaths.put("Postcode", "StructuredPostal.TYPE_WORK.postalCode");

        // Two-part paths: "Name" is read through the entry's getFormatName method.
        fieldPaths.put("Name", "StructuredName.FormatName");
        fieldPaths.put("NickName", "StructuredName.NickNameList");
        fieldPaths.put("JobTitle", "Organization.TYPE_WORK.titleName");
        fieldPaths.put("Department", "Organization.TYPE_WORK.departmentName");
    }
}
