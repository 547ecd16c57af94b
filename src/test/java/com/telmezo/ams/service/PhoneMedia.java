package com.telmezo.ams.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.telmezo.ams.AppHost;
import com.telmezo.ams.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.robolectric.RuntimeEnvironment;

/**
 * The phone's media files and their media store rows for the sharing tests, and the app's start
 * up to the point where sharing has started.
 */
public class PhoneMedia {

    /**
     * Launches the app and lets it work until MainActivity, told that sharing started, asks for
     * its next screen; that screen's intent (the screen itself is not started), or null.
     */
    public static Intent startSharing() throws Exception {
        MainActivity main = AppHost.launch();
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** A file of random bytes on the SD card, starting with the given bytes (a file type's mark). */
    public static File file(String path, int... start) throws Exception {
        byte[] data = new byte[3000 + new Random().nextInt(1000)];
        new Random().nextBytes(data);
        for (int i = 0; i < start.length; i++) {
            data[i] = (byte) start[i];
        }
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** Inserts a media store row for the file; keyValues are further columns and values. */
    public static Uri addRow(Uri table, File file, Object... keyValues) {
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", file.getName());
        row.put("_size", file.length());
        row.put("date_added", System.currentTimeMillis() / 1000);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, row);
    }
}
