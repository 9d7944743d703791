/*
 * Writes every viewer preference whose key carries the application prefix into a zip file. The zip
 * holds a single entry named dump, containing an options element with one option element per
 * preference. exportData gathers the matching preferences through getOptions and tells listeners
 * the total. It then writes the opening tag, lets exportXml write and announce each option, and
 * writes the closing tag. Anything thrown is caught and reported through the failure callback
 * rather than propagated, so callers learn the outcome only through registered listeners.
 */
package org.telderia.geek.bdviewer.gui.option.xml;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.telderia.geek.bdviewer.ChallengerViewer;
import org.telderia.geek.bdviewer.core.Preference;
import org.telderia.geek.bdviewer.core.xml.XmlExporter;
import org.telderia.geek.bdviewer.core.xml.XmlExporterListener;

final public class OptionXmlExporter extends XmlExporter {

	private final File							output;
	private final Context						context;
	/**
	 * Synchronized so listeners may be added or removed from another thread while an export runs;
	 * every fire method copies it before iterating.
	 */
	private final List<OptionXmlExporterListener>	listeners	= Collections.synchronizedList(new ArrayList<OptionXmlExporterListener>());

	public OptionXmlExporter(final Context context, final File output) {
		super();
		this.context = context;
		this.output = output;
	}

	public void addListener(final OptionXmlExporterListener listener) {
		listeners.add(listener);
	}

	public void removeListener(final OptionXmlExporterListener listener) {
		listeners.remove(listener);
	}

	private void fireExportFinished(final File exporttedData) {
		// Iterating a snapshot lets a listener add or remove listeners during the callback without
		// a ConcurrentModificationException; a listener removed mid-dispatch still receives this
		// event.
		final List<OptionXmlExporterListener> listeners = new ArrayList<OptionXmlExporterListener>(this.listeners);
		for (final XmlExporterListener exporterListener : listeners) {
			exporterListener.onExportFinished(exporttedData);
		}
	}

	private void fireExportFailed(final Throwable error) {
		final List<OptionXmlExporterListener> listeners = new ArrayList<OptionXmlExporterListener>(this.listeners);
		for (final XmlExporterListener exporterListener : listeners) {
			exporterListener.onExportFailed(error);
		}
	}

	private void fireOptionExported(final Option exportedOption) {
		final List<OptionXmlExporterListener> listeners = new ArrayList<OptionXmlExporterListener>(this.listeners);
		for (final OptionXmlExporterListener exporterListener : listeners) {
			exporterListener.onOptionExported(exportedOption);
		}
	}

	private void fireUpdateTotalOptionCount(final int totalOptionCount) {
		final List<OptionXmlExporterListener> listeners = new ArrayList<OptionXmlExporterListener>(this.listeners);
		for (final OptionXmlExporterListener exporterListener : listeners) {
			exporterListener.onUpdateTotalOptionCount(totalOptionCount);
		}
	}

	@Override
	public void exportData() {
		try {
			// Closing zipOutputStream also closes the buffered and file streams beneath it. If
			// anything throws before that close, the file stream is still closed below and the
			// failure goes to the listeners.
			final FileOutputStream fileOutputStream = new FileOutputStream(output);
			try {
			final BufferedOutputStream outputStream = new BufferedOutputStream(fileOutputStream);
			final ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
			final List<Option> options = getOptions();
			final int optionCount = options.size();
			// Listeners get the total before any option is written, so a progress bar has its
			// maximum before the per-option events arrive.
			fireUpdateTotalOptionCount(optionCount);
			zipOutputStream.putNextEntry(new ZipEntry("dump"));
			// The optionCount attribute lets the importer report the total before it reads any
			// option element.
			final StringBuilder beginOptions = new StringBuilder("\t<options ");
			appendXml(beginOptions, "optionCount", optionCount);
			beginOptions.append(">\n");
			zipOutputStream.write(beginOptions.toString().getBytes());
			for (final Option option : options) {
				exportXml(zipOutputStream, option);
			}
			zipOutputStream.write("</options>\n".getBytes());
			// Closing the zip stream finishes the entry and writes the archive's directory; until
			// then the file is not a readable zip.
			zipOutputStream.close();
			} finally {
				fileOutputStream.close();
			}
			// Reached only when writing and both closes succeeded; a failure in any of them skips
			// this and goes to fireExportFailed instead.
			fireExportFinished(output);
		} catch (final Throwable e) {
			fireExportFailed(e);
		}
	}

	/**
	 * Reads all shared preferences and keeps only keys starting with the prefix, mapping each
	 * value's runtime class to an Option.Type. Every occurrence of the prefix in the key becomes
	 * CCV, which the importer reverses. Null values and any other value type, such as a string
	 * set, are left out. Output order is the map's iteration order, not a fixed one.
	 */
	private List<Option> getOptions() {
		final List<Option> result = new ArrayList<Option>();
		final SharedPreferences preference = Preference.getPreference(context);
		final Map<String, ?> preferenceMap = preference.getAll();
		final Set<String> keySet = preferenceMap.keySet();
		for (final String key : keySet) {
			if (key != null && key.startsWith(ChallengerViewer.CHALLENGER_VIEWER_PROPERTY_PREFIX)) {
				final Object object = preferenceMap.get(key);
				final String exportedKey = key.replace(ChallengerViewer.CHALLENGER_VIEWER_PROPERTY_PREFIX, "CCV");
				if (object != null) {
					if (object instanceof String) {
						result.add(new Option(exportedKey, Option.Type.STRING, object.toString()));
					} else if (object instanceof Boolean) {
						result.add(new Option(exportedKey, Option.Type.BOOLEAN, object.toString()));
					} else if (object instanceof Float) {
						result.add(new Option(exportedKey, Option.Type.FLOAT, object.toString()));
					} else if (object instanceof Integer) {
						result.add(new Option(exportedKey, Option.Type.INT, object.toString()));
					} else if (object instanceof Long) {
						result.add(new Option(exportedKey, Option.Type.LONG, object.toString()));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Writes one self-closed option element with name, type and value attributes, then notifies
	 * listeners; a write failure throws before the notification, so no event is sent for that
	 * option.
	 */
	private void exportXml(final ZipOutputStream zipOutputStream, final Option option) throws IOException {
		final StringBuilder builder = new StringBuilder();
		builder.append("\t\t\t<option ");
		appendXml(builder, "name", option.getName());
		appendXml(builder, "type", option.getType().name());
		appendXml(builder, "value", option.getValue());
		builder.append("/>\n");
		zipOutputStream.write(builder.toString().getBytes());
		fireOptionExported(option);
	}

	public interface OptionXmlExporterListener extends XmlExporterListener {

		/**
		 * Called whenever a {@code Option} is exported.
		 * 
		 * @param option
		 *            the exported {@code Option}
		 */
		void onOptionExported(Option option);

		/**
		 * Updates the total {@code Option} count.
		 * 
		 * @param totalOptionCount
		 *            the total {@code Option} count.
		 */
		void onUpdateTotalOptionCount(int totalOptionCount);

	}

}
