package org.telderia.geek.bdviewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Documents of every format the reader opens, made for the tests: each page is one solid colour,
 * page i has the colour colors[i].
 */
public final class Documents {

	private Documents() {
	}

	/**
	 * The name of page i inside an archive or folder: page5.png, page10.png, page15.png ... in the
	 * order of their numbers, which is not the order of their characters.
	 */
	public static String pageName(int i) {
		return "page" + 5 * (i + 1) + ".png";
	}

	private static byte[] png(int color) {
		return TestFiles.page(300, 400, color);
	}

	/** A folder holding one PNG file a page. */
	public static File folder(File parent, String name, int... colors) throws IOException {
		File folder = new File(parent, name);
		folder.mkdirs();
		for (int i = 0; i < colors.length; i++) {
			Files.write(new File(folder, pageName(i)).toPath(), png(colors[i]));
		}
		return folder;
	}

	public static File zip(File parent, String name, int... colors) throws IOException {
		byte[][] pages = new byte[colors.length][];
		for (int i = 0; i < colors.length; i++) {
			pages[i] = png(colors[i]);
		}
		return zip(parent, name, pages);
	}

	/** A zip of the given PNG pages. */
	public static File zip(File parent, String name, byte[]... pages) throws IOException {
		File file = new File(parent, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < pages.length; i++) {
				zip.putNextEntry(new ZipEntry(pageName(i)));
				zip.write(pages[i]);
				zip.closeEntry();
			}
		}
		return file;
	}

	/** The bitmap as PNG bytes. */
	public static byte[] png(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static File tar(File parent, String name, int... colors) throws IOException {
		File file = new File(parent, name);
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < colors.length; i++) {
				byte[] data = png(colors[i]);
				TarArchiveEntry entry = new TarArchiveEntry(pageName(i));
				entry.setSize(data.length);
				tar.putArchiveEntry(entry);
				tar.write(data);
				tar.closeArchiveEntry();
			}
		}
		return file;
	}

	public static File sevenZip(File parent, String name, int... colors) throws IOException {
		File file = new File(parent, name);
		try (SevenZOutputFile sevenZ = new SevenZOutputFile(file)) {
			for (int i = 0; i < colors.length; i++) {
				byte[] data = png(colors[i]);
				SevenZArchiveEntry entry = new SevenZArchiveEntry();
				entry.setName(pageName(i));
				entry.setSize(data.length);
				sevenZ.putArchiveEntry(entry);
				sevenZ.write(data);
				sevenZ.closeArchiveEntry();
			}
		}
		return file;
	}

	/**
	 * A RAR 4 archive whose entries are stored (not compressed), written block by block: the
	 * marker, the archive header, one file header and its data a page, and the end of archive.
	 */
	public static File rar(File parent, String name, int... colors) throws IOException {
		File file = new File(parent, name);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 });
			// archive header: type 0x73, no flags, 13 bytes, 6 reserved bytes
			out.write(rarBlock(0x73, 0, new byte[6]));
			for (int i = 0; i < colors.length; i++) {
				byte[] data = png(colors[i]);
				byte[] fileName = pageName(i).getBytes(StandardCharsets.US_ASCII);
				CRC32 crc = new CRC32();
				crc.update(data);
				ByteArrayOutputStream fields = new ByteArrayOutputStream();
				le(fields, data.length, 4); // packed size
				le(fields, data.length, 4); // unpacked size
				fields.write(3); // host OS: Unix
				le(fields, crc.getValue(), 4);
				le(fields, 0x5a210000L, 4); // DOS time: 2025-01-01
				fields.write(20); // version needed: 2.0
				fields.write(0x30); // method: store
				le(fields, fileName.length, 2);
				le(fields, 0x81a4, 4); // attributes: a regular file, rw-r--r--
				fields.write(fileName);
				// 0x8000: a data area follows the header
				out.write(rarBlock(0x74, 0x8000, fields.toByteArray()));
				out.write(data);
			}
			out.write(rarBlock(0x7b, 0x4000, new byte[0]));
		}
		return file;
	}

	private static byte[] rarBlock(int type, int flags, byte[] fields) throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		header.write(type);
		le(header, flags, 2);
		le(header, 7 + fields.length, 2);
		header.write(fields);
		byte[] body = header.toByteArray();
		CRC32 crc = new CRC32();
		crc.update(body);
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		le(block, crc.getValue() & 0xffff, 2);
		block.write(body);
		return block.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((int) (value >>> (8 * i)) & 0xff);
		}
	}

	/** A PDF with one page of 300 x 400 points a colour, filled whole, written by PDFBox. */
	public static File pdf(File parent, String name, int... colors) throws IOException {
		File file = new File(parent, name);
		try (PDDocument document = new PDDocument()) {
			for (int color : colors) {
				PDPage page = new PDPage(new PDRectangle(300, 400));
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.setNonStrokingColor(Color.red(color), Color.green(color), Color.blue(color));
					content.addRect(0, 0, 300, 400);
					content.fill();
				}
			}
			document.save(file);
		}
		return file;
	}

	/**
	 * A DjVu document made by DjVuLibre's tools: each page a PPM image encoded by c44, the pages
	 * bundled by djvm. The pages are 600x900, a size whose zoomed rectangle is rounded, and each has
	 * a white mark in its top left corner.
	 */
	public static File djvu(File parent, String name, int... colors) throws IOException, InterruptedException {
		File file = new File(parent, name);
		List<String> bundle = new ArrayList<>(List.of("djvm", "-c", file.getPath()));
		for (int i = 0; i < colors.length; i++) {
			File ppm = new File(parent, "djvu-page" + i + ".ppm");
			try (OutputStream out = new FileOutputStream(ppm)) {
				out.write("P6\n600 900\n255\n".getBytes(StandardCharsets.US_ASCII));
				byte[] row = new byte[600 * 3];
				for (int y = 0; y < 900; y++) {
					for (int x = 0; x < 600; x++) {
						int color = x < 150 && y < 150 ? Color.WHITE : colors[i];
						row[3 * x] = (byte) Color.red(color);
						row[3 * x + 1] = (byte) Color.green(color);
						row[3 * x + 2] = (byte) Color.blue(color);
					}
					out.write(row);
				}
			}
			File page = new File(parent, "djvu-page" + i + ".djvu");
			run("c44", ppm.getPath(), page.getPath());
			bundle.add(page.getPath());
		}
		run(bundle.toArray(new String[0]));
		return file;
	}

	private static void run(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		byte[] output = process.getInputStream().readAllBytes();
		if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
			throw new IOException(String.join(" ", command) + " failed: " + new String(output, StandardCharsets.UTF_8));
		}
	}

	/** An EPUB 2 book, one XHTML chapter a text, with its container, package and table of contents. */
	public static File epub(File parent, String name, String title, String... chapters) throws IOException {
		File file = new File(parent, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
			ZipEntry entry = new ZipEntry("mimetype");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mimetype);
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>"
					+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
					+ "</rootfiles></container>");
			StringBuilder manifest = new StringBuilder("<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>");
			StringBuilder spine = new StringBuilder();
			StringBuilder navMap = new StringBuilder();
			for (int i = 0; i < chapters.length; i++) {
				String href = "chapter" + (i + 1) + ".xhtml";
				manifest.append("<item id=\"c").append(i + 1).append("\" href=\"").append(href)
						.append("\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"c").append(i + 1).append("\"/>");
				navMap.append("<navPoint id=\"n").append(i + 1).append("\" playOrder=\"").append(i + 1)
						.append("\"><navLabel><text>Chapter ").append(i + 1).append("</text></navLabel><content src=\"")
						.append(href).append("\"/></navPoint>");
				put(zip, "OEBPS/" + href, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Chapter " + (i + 1)
						+ "</title></head><body>" + chapters[i] + "</body></html>");
			}
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title>"
					+ "<dc:identifier id=\"id\">test-" + name + "</dc:identifier><dc:language>en</dc:language></metadata>"
					+ "<manifest>" + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
			put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/>"
					+ "<docTitle><text>" + title + "</text></docTitle><navMap>" + navMap + "</navMap></ncx>");
		}
		return file;
	}

	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

}
