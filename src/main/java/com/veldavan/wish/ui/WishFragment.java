/*
 * Displays one wish flow and relays the user's record and close taps to callbacks set by its
 * controller. The controller first stores the whole content with onWishContentUpdate, then picks a
 * wish with onWishVerify and an item with onWishItemVerify, and both look up that stored content.
 * The record button starts disabled and follows onWishStatusEnable and onWishStatusDisable. Taps
 * toggle a local recording flag that is mirrored in the button label. The countdown text comes
 * from onTimeChanged, and an item reset or completion clears both the flag and the countdown.
 */
package com.veldavan.wish.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veldavan.face.api.IDTWish;
import com.veldavan.wish.R;
import com.veldavan.wish.api.IDTWishFragment;

/**
 * Shows the current wish and item, the countdown and the prompt, with the record and close
 * buttons.
 */
public class WishFragment extends Fragment implements IDTWishFragment, IDTWish {

    private IWishCallBack wishCallBack;
    private ICloseCallBack closeCallBack;
    private WishContent content;
    private Wish wish;
    /**
     * Local record state shown by the button label. It is changed only through setRecording, so
     * the flag and the label always agree.
     */
    private boolean recording = false;
    private TextView wishTitle;
    private TextView question;
    private TextView answerTitle;
    private TextView countdown;
    private TextView prompt;
    private Button recordButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dtf_wish_fragment, container, false);
        wishTitle = (TextView) view.findViewById(R.id.wish_title);
        question = (TextView) view.findViewById(R.id.wish_question);
        answerTitle = (TextView) view.findViewById(R.id.wish_answer_title);
        countdown = (TextView) view.findViewById(R.id.wish_countdown);
        prompt = (TextView) view.findViewById(R.id.wish_prompt);
        recordButton = (Button) view.findViewById(R.id.wish_record);
        // The button stays disabled until the controller calls onWishStatusEnable, so no tap can
        // reach wishCallBack before then.
        recordButton.setEnabled(false);
        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!recording) {
                    // The fragment switches to recording only when the callback accepts the start.
                    // On a false return the flag stays false and the label keeps its start text.
                    if (wishCallBack.startRecordWish()) {
                        setRecording(true);
                    }
                } else {
                    // The flag and label are switched back before endRecordWish runs, so the local
                    // state is already idle during that call.
                    setRecording(false);
                    wishCallBack.endRecordWish();
                }
            }
        });
        view.findViewById(R.id.wish_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Needs setCloseCallBack to have been called before the close view is tapped.
                closeCallBack.onClose();
            }
        });
        return view;
    }

    private void setRecording(boolean recording) {
        this.recording = recording;
        // The label is chosen from the new value: stop text while recording, start text otherwise.
        recordButton.setText(recording ? R.string.dtf_wish_record_stop : R.string.dtf_wish_record_start);
    }

    @Override
    public boolean showMessageBox(String title, String message, String okText, String cancelText,
            final MessageBoxCallBack callBack) {
        // The dialog is not cancelable, so back or an outside touch cannot dismiss it. It closes
        // only through its buttons, which call onOK or onCancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                .setCancelable(false).setPositiveButton(okText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onOK();
                    }
                });
        // A null cancelText gives a one-button dialog, in which case onCancel can never be called.
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callBack.onCancel();
                }
            });
        }
        builder.show();
        // Returns true on every path, once the dialog has been shown.
        return true;
    }

    @Override
    public void setCloseCallBack(ICloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public void showPrompt(String text) {
        prompt.setText(text);
    }

    @Override
    public void setWishTriggerCallBack(IWishCallBack callBack) {
        this.wishCallBack = callBack;
    }

    @Override
    public void onWishStatusDisable() {
        recordButton.setEnabled(false);
    }

    @Override
    public void onWishStatusEnable() {
        recordButton.setEnabled(true);
    }

    @Override
    public void onWishContentUpdate(WishContent content) {
        this.content = content;
    }

    @Override
    public void onWishVerify(int wishIndex) {
        // Requires onWishContentUpdate to have run first. Choosing a wish also shows its first
        // item, index 0.
        wish = content.getWishes().get(wishIndex);
        wishTitle.setText(wish.getWishTitle());
        onWishItemVerify(0);
    }

    @Override
    public void onWishItemVerify(int itemIndex) {
        // Reads from the wish chosen by the last onWishVerify, so that call must come first.
        Item item = wish.getContent().get(itemIndex);
        question.setText(item.getQuestion());
        answerTitle.setText(item.getAnswerTitle());
    }

    @Override
    public void onWishItemReset() {
        setRecording(false);
        // Passing null empties the countdown view until the next onTimeChanged.
        countdown.setText(null);
    }

    @Override
    public void onWishItemCompleted(int itemIndex) {
        // Completing an item clears the view exactly as a reset does, whatever the index.
        onWishItemReset();
    }

    @Override
    public void onTimeChanged(int countdown, int total) {
        // For example, a countdown of 5 with a total of 5 shows "5/5", which is the text at the
        // start of a five-second item.
        this.countdown.setText(countdown + "/" + total);
    }
}
