package org.telderia.geek.bdviewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Comics made for the tests: pages of different sizes, each filled with its own colour.
 */
public final class TestFiles {

	public static final int[] PAGE_COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };

	private TestFiles() {
	}

	/** A PNG page of the given size and colour. */
	public static byte[] page(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A .cbz of the given number of pages, named page01.png, page02.png ... */
	public static File cbz(File folder, String name, int pages) throws IOException {
		File file = new File(folder, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < pages; i++) {
				zip.putNextEntry(new ZipEntry(String.format("page%02d.png", i + 1)));
				zip.write(page(300 + 20 * i, 400 + 10 * i, PAGE_COLORS[i % PAGE_COLORS.length]));
				zip.closeEntry();
			}
		}
		return file;
	}

}
