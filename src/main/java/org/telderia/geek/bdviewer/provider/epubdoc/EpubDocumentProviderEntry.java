/*
 * Supplies the EPUB variant of a document entry: construction passes unchanged to the shared
 * document entry base, and the one override returns a fixed folder name through the getFolderName
 * hook.
 */
package org.telderia.geek.bdviewer.provider.epubdoc;

import com.artifex.mupdf.fitz.Document;

import org.telderia.geek.bdviewer.provider.pdf.AbstractDocumentProvider;
import org.telderia.geek.bdviewer.provider.pdf.DocumentProviderEntry;

public class EpubDocumentProviderEntry extends DocumentProviderEntry {
	private static final String EPUB_DOC_FOLDER = "EpubDoc";

	public EpubDocumentProviderEntry(final AbstractDocumentProvider pros, final String name, final Document doc, final int nbPages,
			final String path) {
		super(pros, name, doc, nbPages, path);
	}

	@Override
	protected String getFolderName() {
		return EPUB_DOC_FOLDER;
	}
}
