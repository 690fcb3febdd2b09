/*
 * Reads tester overrides from a properties file in the SDK's main directory. The file is read
 * again on every getString, so edits take effect without a restart. A missing directory, a missing
 * file or a read error all give empty properties, so the default is returned.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.util.SdkConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Overrides a tester puts on the device: the file mock.properties in the SDK's directory
 * (SdkConfig.Options.getMainDir()). Without the file, or without the key, the default is used.
 */
public class MockConfig {
    private static final String FILE_NAME = "mock.properties";

    public static String getString(String key, String defValue) {
        String value = load().getProperty(key);
        // An empty value counts as absent, so a line such as key= in the file also gives the
        // default.
        return TextUtils.isEmpty(value) ? defValue : value;
    }

    private static Properties load() {
        Properties properties = new Properties();
        String mainDir = SdkConfig.getOptions().getMainDir();
        if (mainDir == null) {
            return properties;
        }

        File file = new File(mainDir, FILE_NAME);
        if (!file.isFile()) {
            return properties;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }
}
