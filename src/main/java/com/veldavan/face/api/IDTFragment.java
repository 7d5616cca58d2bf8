/*
 * Adds a close-or-back listener and a prompt display to the message-box callback.
 */
package com.veldavan.face.api;

public interface IDTFragment extends IDTUICallBack {

    void setCloseCallBack(ICloseCallBack closeCallBack);

    void showPrompt(String prompt);

    interface ICloseCallBack {
        void onClose();

        void onBack();
    }
}
