package org.telderia.geek.bdviewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * E-books made for the tests: a minimal EPUB 2 with one chapter per text given.
 */
public final class TestBooks {

	private TestBooks() {
	}

	public static File epub(File folder, String name, String... chapters) throws IOException {
		File file = new File(folder, name);
		StringBuilder manifest = new StringBuilder();
		StringBuilder spine = new StringBuilder();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// the mimetype comes first, stored
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mimetype);
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
					+ " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile"
					+ " full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			for (int i = 0; i < chapters.length; i++) {
				String id = "chapter" + (i + 1);
				manifest.append("<item id=\"").append(id).append("\" href=\"").append(id)
						.append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"").append(id).append("\"/>");
				put(zip, "OEBPS/" + id + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html"
						+ " xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + id + "</title></head><body><p>"
						+ chapters[i] + "</p></body></html>");
			}
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?><package"
					+ " xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata"
					+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + name + "</dc:title>"
					+ "<dc:identifier id=\"id\">test-" + name + "</dc:identifier><dc:language>en</dc:language></metadata>"
					+ "<manifest>" + manifest + "</manifest><spine>" + spine + "</spine></package>");
		}
		return file;
	}

	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}
}
