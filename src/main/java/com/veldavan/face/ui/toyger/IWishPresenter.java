/*
 * The wish presenter receives its host through setWishControlCallback. The host supplies the
 * configs and the bizId, switches capture of high-quality frames on and off, and is told when the
 * wish flow completes.
 */
package com.veldavan.face.ui.toyger;

import com.veldavan.face.config.VoiceConfig;
import com.veldavan.face.config.WishConfig;

public interface IWishPresenter {

    void setWishControlCallback(IWishControlCallback controlCallback);

    /**
     * What the host of the wish flow provides.
     */
    interface IWishControlCallback {
        WishConfig getWishConfig();

        VoiceConfig getVoiceConfig();

        String getBizId();

        void setCanHandleHighQualityImage(boolean canHandle);

        void onWishComplete();
    }
}
