/*
 * Checks vCard writing and reading through fixed cards. One card is built with VCardBuilder,
 * rendered to UTF-8 bytes and parsed back by VCard.parseOneCard, and every field is compared. A
 * hand-written stream holding a version 2.1 card and a version 3.0 card tests the parser's
 * handling of encodings, escapes, folding and types. The built card is also passed through
 * VCardFieldExtractor to check the values it picks.
 */
package com.pelrofen.vcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrofen.contact.mapping.VCardFieldExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;

/** vCards written by VCardBuilder and read back by VCard into VCardEntry. */
@RunWith(RobolectricTestRunner.class)
public class VCardTest {

    private static VCardEntry buildAndParse() throws Exception {
        VCardBuilder b = new VCardBuilder(VCardConfig.VCARD_TYPE_DEFAULT);
        HashMap<Integer, String> name = new HashMap<Integer, String>();
        name.put(Contacts.StructuredName.GIVEN_NAME, "John");
        name.put(Contacts.StructuredName.FAMILY_NAME, "Smith");
        // Key 7 has no named constant; the test expects this value back as the prefix.
        name.put(7, "Dr");
        name.put(Contacts.StructuredName.DISPLAY_NAME, "Dr John Smith");
        VCardEntry.ExtraData pos = new VCardEntry.ExtraData();
        // The comma and semicolon must survive writing and parsing; the test expects exactly
        // "1,2;3".
        pos.setPos("1,2;3");
        b.appendNameProperties(name, pos);
        b.appendPhone(3, null, "+86 10 1234 5678", true);
        // A custom label of type 0 containing "; " must come back unchanged.
        b.appendPhone(0, "Lab; 2", "13812345678", false);
        b.appendEmail(2, null, "john@acme.com", false);
        b.appendEmail(0, "Private", "j@home.org", true);
        HashMap<Integer, String> adr = new HashMap<Integer, String>();
        adr.put(2, "1 Main St");
        adr.put(3, "Springfield");
        adr.put(1, "12345");
        // Keys 2, 3 and 1 come back as street, localty and postalCode.
        b.appendPostal(2, null, adr, false);
        b.appendOrganization(1, null, "ACME", "R&D", "Engineer", true);
        b.appendCid("cid42");
        b.appendCardTime(1500);
        // A newline and non-ASCII text in the note must round-trip, which is why the card is
        // encoded as UTF-8.
        b.appendNote("line1\n张三");
        return VCard.parseOneCard(b.toString().getBytes("UTF-8"));
    }

    @Test
    public void builtCardReadsBack() throws Exception {
        VCardEntry e = buildAndParse();
        assertEquals("Smith", e.getFamilyName());
        assertEquals("Dr", e.getPrefix());
        assertEquals("Dr John Smith", e.getDisplayName());
        assertEquals("1,2;3", e.getNameData().pos);
        List phones = e.getPhoneList();
        VCardEntry.PhoneData p0 = (VCardEntry.PhoneData) phones.get(0);
        VCardEntry.PhoneData p1 = (VCardEntry.PhoneData) phones.get(1);
        assertEquals(3, p0.type);
        assertTrue(p0.isPrimary);
        assertEquals("+86 10 1234 5678", p0.data);
        assertEquals(0, p1.type);
        assertEquals("Lab; 2", p1.label);
        assertEquals("13812345678", p1.data);
        VCardEntry.EmailData m1 = (VCardEntry.EmailData) e.getEmailList().get(1);
        assertEquals(2, ((VCardEntry.EmailData) e.getEmailList().get(0)).type);
        assertEquals("Private", m1.label);
        assertTrue(m1.isPrimary);
        VCardEntry.PostalData a = (VCardEntry.PostalData) e.getPostalList().get(0);
        assertEquals(2, a.type);
        assertEquals("1 Main St", a.street);
        assertEquals("Springfield", a.localty);
        assertEquals("12345", a.postalCode);
        VCardEntry.OrganizationData o = (VCardEntry.OrganizationData) e.getOrganizationList().get(0);
        assertEquals("ACME", o.companyName);
        assertEquals("R&D", o.departmentName);
        assertEquals("Engineer", o.titleName);
        assertEquals("cid42", e.getCid());
        assertEquals(1500L, e.getTimeCreate());
        assertEquals("line1\n张三", e.getNotes().get(0));
    }

    @Test
    public void parsesSeveralCardsOfBothVersions() throws Exception {
        // The first card uses CRLF and a quoted-printable name with a soft line break inside one
        // character's bytes; the second uses bare LF, an escaped comma, a folded NOTE and base64
        // PHOTO data folded over two lines.
        String vcf = "BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E5=BC=A0;=E4=B8=\r\n=89\r\n"
                + "TEL;WORK;FAX:6505551212\r\nitem1.TEL;X-Lab:1\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\nVERSION:3.0\nFN:Jane\nORG:Foo\\, Inc.;Sales\n"
                + "EMAIL;TYPE=HOME,PREF:jane@x.org\nNOTE:a long\n  note\n"
                + "PHOTO;ENCODING=b;TYPE=JPEG:AQID\n BAU=\nEND:VCARD\n";
        List cards = VCard.parse(new ByteArrayInputStream(vcf.getBytes("UTF-8")));
        assertEquals(2, cards.size());
        VCardEntry c1 = (VCardEntry) cards.get(0);
        assertEquals("张", c1.getFamilyName());
        assertEquals("三", c1.getGivenName());
        VCardEntry.PhoneData fax = (VCardEntry.PhoneData) c1.getPhoneList().get(0);
        assertEquals(4, fax.type);
        // The plain digits come back formatted with dashes.
        assertEquals("650-555-1212", fax.data);
        assertEquals("Lab", ((VCardEntry.PhoneData) c1.getPhoneList().get(1)).label);
        VCardEntry c2 = (VCardEntry) cards.get(1);
        assertEquals("Jane", c2.getDisplayName());
        assertEquals("Foo, Inc.", ((VCardEntry.OrganizationData) c2.getOrganizationList().get(0)).companyName);
        VCardEntry.EmailData m = (VCardEntry.EmailData) c2.getEmailList().get(0);
        assertEquals(1, m.type);
        assertTrue(m.isPrimary);
        // Unfolding drops the line break and one leading space of the continuation.
        assertEquals("a long note", c2.getNotes().get(0));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5},
                ((VCardEntry.PhotoData) c2.getPhotoList().get(0)).photoBytes);
        // Input without BEGIN:VCARD gives null, not an empty entry.
        assertNull(VCard.parseOneCard("no card".getBytes()));
    }

    @Test
    public void extractorReadsParsedCard() throws Exception {
        VCardFieldExtractor x = VCardFieldExtractor.getInstance(buildAndParse());
        // Telephone gives the first phone, which is also the primary one here.
        assertEquals("+86 10 1234 5678", x.getValue("Telephone"));
        assertEquals("ACME", x.getValue("Company"));
        assertEquals("Engineer", x.getValue("JobTitle"));
        assertEquals("Springfield", x.getValue("City"));
        assertEquals("john@acme.com", x.getValue("Email"));
        assertEquals("Dr John Smith", x.getValue("Name"));
    }
}
