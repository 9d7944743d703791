/*
 * Recognises EPUB files by extension, opens them lazily with epublib, and extracts a cover bitmap.
 * getCover first asks the book's guide for a cover page. Without one, it decodes the book's cover
 * image. With one, it parses the page's HTML for img tags and resolves each reference against the
 * book's resources or, failing that, the raw zip entries, keeping the largest decoded image by
 * pixel area. Errors are logged and yield null.
 */
package org.telderia.geek.bdviewer.provider;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;

import net.sf.jazzlib.ZipFile;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.util.IOUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.telderia.geek.bdviewer.core.BitmapDecoderHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public final class BookFileManager {
	
	/**
	 * Stripped when a lookup fails, so "../images/c.jpg" is retried as "images/c.jpg".
	 */
	private static final String PARENT_PATH_PREFIX = "../";
	
	private static final Logger LOG = LoggerBuilder.getLogger(BookFileManager.class.getName());
	public static final String EPUB_EXTENSION = ".epub";
	/**
	 * Mutable global switch read by isSupported and the book entry filter; false makes every EPUB
	 * unsupported.
	 */
	public static boolean isEpubSupported = true;
	
	
	/**
	 * Returns null for a null entry, a missing local path or a read error. Lazy reading loads
	 * resource data from the zip only when it is requested.
	 */
	public static Book getBook(ProviderEntry pEntry) {
		Book result = null;
		if(pEntry != null) {
			EpubReader epubReader = new EpubReader();
			String filePath = pEntry.getLocalPath();
			if (filePath != null) {
				try {
					File epubFile = new File(filePath);
					ZipFile zipFile = new ZipFile(epubFile);
					result = epubReader.readEpubLazy(zipFile, "UTF-8");
				} catch (IOException e) {
					LOG.error("Error while reading epub:"+filePath, e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Case-insensitive removal of a trailing .epub that keeps the case of the rest: "Tome1.EPUB"
	 * gives "Tome1". Other names and null come back unchanged.
	 */
	public static String getNameWithoutExtension(String name) {
		String result = name;
		if (name != null) {
			String lowerCaseName = name.toLowerCase();
			if(lowerCaseName.endsWith(EPUB_EXTENSION)) {
				int indexOfExtension = lowerCaseName.lastIndexOf(EPUB_EXTENSION);
				if (indexOfExtension != -1) {
					result = name.substring(0, indexOfExtension);
				}
			}
		}
		return result;
	}
	
	/**
	 * True only for a name ending in .epub, in any case, while EPUB support is switched on.
	 */
	public static boolean isSupported(ProviderEntry pEntry) {
		boolean result = false;
		if (pEntry != null) {
			String name = pEntry.getName();
			if (name != null) {
				name = name.toLowerCase();
				if (isEpubSupported && name.endsWith(EPUB_EXTENSION)) {
					result = true;
				}
			}
		}
		return result;
	}
	
	public static Bitmap getCover(ProviderEntry pEntry) {
		Bitmap result = null;
		Book book = getBook(pEntry);
		if (book != null) {
			// A null cover page means the guide names none, so the book's own cover image is used
			// instead.
			Resource coverPage = book.getGuide().getCoverPage();
			if (coverPage == null) {
				Resource coverImage = book.getCoverImage();
				if (coverImage != null) {
					try {
						byte[] imageData = coverImage.getData();
						if (imageData != null && imageData.length > 0) {
							result = BitmapDecoderHelper.decodeByteArray(imageData, 0, imageData.length, null);
						}
					} catch (IOException e) {
						LOG.error("Unable to get epub cover data of:"+pEntry.getLocalPath(), e);
					}
				}
			}else {
				byte[] data;
				try {
					data = coverPage.getData();
					// new String(data) decodes the page with the platform default charset.
					Document coverPageDocument = Jsoup.parse(new String(data));
					Elements select = coverPageDocument.select("img");
					if (select != null && select.size() > 0) {
						Iterator<Element> iterator = select.iterator();
						// Holds the largest pixel area so far: with images of 600x800 and
						// 1200x1600, the second wins (1,920,000 > 480,000).
						long bigger = 0;
						while (iterator.hasNext()) {
							Element element = iterator.next();
							String fileName = element.attr("src");
							// References are tried from src, then xlink:href, then href; the last
							// covers SVG image elements.
							if(fileName == null || fileName.length() == 0) {
								fileName = element.attr("xlink:href");
							}
							if(fileName == null || fileName.length() == 0) {
								fileName = element.attr("href");
							}
							if (fileName != null && fileName.length() > 0) {
								Resources resources = book.getResources();
								if (resources != null) {
									Resource resource = resources.getByHref(fileName);
									if (resource == null && fileName.startsWith(PARENT_PATH_PREFIX)) {
										resource = resources.getByHref(fileName.substring(PARENT_PATH_PREFIX.length()));
									}
									if (resource != null) {
										byte[] imageData = resource.getData();
										if (imageData != null && imageData.length > 0) {
											Bitmap temp = BitmapDecoderHelper.decodeByteArray(imageData, 0, imageData.length, null);
											if(temp != null) {
												// The long cast keeps a large width times height
												// from overflowing int.
												long testValue = (long) temp.getHeight() * temp.getWidth();
												if(testValue > bigger) {
													bigger = testValue;
													result = temp;
												}
											}
										}
									}
								}
								// The raw zip lookup runs only while nothing has been decoded yet.
								// Once any image succeeds, later references use only the book's
								// resources.
								if (result == null) {
									// try also in zip file directly
									java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(pEntry.getLocalPath());
									try {
									ZipEntry entry = zipFile.getEntry(fileName);
									if (entry == null && fileName.startsWith(PARENT_PATH_PREFIX)) {
										entry = zipFile.getEntry(fileName.substring(PARENT_PATH_PREFIX.length()));
									}
									if (entry != null) {
										InputStream is = zipFile.getInputStream(entry);
										try {
										byte[] imageData = IOUtil.toByteArray(is);
										if (imageData != null && imageData.length > 0) {
											Bitmap temp = BitmapDecoderHelper.decodeByteArray(imageData, 0, imageData.length, null);
											if(temp != null) {
												long testValue = (long) temp.getHeight() * temp.getWidth();
												if(testValue > bigger) {
													bigger = testValue;
													result = temp;
												}
											}
										}
										} finally {
											is.close();
										}
									}
									} finally {
										zipFile.close();
									}
								}
							}
						}
					}
				} catch (IOException e) {
					LOG.error("Unable to parse cover", e);
				}
			}
		}
		return result;
	}
}
