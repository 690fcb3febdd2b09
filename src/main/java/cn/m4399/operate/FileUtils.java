/*
 * Reads and writes whole text files as UTF-8. Each stream is closed in finally, even when the read
 * or write throws.
 */
package cn.m4399.operate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Whole-file text reads and writes in UTF-8.
 */
public class FileUtils {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Replaces the file's content with the text.
     */
    public static void writeText(File file, String text) throws IOException {
        // FileOutputStream truncates an existing file and creates a missing one; a missing parent
        // directory makes it throw instead.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(UTF_8));
        } finally {
            out.close();
        }
    }

    public static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads in 4 KiB chunks into memory and decodes once at the end, so a multi-byte
            // character split across two chunks still decodes correctly.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            return new String(bytes.toByteArray(), UTF_8);
        } finally {
            in.close();
        }
    }
}
