/*
 * Reads an options dump written by the exporter back into the viewer's shared preferences.
 * importData opens the first zip entry, checks that the first element is options and reports its
 * optionCount attribute. It then hands each option element to readOption, which restores the
 * prefix in the name, rebuilds an Option and stores it through insertOptionInPreference before
 * notifying listeners. Errors affecting the whole file are caught and sent to the failure
 * callback, while a bad single option is logged and skipped so the rest still load.
 */
package org.telderia.geek.bdviewer.gui.option.xml;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;
import org.telderia.geek.bdviewer.core.xml.XmlImporter;
import org.telderia.geek.bdviewer.core.xml.XmlImporterListener;
import org.xmlpull.v1.XmlPullParser;

/**
 * This class imports options from an XML file.
 * 
 */
final public class OptionXmlImporter extends XmlImporter {

	private static final Logger						LOG			= LoggerBuilder.getLogger(OptionXmlImporter.class.getName());
	private final Context							context;
	private final File								source;
	/**
	 * Synchronized list; the fire methods copy it before iterating, so callbacks may change the
	 * listener set safely during dispatch.
	 */
	private final List<OptionXmlImporterListener>	listeners	= Collections.synchronizedList(new ArrayList<OptionXmlImporterListener>());

	public OptionXmlImporter(final Context context, final File source) {
		super();
		this.context = context;
		this.source = source;

	}

	public void addListener(final OptionXmlImporterListener listener) {
		listeners.add(listener);
	}

	public void removeListener(final XmlImporterListener listener) {
		listeners.remove(listener);
	}

	private void fireImportFinished(final File exporttedData) {
		final List<OptionXmlImporterListener> listeners = new ArrayList<OptionXmlImporterListener>(this.listeners);
		for (final XmlImporterListener exporterListener : listeners) {
			exporterListener.onImportFinished(exporttedData);
		}
	}

	private void fireImportFailed(final Throwable error) {
		final List<OptionXmlImporterListener> listeners = new ArrayList<OptionXmlImporterListener>(this.listeners);
		for (final XmlImporterListener exporterListener : listeners) {
			exporterListener.onImportFailed(error);
		}
	}

	private void fireOptionImported(final Option exportedOption) {
		final List<OptionXmlImporterListener> listeners = new ArrayList<OptionXmlImporterListener>(this.listeners);
		for (final OptionXmlImporterListener exporterListener : listeners) {
			exporterListener.onOptionImported(exportedOption);
		}
	}

	private void fireUpdateTotalOptionCount(final int totalOptionCount) {
		final List<OptionXmlImporterListener> listeners = new ArrayList<OptionXmlImporterListener>(this.listeners);
		for (final OptionXmlImporterListener exporterListener : listeners) {
			exporterListener.onUpdateTotalOptionCount(totalOptionCount);
		}
	}

	@Override
	public void importData() {
		try {
			// A missing file is reported to listeners as a failure rather than thrown, and nothing
			// is opened.
			if (source.exists()) {
				final XmlPullParser pullParser = Xml.newPullParser();
				pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				final BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(source));
				final ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
				try {
					// Only the first zip entry is read, matching the single dump entry the
					// exporter writes; its name is not checked.
					zipInputStream.getNextEntry();
					pullParser.setInput(zipInputStream, null);
					// nextTag skips leading whitespace to the first tag, and require throws unless
					// it is a start tag named options; that exception ends in fireImportFailed.
					pullParser.nextTag();
					pullParser.require(XmlPullParser.START_TAG, null, "options");
					final int totalOptionCount = extractInt(pullParser, "optionCount");
					fireUpdateTotalOptionCount(totalOptionCount);
					// Every start tag named option in the rest of the document is read; other
					// events, including the closing options tag, are passed over.
					while (pullParser.next() != XmlPullParser.END_DOCUMENT) {
						if (pullParser.getEventType() == XmlPullParser.START_TAG && "option".equals(pullParser.getName())) {
							readOption(pullParser);
						}
					}
					// Fired after the loop even if some options were skipped, so finishing does
					// not mean every option was stored.
					fireImportFinished(source);
				} finally {
					zipInputStream.close();
				}
			} else {
				fireImportFailed(new Throwable("Unable to import options because dump file does not exist: " + source.getPath()));
			}
		} catch (final Throwable e) {
			fireImportFailed(e);
		}
	}

	private void readOption(final XmlPullParser parser) throws Exception {
		final String name = extractString(parser, "name");
		// Names not starting with CCV are ignored without logging or notification; replace swaps
		// every CCV occurrence, not only the leading one, for the prefix.
		if (name != null && name.startsWith("CCV")) {
			final String val = name.replace("CCV", ChallengerViewer.CHALLENGER_VIEWER_PROPERTY_PREFIX);
			final String typeValue = extractString(parser, "type");
			final String value = extractString(parser, "value");
			// Option.Type.valueOf throws for an unknown or missing type, and the number parsing in
			// insertOptionInPreference throws for bad text; either is logged, and only this option
			// is skipped, with no import event.
			try {
				final Option option = new Option(val, Option.Type.valueOf(typeValue), value);
				insertOptionInPreference(option);
				fireOptionImported(option);
			} catch (final Throwable e) {
				LOG.error("Unable to import Option:" + val + "[" + typeValue + "]=" + value, e);
			}

		}
	}

	private void insertOptionInPreference(final Option option) {
		final SharedPreferences preference = Preference.getPreference(context);
		final SharedPreferences.Editor edit = preference.edit();
		final String key = option.getName();
		final String value = option.getValue();
		// Each option gets its own editor and apply(). For example, type INT with value 42 stores
		// putInt(key, 42), while value abc throws NumberFormatException back to readOption.
		// BOOLEAN never throws: any text other than true, ignoring case, becomes false.
		switch (option.getType()) {
		case BOOLEAN:
			edit.putBoolean(key, Boolean.parseBoolean(value));
			break;
		case FLOAT:
			edit.putFloat(key, Float.parseFloat(value));
			break;
		case INT:
			edit.putInt(key, Integer.parseInt(value));
			break;
		case LONG:
			edit.putLong(key, Long.parseLong(value));
			break;
		case STRING:
			edit.putString(key, value);
			break;
		default:
			break;
		}
		edit.apply();
	}

	public interface OptionXmlImporterListener extends XmlImporterListener {

		/**
		 * Called whenever a {@code Option} is imported.
		 * 
		 * @param option
		 *            the imported {@code Option}
		 */
		void onOptionImported(Option option);

		/**
		 * Updates the total {@code Option} count.
		 * 
		 * @param totalOptionCount
		 *            the total {@code Option} count.
		 */
		void onUpdateTotalOptionCount(int totalOptionCount);

	}

}
