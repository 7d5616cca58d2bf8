package com.veldavan.wish.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.config.VoiceConfig;
import com.veldavan.face.config.WishConfig;
import com.veldavan.face.ui.toyger.IWishPresenter;

/**
 * Starts the wish flow. Extras: "bizId", "wishConfig" (WishConfig), "voiceConfig" (VoiceConfig).
 * The result holds "errCode" and "failedCode". The face engine, which belongs to the host, calls
 * presenter.showFaceTips and onHighQualityImage.
 */
public class WishActivity extends Activity implements IWishPresenter.IWishControlCallback {

    public WishShowPresenter presenter = new WishShowPresenter();
    private WishFragment fragment;
    private volatile boolean canHandleHighQualityImage = false;
    private volatile byte[] highQualityImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter.setWishControlCallback(this);
        fragment = new WishFragment();
        getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        getFragmentManager().executePendingTransactions();
        presenter.onCreate(fragment, this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The fragment's views exist from here on.
        super.onPostCreate(savedInstanceState);
        presenter.onViewAttach(fragment, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        presenter.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        presenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        presenter.getCloseCallBack().onBack();
    }

    /**
     * A frame from the face engine, kept while recording allows it.
     */
    public void onHighQualityImage(byte[] image) {
        if (canHandleHighQualityImage) {
            highQualityImage = image;
        }
    }

    @Override
    public WishConfig getWishConfig() {
        return (WishConfig) getIntent().getSerializableExtra("wishConfig");
    }

    @Override
    public VoiceConfig getVoiceConfig() {
        return (VoiceConfig) getIntent().getSerializableExtra("voiceConfig");
    }

    @Override
    public String getBizId() {
        return getIntent().getStringExtra("bizId");
    }

    @Override
    public void setCanHandleHighQualityImage(boolean canHandle) {
        canHandleHighQualityImage = canHandle;
    }

    @Override
    public void onWishComplete() {
        // generateOSSContent may wait for the evidence, so the upload runs off the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                presenter.generateOSSContent(highQualityImage, ToygerConfig.getInstance().getAliyunOssConfig());
                presenter.getVerifyTask(true).uploadOSSContent();
            }
        }).start();
    }
}
