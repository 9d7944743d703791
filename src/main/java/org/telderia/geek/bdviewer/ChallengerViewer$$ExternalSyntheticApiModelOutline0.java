/*
 * Provides an empty method and a helper that opens a zip archive, decoding entry names with the
 * given charset.
 */
package org.telderia.geek.bdviewer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipFile;

public final class ChallengerViewer$$ExternalSyntheticApiModelOutline0 {
    public static void m() {
    }

    public static ZipFile m(File file, Charset charset) throws IOException {
        return new ZipFile(file, charset);
    }
}
