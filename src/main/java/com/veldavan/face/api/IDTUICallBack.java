package com.veldavan.face.api;

public interface IDTUICallBack {

    /**
     * Shows a dialog; cancelText null means no cancel button.
     */
    boolean showMessageBox(String title, String message, String okText, String cancelText, MessageBoxCallBack callBack);

    interface MessageBoxCallBack {
        void onOK();

        void onCancel();
    }
}
