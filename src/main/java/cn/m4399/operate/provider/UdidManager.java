/*
 * Supplies a device UDID that is kept both in external storage and in preferences. getUdid keeps
 * the value in memory. On a miss, UdidStorage.load reads both stores, prefers a valid external
 * copy and rewrites whichever store disagrees. When neither store holds a valid value,
 * UdidGenerator makes a new one, which is saved to both. External files are touched only while
 * WRITE_EXTERNAL_STORAGE is granted, and a stored value counts only if it passes
 * UdidGenerator.isValid.
 */
package cn.m4399.operate.provider;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import cn.m4399.operate.Digests;
import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Preferences;
import cn.m4399.operate.util.Logger;
import cn.m4399.operate.util.SdkConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * UDID 的生成与持久化：同时保存在外部存储和本地配置中。
 */

class UdidManager {
    private final UdidStorage udidStorage = new UdidStorage();
    private String udid = "";

    /**
     * 读取 Udid 的入口方法，结果缓存在内存中。
     *
     * @return Udid
     */
    synchronized String getUdid() {
        // Short-circuit order means the store is read only while the in-memory value is empty, and
        // the assignment inside the condition keeps what load returned. An empty result leads to
        // generating and saving a new id. synchronized stops two threads from each generating a
        // different id.
        if (TextUtils.isEmpty(udid) && TextUtils.isEmpty(udid = udidStorage.load())) {
            udidStorage.save(udid = UdidGenerator.generate());
        }
        return udid;
    }


    private static class LocalUdidStore {
        private static final String KEY_UDID = "local_udid";

        public void clear() {
            Preferences.remove(KEY_UDID);
        }

        public void save(String udid) {
            Preferences.putString(KEY_UDID, udid);
        }

        public String load() {
            String udid = Preferences.getString(KEY_UDID, "");
            // Any value that fails the length or checksum test, including an empty or edited one,
            // reads as "".
            return UdidGenerator.isValid(udid) ? udid : "";
        }
    }

    private static class SdCardUdidStore {

        /**
         * Each entry is a folder under the external storage root that gets its own .sys_idx0 copy,
         * and readUdid tries them in this order.
         */
        private static final String[] SEARCH_DIRS = {
                ".system_ext",
                ".system_process",
                "Download",
                "Music",
                "Video",
                "Picture",
        };

        /**
         * Each folder is handled on its own: a failure is logged when Logger.isDebug() and
         * skipped, so the remaining folders still get copies.
         */
        private void writeUdid(String udid) {
            File outDir = getExternalDir();
            for (String dirName : SEARCH_DIRS) {
                try {
                    File dir = new File(outDir, dirName);
                    if (!dir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        dir.mkdir();
                    }

                    // 直接覆写
                    File idxFile = new File(dir, ".sys_idx0");
                    FileUtils.writeText(idxFile, udid);
                } catch (Exception e) {
                    if (Logger.isDebug()) {
                        Logger.logFormatError(e.getMessage());
                    }
                }
            }

            // sd 卡中写一份
            try {
                // Also writes a copy at the storage root; readUdid does not read this file, and
                // only deleteUdid removes it.
                File idxFile = new File(outDir, ".cn.operator.udid.txt");
                FileUtils.writeText(idxFile, udid);
            } catch (Exception e) {
                if (Logger.isDebug()) {
                    Logger.logFormatError(e.getMessage());
                }
            }
        }

        private boolean hasStoragePermission() {
            // Checked on every call, so a permission granted later enables the external copies
            // from then on.
            return ContextCompat.checkSelfPermission(SdkConfig.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }

        private File getExternalDir() {
            return Environment.getExternalStorageDirectory();
        }

        /**
         * Returns the first valid copy in SEARCH_DIRS order. Missing, invalid or unreadable files
         * are skipped, and "" comes back when none passes.
         */
        private String readUdid() {
            File outDir = getExternalDir();
            for (String dirName : SEARCH_DIRS) {
                try {
                    File dir = new File(outDir, dirName);
                    File idxFile = new File(dir, ".sys_idx0");
                    if (idxFile.exists()) {
                        String udid = FileUtils.readText(idxFile);
                        if (UdidGenerator.isValid(udid)) {
                            return udid;
                        }
                    }
                } catch (Exception e) {
                    if (Logger.isDebug()) {
                        Logger.logFormatError(e.getMessage());
                    }
                }
            }

            return "";
        }

        /**
         * Removes the files writeUdid creates, with each attempt isolated in the same way.
         */
        private void deleteUdid() {
            File outDir = getExternalDir();

            for (String dirName : SEARCH_DIRS) {
                try {
                    File dir = new File(outDir, dirName);
                    File idxFile = new File(dir, ".sys_idx0");
                    if (idxFile.exists()) {
                        idxFile.delete();
                    }
                } catch (Exception e) {
                    if (Logger.isDebug()) {
                        Logger.logFormatError(e.getMessage());
                    }
                }
            }

            // sd 卡中删除一份
            try {
                File idxFile = new File(outDir, ".cn.operator.udid.txt");
                if (idxFile.exists()) {
                    idxFile.delete();
                }
            } catch (Exception e) {
                if (Logger.isDebug()) {
                    Logger.logFormatError(e.getMessage());
                }
            }
        }

        /**
         * Without the permission these do nothing and load returns "", so UdidStorage relies on
         * preferences alone.
         */
        public void clear() {
            if (hasStoragePermission()) {
                deleteUdid();
            }
        }

        public void save(String udid) {
            if (hasStoragePermission()) {
                writeUdid(udid);
            }
        }

        public String load() {
            return hasStoragePermission() ? readUdid() : "";
        }
    }


    /**
     * Joins the external and preference stores and keeps them in step.
     */
    private static class UdidStorage {
        private final SdCardUdidStore sdCardStore = new SdCardUdidStore();
        private final LocalUdidStore localStore = new LocalUdidStore();

        public void clear() {
            sdCardStore.clear();
            localStore.clear();
        }

        public void save(String udid) {
            // Both stores are wiped before writing, so an old copy in a folder whose new write
            // fails does not survive.
            clear();
            sdCardStore.save(udid);
            localStore.save(udid);
        }

        /**
         * 返回本地缓存的 udid，若校验失败或读取失败。则返回空字符串。
         */
        public String load() {
            String sdCardUdid = sdCardStore.load();
            String localUdid = localStore.load();
            String udid = "";

            // The external copy wins. Example: external A and preferences B, both valid, return A
            // and rewrite preferences to A.
            if (UdidGenerator.isValid(sdCardUdid)) {
                udid = sdCardUdid;
            } else if (UdidGenerator.isValid(localUdid)) {
                udid = localUdid;
            }

            // When neither store is valid, both reads are already "", so nothing is written and ""
            // tells getUdid to generate an id. Without the permission, sdCardStore.save is a
            // no-op.
            if (!udid.equals(sdCardUdid)) {
                sdCardStore.save(udid);
            }
            if (!udid.equals(localUdid)) {
                localStore.save(udid);
            }
            return udid;
        }
    }

    /**
     * Creates ids and checks their shape, with no state of its own.
     */
    private static class UdidGenerator {
        /**
         * 生成 62 位的 UUID，格式：时间戳14位 + UUID 摘要 32位 + 00 + 校验和 14 位
         */
        public static String generate() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            // With a 32-character digest the parts add up to 14 + 32 + 2 = 48 characters, and the
            // 14-character checksum brings the total to the 62 that isValid demands.
            String udid = dateFormat.format(new Date())
                    + Digests.md5(UUID.randomUUID().toString())
                    + "00";
            return udid + checksum(udid);
        }

        public static boolean isValid(String udid) {
            // Only the length and the checksum are tested, not the timestamp or the digest.
            if (udid == null || udid.length() != 62) {
                return false;
            }

            // Splits at 62 − 14 = 48: the first 48 characters are hashed again and must reproduce
            // the last 14.
            int csIndex = udid.length() - 14;
            String udidSegment = udid.substring(0, csIndex);
            String csSegment = udid.substring(csIndex);
            return csSegment.equals(checksum(udidSegment));
        }


        private static String checksum(String uuid) {
            // Takes the first 14 characters of the MD5 of a fixed prefix joined with the segment.
            return Digests.md5("cn.operator.uuid" + uuid).substring(0, 14);
        }
    }
}
