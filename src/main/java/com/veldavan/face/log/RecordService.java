package com.veldavan.face.log;

import android.util.Log;

import java.util.Arrays;

/**
 * Writes the flow's events to the Android log.
 */
public class RecordService {

    private static final String TAG = "RecordService";
    private static final RecordService INSTANCE = new RecordService();

    public static RecordService getInstance() {
        return INSTANCE;
    }

    /**
     * level is an android.util.Log priority; keyValues alternate key and value.
     */
    public void recordEvent(int level, String name, String... keyValues) {
        Log.println(level, TAG, name + " " + Arrays.toString(keyValues));
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "exception", throwable);
    }
}
