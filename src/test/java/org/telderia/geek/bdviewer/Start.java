package org.telderia.geek.bdviewer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.net.Uri;

/**
 * The program's start under Robolectric, its host here (see README):
 * mvn -q test -Dtest=Start [-Dfile=path] [-Dscreenshot=target/screen.png]
 * It launches ChallengerViewer as Android does, with a VIEW intent on the file if one is given,
 * prints what the screen shows and saves a PNG of the window. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		String file = System.getProperty("file", "");
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (!file.isEmpty()) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
		}
		ChallengerViewer viewer = AppStart.launch(intent).get();
		if (!file.isEmpty()) {
			AppStart.waitForDocument(viewer);
		}
		File png = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
		AppStart.saveScreen(viewer, png);
		System.out.print(AppStart.describeScreen(viewer));
		System.out.println("screenshot: " + png);
	}

}
