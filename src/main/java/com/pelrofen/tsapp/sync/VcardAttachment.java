/*
 * Holds one vCard change record and serializes it as a text block for upload. The header carries
 * the revision and action, the time and the file name; for every action except 2 it is followed by
 * a Size line, the vCard bytes and two CRLFs. The serialized length is kept for getLocalSize.
 */
package com.pelrofen.tsapp.sync;

import com.pelrofen.cloud.ChangeRecord;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class VcardAttachment extends ChangeRecord {
	public String vcard;
	public long modifiedTime;

	public VcardAttachment(String vcard, String attachName, int revision, int optType,
			long addTime, long time) {

		// The attachment key and md5 are passed empty; the vCard text and modified time are kept
		// in this class.
		this(attachName, optType, "", addTime, revision, "");

		this.vcard = vcard;
		this.modifiedTime = time;
	}

	public VcardAttachment(String name, int optType, String attachKey, long addTime,
			int revision, String md5) {
		super(name, optType, attachKey, addTime, revision, md5);
	}

	@Override
	public InputStream openStream() {

		StringBuffer sb = new StringBuffer();
		sb.append(revision + " " + formatAction(action));
		sb.append("\r\n");
		sb.append("Time=" + time);
		sb.append("\r\n");
		sb.append("Name=" + name + ".vcf");
		sb.append("\r\n");

		byte[] content = null;
		// operation 2 carries no vCard body
		if (action == 2) {
			sb.append("\r\n");
			content = sb.toString().getBytes();
		} else {
			byte[] vcardInfo = vcard.getBytes();
			sb.append("Size=" + vcardInfo.length);
			sb.append("\r\n");
			byte[] headInfo = sb.toString().getBytes();
			// The extra 4 bytes hold the two trailing CRLFs: a 60-byte header and a 100-byte vCard
			// give 164 bytes.
			content = new byte[headInfo.length + vcardInfo.length + 4];
			System.arraycopy(headInfo, 0, content, 0, headInfo.length);
			System.arraycopy(vcardInfo, 0, content, headInfo.length, vcardInfo.length);
			int index = vcardInfo.length + headInfo.length;
			content[index++] = '\r';
			content[index++] = '\n';
			content[index++] = '\r';
			content[index++] = '\n';
		}
		size = content.length;
		return new ByteArrayInputStream(content);
	}

	long size = 0;

	@Override
	public long getLocalSize() {
		// Returns 0 until openStream has built the content.
		return size;
	}
}
