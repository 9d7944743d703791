package org.telderia.geek.bdviewer.core;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The order of the pages of a comic, by their file names. */
public class WindowsExplorerFilenameComparatorTest {

	private static final WindowsExplorerFilenameComparator ORDER = WindowsExplorerFilenameComparator.INSTANCE;

	@Test
	public void numbersGoByValueLettersIgnoreCaseDigitsComeFirst() {
		List<String> names = Arrays.asList("page10.png", "Page9.png", "page1.png", "cover.png", "_back.png", "7.png",
				"007.png");

		names.sort(ORDER::compare);

		// 007 and 7 are the same number: more leading zeros first; then other signs, then letters
		assertEquals(Arrays.asList("007.png", "7.png", "_back.png", "cover.png", "page1.png", "Page9.png", "page10.png"),
				names);
		assertEquals(0, ORDER.compare("B1.html", "b1.html"));
	}

}
