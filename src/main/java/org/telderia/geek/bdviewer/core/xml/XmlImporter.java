/*
 * Reads attributes in the format XmlExporter writes. Each extract method fetches the attribute
 * with no namespace, turns '@' back into newlines and Base64-decodes it. The typed variants then
 * parse the decoded text. A missing or empty attribute gives null, -1 or false, so an exported -1
 * or null date comes back as -1.
 */
package org.telderia.geek.bdviewer.core.xml;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.xmlpull.v1.XmlPullParser;

public abstract class XmlImporter {

	protected String extractString(XmlPullParser parser, String attribute) {
		String base64 = parser.getAttributeValue(null, attribute);
		return ((base64 != null) && (base64.length() > 0)) ? CoreHelper.decodeBase64(unformatBase64(base64)) : null;
	}

	protected byte[] extractBytes(XmlPullParser parser, String attribute) {
		String base64 = parser.getAttributeValue(null, attribute);
		return ((base64 != null) && (base64.length() > 0)) ? CoreHelper.decodeBase64Bytes(unformatBase64(base64)) : null;
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the decoded text is not a number, and
	 * nothing here catches it.
	 */
	protected int extractInt(XmlPullParser parser, String attribute) {
		String intStr = extractString(parser, attribute);
		return ((intStr != null) && (intStr.length() > 0)) ? Integer.parseInt(intStr) : -1;
	}

	protected long extractLong(XmlPullParser parser, String attribute) {
		String longStr = extractString(parser, attribute);
		return ((longStr != null) && (longStr.length() > 0)) ? Long.parseLong(longStr) : -1L;
	}

	protected boolean extractBoolean(XmlPullParser parser, String attribute) {
		String boolStr = extractString(parser, attribute);
		// Any decoded text other than "true" (case ignored) parses to false.
		return ((boolStr != null) && (boolStr.length() > 0)) ? Boolean.parseBoolean(boolStr) : false;
	}

	protected String unformatBase64(String base64) {
		return (base64 != null) ? base64.replace('@', '\n') : null;
	}

	public abstract void importData();
}
