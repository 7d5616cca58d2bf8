package com.veldavan.face.api;

import android.app.Activity;

import java.util.List;

public interface IDTUIListener {

    /**
     * Returns true when the listener showed its own prompt.
     */
    boolean onPermissionRequest(Activity activity, List<String> permissions, String scene);
}
