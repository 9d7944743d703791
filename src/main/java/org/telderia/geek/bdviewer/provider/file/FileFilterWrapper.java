/*
 * Adapts a ProviderEntryFilter to java.io.FileFilter so File.listFiles can apply it: each
 * candidate File is wrapped in a new FileEntry and the filter's verdict is returned unchanged.
 */
package org.telderia.geek.bdviewer.provider.file;

import java.io.File;
import java.io.FileFilter;

import org.telderia.geek.bdviewer.provider.ProviderEntryFilter;

public final class FileFilterWrapper implements FileFilter {
	private final ProviderEntryFilter filter;

	public FileFilterWrapper(final ProviderEntryFilter filter) {
		this.filter = filter;
	}

	@Override
	public boolean accept(final File pathname) {
		final FileEntry entry = new FileEntry(pathname);
		return filter.accept(entry);
	}
}
