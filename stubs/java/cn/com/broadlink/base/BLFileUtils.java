// Stand-in for the outside device SDK: file names and keys derived from URLs, and text files.
package cn.com.broadlink.base;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class BLFileUtils {
    private BLFileUtils() {
    }

    /** A plain file name for the URL: the same URL always gives the same name. */
    public static String getFileNameByUrlNew(String url) {
        return digest("MD5", url) + ".script";
    }

    /** A key for the URL, derived from it alone. */
    public static String getFileKeyByUrlNew(String url) {
        return digest("SHA-1", url);
    }

    /** The file's text, or null when it cannot be read. */
    public static String readTextFileContent(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static String digest(String algorithm, String text) {
        try {
            return BLCommonTools.bytes2HexString(MessageDigest.getInstance(algorithm)
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
