/*
 * Reads string values out of a VCardEntry for the labels in FieldPathMap. getInstance binds the
 * one shared instance to an entry, caching its per-kind lists and clearing the lists of used
 * indexes. getValue and evaluatePath parse a path and pick an item by a type constant found by
 * reflection in nested classes of Contacts, falling back to a primary item. getUniqueValue instead
 * hands out the next item not yet used. Both record returned indexes, so for emails, IMs, phones,
 * SNS and websites a later getUniqueValue call skips items already returned.
 */
package com.pelrofen.contact.mapping;

import com.pelrofen.vcard.Contacts;
import com.pelrofen.vcard.VCardEntry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VCardFieldExtractor {
	/**
	 * Switch index for each first path segment; evaluatePath and getUniqueValue branch on it.
	 */
	private static HashMap typeIndexes = new HashMap();
	private static VCardFieldExtractor instance = null;

	private VCardEntry entry = null;
	private List emails = null;
	/**
	 * Each *Used list holds indexes into its matching entry list that have already been returned;
	 * the typed getters add without checking, so an index can appear twice.
	 */
	private List emailUsed = null;
	private List ims = null;
	private List imUsed = null;
	private List phones = null;
	private List phoneUsed = null;
	private List snsList = null;
	private List snsUsed = null;
	private List organizations = null;
	private List organizationUsed = null;
	private List photos = null;
	private List photoUsed = null;
	private List postals = null;
	private List postalUsed = null;
	private List websites = null;
	private List websiteUsed = null;

	static {
		typeIndexes.put("Email", 0);
		typeIndexes.put("Event", 1);
		typeIndexes.put("Im", 2);
		typeIndexes.put("Organization", 3);
		typeIndexes.put("Phone", 4);
		typeIndexes.put("Relation", 5);
		typeIndexes.put("Sns", 6);
		typeIndexes.put("StructuredName", 7);
		typeIndexes.put("StructuredPostal", 8);
		typeIndexes.put("Website", 9);
	}

	private VCardFieldExtractor() {
	}

	/**
	 * Each call rebinds the one shared instance, so every holder of it reads from the entry passed
	 * most recently.
	 */
	public synchronized static VCardFieldExtractor getInstance(final VCardEntry vcard) {
		if (instance == null) {
			instance = new VCardFieldExtractor();
		}
		instance.setEntry(vcard);

		return instance;
	}

	private void setEntry(final VCardEntry vcard) {
		entry = vcard;

		if (entry != null) {
			emails = entry.getEmailList();
			ims = entry.getImList();
			phones = entry.getPhoneList();
			snsList = entry.getSnsList();
			organizations = entry.getOrganizationList();
			photos = entry.getPhotoList();
			postals = entry.getPostalList();
			websites = entry.getWebsiteList();

			// Used lists are kept across entries but cleared, so indexes from the previous entry
			// do not hide items of this one.
			if (emailUsed == null) {
				emailUsed = new ArrayList();
			} else {
				emailUsed.clear();
			}
			if (imUsed == null) {
				imUsed = new ArrayList();
			} else {
				imUsed.clear();
			}
			if (phoneUsed == null) {
				phoneUsed = new ArrayList();
			} else {
				phoneUsed.clear();
			}
			if (snsUsed == null) {
				snsUsed = new ArrayList();
			} else {
				snsUsed.clear();
			}
			if (organizationUsed == null) {
				organizationUsed = new ArrayList();
			} else {
				organizationUsed.clear();
			}
			if (photoUsed == null) {
				photoUsed = new ArrayList();
			} else {
				photoUsed.clear();
			}
			if (postalUsed == null) {
				postalUsed = new ArrayList();
			} else {
				postalUsed.clear();
			}
			if (websiteUsed == null) {
				websiteUsed = new ArrayList();
			} else {
				websiteUsed.clear();
			}
		} else {
			// With no entry, every getter returns null; the used lists keep their old contents
			// until the next non-null entry.
			emails = null;
			ims = null;
			phones = null;
			snsList = null;
			organizations = null;
			photos = null;
			postals = null;
			websites = null;
		}
	}

	/**
	 * Returns null for an unknown label; otherwise whatever evaluatePath yields, which is also
	 * null on any failure.
	 */
	public String getValue(final String fieldString) {
		final String fieldPath;
		String ret = null;

		fieldPath = (String) FieldPathMap.fieldPaths.get(fieldString);
		if (fieldPath != null) {
			ret = evaluatePath(fieldPath);
		}

		return ret;
	}

	public String evaluatePath(final String fieldPath) {
		String ret = null;

		try {
			// "Phone.TYPE_MOBILE.data" splits into kind "Phone", constant name "TYPE_MOBILE" and
			// field "data".
			final String[] parts = fieldPath.trim().split("\\.");

			if (parts.length == 3) {
				final String type = parts[0].trim();
				int valueType;
				String searchName;
				String fieldName;

				searchName = parts[1];
				fieldName = parts[2];
				// Becomes -1 if the constant cannot be found, so only an item whose type is -1 or
				// a primary item can then be chosen.
				valueType = getContactConstant(type, searchName);

				// Event, Relation and StructuredName have no three-part handler, so ret stays null
				// for them.
				switch ((Integer) typeIndexes.get(type)) {
				case 0: // Email
					ret = instance.getEmailValue(valueType, fieldName);
					break;
				case 1: // Event
					break;
				case 2: // Im
					ret = instance.getImValue(valueType, fieldName);
					break;
				case 3: // Organization
					ret = instance.getOrganizationValue(valueType, fieldName);
					break;
				case 4: // Phone
					ret = instance.getPhoneValue(valueType, fieldName);
					break;
				case 5: // Relation
					break;
				case 6: // Sns
					ret = instance.getSnsValue(valueType, fieldName);
					break;
				case 7: // StructuredName
					break;
				case 8: // StructuredPostal
					ret = instance.getPostalValue(valueType, fieldName);
					break;
				case 9: // Website
					ret = instance.getWebsiteValue(valueType, fieldName);
					break;
				}
			} else if (parts.length == 2) {
				final Method m;
				final Object o;

				// Only the second segment is used: "StructuredName.NickNameList" calls
				// getNickNameList() on the entry.
				m = entry.getClass().getMethod("get" + parts[1]);
				o = m.invoke(entry);

				if (o != null) {
					ret = o.toString();

					if (ret != null) {
						// List values print as "[...]"; strip the brackets
						if (ret.startsWith("[") && ret.endsWith("]")) {
							ret = ret.substring(1, ret.length() - 1);
							// A list holding one null element prints as "[null]", which ends up as
							// null rather than the text "null".
							if ("null".equals(ret)) {
								ret = null;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// A failed lookup, cast or reflective call is printed, and null is returned.
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Uses only the kind and field segments; the type constant is ignored. For the list-walking
	 * kinds, successive calls step through the list: with two phones the first call returns index
	 * 0, the second index 1, the third null.
	 */
	public String getUniqueValue(final String fieldString) {
		final String fieldPath;
		String ret = null;

		fieldPath = (String) FieldPathMap.fieldPaths.get(fieldString);
		if (fieldPath != null) {
			final String[] parts = fieldPath.trim().split("\\.");

			if (parts.length == 3) {
				final String type = parts[0].trim();
				String fieldName;

				fieldName = parts[2];

				// Kinds without a case here leave ret null.
				switch ((Integer) typeIndexes.get(type)) {
				case 0: // Email
					if (emails != null) {
						for (int i = 0; i < emails.size(); i++) {
							if (emailUsed.contains(i) == false) {
								VCardEntry.EmailData data;

								data = (VCardEntry.EmailData) emails.get(i);
								ret = data.data;
								emailUsed.add(i);
								break;
							}
						}
					}
					break;
				case 2: // Im
					if (ims != null) {
						for (int i = 0; i < ims.size(); i++) {
							if (imUsed.contains(i) == false) {
								VCardEntry.ImData data;

								data = (VCardEntry.ImData) ims.get(i);
								ret = data.data;
								imUsed.add(i);
								break;
							}
						}
					}
					break;
				case 3: // Organization
					if ((organizations != null) && (organizations.size() > 0)) {
						VCardEntry.OrganizationData data;

						// Organization and postal always read item 0 and do not mark it used, so
						// repeated calls return the same value.
						data = (VCardEntry.OrganizationData) organizations.get(0);
						try {
							final Field value;

							value = VCardEntry.OrganizationData.class.getField(fieldName);
							value.setAccessible(true);
							ret = value.get(data).toString();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 4: // Phone
					if (phones != null) {
						for (int i = 0; i < phones.size(); i++) {
							if (phoneUsed.contains(i) == false) {
								VCardEntry.PhoneData data;

								data = (VCardEntry.PhoneData) phones.get(i);
								ret = data.data;
								phoneUsed.add(i);
								break;
							}
						}

						// A non-blank phone value gets a prefix, so "123" becomes "Phone:123";
						// whitespace-only values are returned unprefixed.
						if (ret != null) {
							if (ret.trim().length() > 0) {
								if (ret != null) {
									ret = "Phone:" + ret;
								}
							}
						}
					}
					break;

				case 6: // Sns
					if (snsList != null) {
						for (int i = 0; i < snsList.size(); i++) {
							if (snsUsed.contains(i) == false) {
								VCardEntry.SnsData data;

								data = (VCardEntry.SnsData) snsList.get(i);
								ret = data.data;
								snsUsed.add(i);
								break;
							}
						}
					}
					break;
				case 8: // StructuredPostal
					if ((postals != null) && (postals.size() > 0)) {
						VCardEntry.PostalData data;

						data = (VCardEntry.PostalData) postals.get(0);
						try {
							final Field value;

							value = VCardEntry.PostalData.class.getField(fieldName);
							value.setAccessible(true);
							ret = value.get(data).toString();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case 9: // Website
					if (websites != null) {
						for (int i = 0; i < websites.size(); i++) {
							if (websiteUsed.contains(i) == false) {
								VCardEntry.WebSiteData data;

								data = (VCardEntry.WebSiteData) websites.get(i);
								ret = data.data;
								websiteUsed.add(i);
								break;
							}
						}
					}
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Loads the nested class named by the kind, e.g. Contacts$Phone, and reads its static int
	 * field named searchName; returns -1 if either is missing.
	 */
	private int getContactConstant(final String type, final String searchName) {
		Class cls;
		Field field;
		int valueType = -1;

		try {
			cls = Class.forName(Contacts.class.getName() + "$" + type);
			field = cls.getField(searchName);
			valueType = field.getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return valueType;
	}

	/**
	 * Returns the first phone whose type equals the constant and marks its index used; if none
	 * matches, falls back to the last primary phone seen. fieldName must name a public PhoneData
	 * field, or getField throws and null is returned.
	 */
	public String getPhoneValue(final int type, final String fieldName) {
		String ret = null;

		if (phones == null) {
			return null;
		}

		try {
			final Field data;

			data = VCardEntry.PhoneData.class.getField(fieldName);
			VCardEntry.PhoneData defaultItem = null;
			for (int i = 0; i < phones.size(); i++) {
				VCardEntry.PhoneData item;

				item = (VCardEntry.PhoneData) phones.get(i);
				if (item.isPrimary) {
					defaultItem = item;
				}
				if (type == item.type) {
					phoneUsed.add(i);
					ret = data.get(item).toString();
					return ret;
				}
			}

			if (defaultItem != null) {
				phoneUsed.add(phones.indexOf(defaultItem));
				ret = data.get(defaultItem).toString();
				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Same selection as getPhoneValue: first type match, else the last primary email.
	 */
	public String getEmailValue(final int type, final String fieldName) {
		String ret = null;

		if (emails == null) {
			return null;
		}

		try {
			final Field data;

			data = VCardEntry.EmailData.class.getField(fieldName);
			VCardEntry.EmailData defaultItem = null;
			for (int i = 0; i < emails.size(); i++) {
				VCardEntry.EmailData item;

				item = (VCardEntry.EmailData) emails.get(i);
				if (item.isPrimary) {
					defaultItem = item;
				}
				if (type == item.type) {
					emailUsed.add(i);
					ret = data.get(item).toString();
					return ret;
				}
			}

			if (defaultItem != null) {
				emailUsed.add(emails.indexOf(defaultItem));
				ret = data.get(defaultItem).toString();
				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public String getImValue(final int type, final String fieldName) {
		String ret = null;

		if (ims == null) {
			return null;
		}

		try {
			final Field data;

			data = VCardEntry.ImData.class.getField(fieldName);
			VCardEntry.ImData defaultItem = null;
			for (int i = 0; i < ims.size(); i++) {
				VCardEntry.ImData item;

				item = (VCardEntry.ImData) ims.get(i);
				if (item.isPrimary) {
					defaultItem = item;
				}
				// IM items are matched on protocol rather than type.
				if (type == item.protocol) {
					imUsed.add(i);
					ret = data.get(item).toString();
					return ret;
				}
			}

			if (defaultItem != null) {
				imUsed.add(ims.indexOf(defaultItem));
				ret = data.get(defaultItem).toString();
				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Same selection as getPhoneValue, over SNS items.
	 */
	public String getSnsValue(final int type, final String fieldName) {
		String ret = null;

		if (snsList == null) {
			return null;
		}

		try {
			final Field data;

			data = VCardEntry.SnsData.class.getField(fieldName);
			VCardEntry.SnsData defaultItem = null;
			for (int i = 0; i < snsList.size(); i++) {
				VCardEntry.SnsData item;

				item = (VCardEntry.SnsData) snsList.get(i);
				if (item.isPrimary) {
					defaultItem = item;
				}
				if (type == item.type) {
					snsUsed.add(i);
					ret = data.get(item).toString();
					return ret;
				}
			}

			if (defaultItem != null) {
				snsUsed.add(snsList.indexOf(defaultItem));
				ret = data.get(defaultItem).toString();
				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * A primary item wins even after a type match: with [work, primary] and TYPE_WORK, item 0 is
	 * taken first and then replaced by item 1, where the loop stops. Only the first type match is
	 * kept.
	 */
	public String getOrganizationValue(final int type, final String fieldName) {
		String ret = null;

		if (organizations == null) {
			return null;
		}

		try {
			final Field data;

			data = VCardEntry.OrganizationData.class.getField(fieldName);
			VCardEntry.OrganizationData defaultItem = null;
			for (int i = 0; i < organizations.size(); i++) {
				VCardEntry.OrganizationData item;

				item = (VCardEntry.OrganizationData) organizations.get(i);
				if (item.isPrimary) {
					defaultItem = item;
					break;
				}
				if ((type == item.type) && (defaultItem == null)) {
					defaultItem = item;
				}
			}

			if (defaultItem != null) {
				organizationUsed.add(organizations.indexOf(defaultItem));
				ret = data.get(defaultItem).toString();
				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Same selection as getPhoneValue, over postal items; the field named by the path, such as
	 * region, is read from the chosen item.
	 */
	public String getPostalValue(final int type, final String fieldName) {
		String ret = null;

		if (postals == null) {
			return null;
		}

		try {
			final Field data;

			data = VCardEntry.PostalData.class.getField(fieldName);

			VCardEntry.PostalData defaultItem = null;
			for (int i = 0; i < postals.size(); i++) {
				VCardEntry.PostalData item;

				item = (VCardEntry.PostalData) postals.get(i);
				if (item.isPrimary) {
					defaultItem = item;
				}
				if (type == item.type) {
					postalUsed.add(i);
					ret = data.get(item).toString();
					return ret;
				}
			}

			if (defaultItem != null) {
				postalUsed.add(postals.indexOf(defaultItem));
				ret = data.get(defaultItem).toString();
				return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * There is no primary fallback here: null is returned unless some website's type equals the
	 * constant.
	 */
	public String getWebsiteValue(final int type, final String fieldName) {
		String ret = null;

		if (websites == null) {
			return null;
		}

		try {
			final Field valueField;

			valueField = VCardEntry.WebSiteData.class.getField(fieldName);
			for (int i = 0; i < websites.size(); i++) {
				final VCardEntry.WebSiteData website;

				website = (VCardEntry.WebSiteData) websites.get(i);
				if (type == website.type) {
					websiteUsed.add(i);
					ret = valueField.get(website).toString();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
}
