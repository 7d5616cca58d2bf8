/*
 * Keeps process-wide SDK settings on one instance created when the class loads: an optional UI
 * listener that the app supplies, and the storage settings that VerifyTask and WishActivity read
 * when they upload and validate. getBaseDTUIListener builds a new fallback listener on each call.
 * That listener shows the permission tip as a long Toast and returns true.
 */
package com.veldavan.face;

import android.app.Activity;
import android.widget.Toast;

import com.veldavan.face.api.IDTUIListener;
import com.veldavan.face.config.OSSConfig;
import com.veldavan.wish.R;

import java.util.List;

/**
 * Process-wide settings that the calling app hands to the SDK.
 */
public class ToygerConfig {

    /**
     * Created when the class loads, so getInstance needs no lock and never returns null.
     */
    private static final ToygerConfig INSTANCE = new ToygerConfig();

    private IDTUIListener uiCustomListener;
    private OSSConfig aliyunOssConfig;

    public static ToygerConfig getInstance() {
        return INSTANCE;
    }

    public IDTUIListener getUiCustomListener() {
        return uiCustomListener;
    }

    public void setUiCustomListener(IDTUIListener uiCustomListener) {
        this.uiCustomListener = uiCustomListener;
    }

    /**
     * The built-in prompt: a Toast that tells why the permission is asked.
     */
    public IDTUIListener getBaseDTUIListener() {
        return new IDTUIListener() {

            @Override
            public boolean onPermissionRequest(Activity activity, List<String> permissions, String scene) {
                Toast.makeText(activity, R.string.dtf_wish_permission_tips, Toast.LENGTH_LONG).show();
                return true;
            }
        };
    }

    public OSSConfig getAliyunOssConfig() {
        return aliyunOssConfig;
    }

    public void setAliyunOssConfig(OSSConfig aliyunOssConfig) {
        this.aliyunOssConfig = aliyunOssConfig;
    }
}
