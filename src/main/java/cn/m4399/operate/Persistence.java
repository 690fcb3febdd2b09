/*
 * Saves and restores one UserModel through Java serialization. save writes the object to a byte
 * buffer, Base64-encodes it and stores it under one Preferences key, and load reverses those
 * steps. Both must use the same key and the same NO_WRAP flag, or a saved copy cannot be read.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.util.Base64;

import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the logged-in user across runs: the serialized UserModel is stored in Preferences as
 * Base64 text.
 */
public class Persistence {
    private static final String KEY_USER = "key_user_model";

    public static void save(UserModel user) {
        if (user == null) {
            // A null user deletes the key, so the next load returns null rather than an older
            // user.
            Preferences.remove(KEY_USER);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(user);
            out.close();
            // Reached only after the whole object was written, so a failed write leaves the
            // previous stored value in place.
            Preferences.putString(KEY_USER, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            Logger.logFormatError("Saving user failed: %s", e.getMessage());
        }
    }

    /**
     * Returns null when nothing was saved or the saved copy cannot be read.
     */
    public static UserModel load() {
        String text = Preferences.getString(KEY_USER, "");
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            try {
                return (UserModel) in.readObject();
            } finally {
                // Closing in finally runs whether readObject returns or throws.
                in.close();
            }
        } catch (IOException | ClassNotFoundException | ClassCastException | IllegalArgumentException e) {
            Logger.logFormatError("Loading user failed: %s", e.getMessage());
            return null;
        }
    }
}
