/*
 * Creates a named directory under a parent when it is missing, and reports whether a directory
 * exists there afterwards.
 */
package cn.m4399.operate;

import java.io.File;

public class FileHelper {

    /**
     * Makes the directory name under parent when it is missing; true when it exists afterwards.
     */
    public static boolean ensureDir(File parent, String name) {
        if (parent == null || name == null) {
            return false;
        }
        File dir = new File(parent, name);
        return dir.isDirectory() || dir.mkdirs();
    }
}
