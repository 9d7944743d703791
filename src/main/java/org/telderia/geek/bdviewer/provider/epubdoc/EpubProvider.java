/*
 * Plugs the EPUB format into the shared document provider base. It claims the .epub extension,
 * accepts every file header without inspecting it, and reports no fixed header. Each opened
 * document is wrapped in an EpubDocumentProviderEntry named after the file, with the given name
 * string as its path.
 */
package org.telderia.geek.bdviewer.provider.epubdoc;

import com.artifex.mupdf.fitz.Document;

import java.io.File;

import org.telderia.geek.bdviewer.provider.pdf.AbstractDocumentProvider;
import org.telderia.geek.bdviewer.provider.pdf.DocumentProviderEntry;

public final class EpubProvider extends AbstractDocumentProvider {
	private static final String[] SUPPORTED_EXTENSION = {".epub"};

	@Override
	protected DocumentProviderEntry createDocumentProviderEntry(final String fileName, final File file, final Document doc,
			final int nbPages) {
		return new EpubDocumentProviderEntry(this, file.getName(), doc, nbPages, fileName);
	}

	@Override
	protected String[] getSupportedExtensions() {
		return SUPPORTED_EXTENSION;
	}

	@Override
	public boolean isFormatWithFixedHeader() {
		return false;
	}

	@Override
	public boolean isSupportedFile(final byte[] header) {
		return true;
	}
}
