/*
 * Builds vCard text from a contact's provider rows and renders it as a QR bitmap. vCardStream
 * reads the contact's data rows and dispatches each one on its mimetype code to a VCardBuilder
 * append call. It then looks up the groups linked to the contact and appends their sync ids as one
 * comma-separated string. createQRImage calls vCardStream, caps the text at 362 chars and passes
 * it to the QR engine singleton. Any resulting bitmap is written as a JPEG before being returned.
 */
package com.pelrofen.qrcode;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcard.provider.GroupsContract;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.vcard.Contacts;
import com.pelrofen.vcard.VCardBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

class readme {
	
	/**
	 * Returns null when no vCard text comes back; otherwise it returns whatever the engine
	 * returns, which may also be null.
	 */
	Bitmap createQRImage(long cardId, ContentResolver resolver) {
		String vcard = vCardStream(cardId, resolver, null);
		if (vcard == null) {
			return null;
		}
		// The cap counts chars: a 400-char vCard keeps chars 0 to 361, so whatever the builder
		// emitted last is lost first.
		if (vcard.length() > 362) {
			vcard = vcard.substring(0, 362);
		}
		Bitmap b = QRCode_Engine.getInstance().createQRImageFromText(vcard);
		if (b != null) {			
			try {
				// The same fixed file name in the external storage root is overwritten on every
				// call, at JPEG quality 80.
				File f = new File(Environment.getExternalStorageDirectory(),
						"camcard_qr.jpg");				
				FileOutputStream fos = new FileOutputStream(f);
				b.compress(Bitmap.CompressFormat.JPEG, 80, fos);				
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		CardUtils.logError("", "b " + b);
		return b;
	}
	
	public static String vCardStream(long id, ContentResolver resolver, String bankCardRealName) {

		VCardBuilder mBuilder = new VCardBuilder(-1073741824);

		ContentUris.withAppendedId(CardsContract.CONTENT_URI, id);
		// Data rows are fetched by appending id to the person URI, so id must identify the contact
		// in that provider.
		Uri contactUri = ContentUris.withAppendedId(
				ContactsDataContract.personUri, id);		

		Cursor contactCursor = resolver.query(contactUri, null, null, null, null);

		// Column indices are resolved once before the loop. data1, data2 and data3 serve as value,
		// type and label for the simpler row kinds.
		final int mimeTypeColumn = contactCursor
				.getColumnIndex("content_mimetype");
		final int typeColumn = contactCursor.getColumnIndex("data2");
		final int labelColumn = contactCursor.getColumnIndex("data3");
		final int dataColumn = contactCursor.getColumnIndex("data1");
		final int isPrimaryColumn = contactCursor.getColumnIndex("is_primary");
		while (contactCursor.moveToNext()) {
			final int mimeType = contactCursor.getInt(mimeTypeColumn);
			final int type = contactCursor.getInt(typeColumn);
			final String label = contactCursor.getString(labelColumn);
			final String data = contactCursor.getString(dataColumn);
			final int isPrimaryInt = contactCursor.getInt(isPrimaryColumn);
			final boolean isPrimary;
			// Any nonzero is_primary counts as primary.
			if (isPrimaryInt == 0) {
				isPrimary = false;
			} else {
				isPrimary = true;
			}
			// Rows are dispatched on an integer mimetype code. A row with code 2 and a number in
			// data1 becomes appendPhone(type, label, number, isPrimary). Codes with no case are
			// skipped without output.
			switch (mimeType) {
			// Name parts come from data1 to data6 and are keyed into a map. Prefix and suffix use
			// the raw keys 8 and 7 instead of named constants.
			case 1: {
				String firstName = contactCursor.getString(contactCursor
						.getColumnIndex("data2"));
				String lastName = contactCursor.getString(contactCursor
						.getColumnIndex("data3"));
				String middleName = contactCursor.getString(contactCursor
						.getColumnIndex("data5"));
				String namePrefix = contactCursor.getString(contactCursor
						.getColumnIndex("data6"));
				String nameSuffix = contactCursor.getString(contactCursor
						.getColumnIndex("data4"));
				String fullNaem = contactCursor.getString(contactCursor
						.getColumnIndex("data1"));
				HashMap<Integer, String> contactsNameMap = new HashMap<Integer, String>(
						5);
				contactsNameMap.put(Contacts.StructuredName.GIVEN_NAME,
						firstName);
				contactsNameMap.put(Contacts.StructuredName.FAMILY_NAME,
						lastName);
				contactsNameMap.put(Contacts.StructuredName.MIDDLE_NAME,
						middleName);
				contactsNameMap.put(8, namePrefix);
				contactsNameMap.put(7, nameSuffix);
				contactsNameMap.put(Contacts.StructuredName.DISPLAY_NAME,
						fullNaem);
				mBuilder.appendNameProperties(contactsNameMap);
				break;
			}
			// The organization row reads company from data6, title from data5 and roles from
			// data4, alongside the shared type, label and primary flag.
			case 4: {
				String organization = contactCursor.getString(contactCursor
						.getColumnIndex("data6"));
				String title = contactCursor.getString(contactCursor
						.getColumnIndex("data5"));
				String roles = contactCursor.getString(contactCursor
						.getColumnIndex("data4"));
				mBuilder.appendOrganization(type,
						label, organization, title, roles, isPrimary);
				break;
			}
			case 2: {
				mBuilder.appendPhone(type, label, data, isPrimary);
				break;
			}
			// The postal row reads five columns under raw keys: 1 is region, 2 the PO box, 3 the
			// neighborhood, 4 the city and 5 the street.
			case 3: {

				String pobox = contactCursor.getString(contactCursor
						.getColumnIndex("data4"));
				String neighborhood = contactCursor.getString(contactCursor
						.getColumnIndex("data6"));
				String city = contactCursor.getString(contactCursor
						.getColumnIndex("data7"));
				String street = contactCursor.getString(contactCursor
						.getColumnIndex("data9"));
				String region = contactCursor.getString(contactCursor
						.getColumnIndex("data8"));
				HashMap<Integer, String> contactsPostalMap = new HashMap<Integer, String>(
						5);
				contactsPostalMap.put(3, neighborhood);
				contactsPostalMap.put(4, city);
				contactsPostalMap.put(5, street);
				contactsPostalMap.put(2, pobox);
				contactsPostalMap.put(1, region);
				mBuilder.appendPostal(type, label, contactsPostalMap,
						isPrimary);
				break;
			}
			case 5: {
				mBuilder.appendEmail(type, label, data, isPrimary);
				break;
			}
			// IM rows always pass false for primary, whatever is_primary holds.
			case 6: {
				mBuilder.appendIm(type, label, data, false);
				break;
			}
			case 10: {				
				mBuilder.appendSNS(type, label, data);
				break;
			}
			case 7: {
				mBuilder.appendWebsite(type, label, data);
				break;
			}
			case 11: {
				// event type 3 is the birthday
				if (type == 3) {
					mBuilder.appendBirthday(data);
				} else {
					// Every event type other than 3 becomes an anniversary that keeps its type and
					// label.
					mBuilder.appendAnniversary(type, label, data);
				}
				break;
			}
			case 9: {
				mBuilder.appendNickName(data);
				break;
			}

			case 8: {
				mBuilder.appendNote(data);
				break;
			}
			}
		}

		// The cursor is closed before its variable is reused for the group query.
		contactCursor.close();

		StringBuilder gids = new StringBuilder();
		
		// A subselect finds this contact's group ids in the relationship table. id is a long, so
		// only digits are concatenated into the selection.
		String grSelc = "_id IN (SELECT group_id FROM relationship WHERE contact_id=" + id + ")";
		contactCursor = resolver.query(GroupsContract.CONTENT_URI, new String[]{"sync_gid"}, 
				grSelc, null, null);
		
		// The first group id is appended without a comma and each later one with a leading comma,
		// so three groups a, b and c give "a,b,c".
		if (contactCursor.moveToNext()) {
			gids.append(contactCursor.getString(0));
		}
		
		while ( contactCursor.moveToNext() ) {
			gids.append(",");
			gids.append(contactCursor.getString(0));
		}
		contactCursor.close();
		
		// Group ids are the last thing appended before the text is produced.
		mBuilder.appendGid(gids.toString());
		
		return mBuilder.toString();
	}
	
}
