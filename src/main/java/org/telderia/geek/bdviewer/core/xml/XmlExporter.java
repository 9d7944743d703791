/*
 * Builds the attribute text for an XML export. Each appendXml writes name="value" plus a trailing
 * space into the caller's builder. The value is Base64-encoded, with its line breaks turned into
 * '@' so it stays on one line. Numbers, booleans, dates and provider types are first turned into
 * strings, and a null or -1 becomes an empty value.
 */
package org.telderia.geek.bdviewer.core.xml;

import java.util.Date;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.provider.Provider;

public abstract class XmlExporter {

	protected void appendXml(StringBuilder xml, String elt, String content) {
		xml.append(elt);
		xml.append("=\"");
		xml.append(content != null ? formatBase64(CoreHelper.encodeBase64(content)) : "");
		xml.append("\" ");
	}

	protected void appendXml(StringBuilder xml, String elt, byte[] content) {
		xml.append(elt);
		xml.append("=\"");
		xml.append(content != null ? formatBase64(CoreHelper.encodeBase64(content)) : "");
		xml.append("\" ");
	}

	/**
	 * -1 means "no value": it becomes null and so an empty attribute, which means a real -1 can't
	 * be exported.
	 */
	protected void appendXml(StringBuilder xml, String elt, long number) {
		appendXml(xml, elt, (number != -1) ? Long.toString(number) : null);
	}

	protected void appendXml(StringBuilder xml, String elt, boolean bool) {
		appendXml(xml, elt, Boolean.toString(bool));
	}

	/**
	 * A date is stored as epoch milliseconds, and a null date takes the -1 path, giving an empty
	 * attribute.
	 */
	protected void appendXml(StringBuilder xml, String elt, Date date) {
		appendXml(xml, elt, (date != null) ? date.getTime() : -1L);
	}

	protected void appendXml(StringBuilder xml, String elt, Provider.Type type) {
		appendXml(xml, elt, (type != null) ? type.name() : null);
	}

	/**
	 * XmlImporter.unformatBase64 turns '@' back into newlines, so both sides must use the same
	 * character.
	 */
	protected String formatBase64(String base64) {
		return (base64 != null) ? base64.replace('\n', '@') : null;
	}

	public abstract void exportData();
}
