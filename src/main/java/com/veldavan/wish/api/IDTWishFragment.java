/*
 * Declares the wish flow's view. It extends the base fragment with record-button triggers, enable
 * and disable switches, and progress calls for each wish and item. It also declares the plain data
 * that the view shows. A WishContent holds a list of Wish, and each Wish has a title, a mode and a
 * list of Item questions. WishMode pairs each mode with the recognizeType string that WishConfig
 * uses.
 */
package com.veldavan.wish.api;

import com.veldavan.face.api.IDTFragment;

import java.util.List;

/**
 * The view of the wish flow: one wish at a time, one item of it at a time.
 */
public interface IDTWishFragment extends IDTFragment {

    /**
     * The view reports presses of the record button through this callback.
     */
    void setWishTriggerCallBack(IWishCallBack callBack);

    void onWishStatusDisable();

    void onWishStatusEnable();

    void onWishContentUpdate(WishContent content);

    void onWishVerify(int wishIndex);

    void onWishItemVerify(int itemIndex);

    void onWishItemReset();

    void onWishItemCompleted(int itemIndex);

    /**
     * The record button's start and stop.
     */
    interface IWishCallBack {
        boolean startRecordWish();

        boolean endRecordWish();
    }

    class WishContent {
        /**
         * Null until setWishes is called; the getter returns the stored list itself, not a copy.
         */
        private List<Wish> wishes;

        public List<Wish> getWishes() {
            return wishes;
        }

        public void setWishes(List<Wish> wishes) {
            this.wishes = wishes;
        }
    }

    class Wish {
        private String wishTitle;
        /**
         * A wish whose mode is never set reads as FOLLOW_READ_MODE.
         */
        private WishMode wishMode = WishMode.FOLLOW_READ_MODE;
        private List<Item> content;

        public String getWishTitle() {
            return wishTitle;
        }

        public void setWishTitle(String wishTitle) {
            this.wishTitle = wishTitle;
        }

        public WishMode getWishMode() {
            return wishMode;
        }

        public void setWishMode(WishMode wishMode) {
            this.wishMode = wishMode;
        }

        public List<Item> getContent() {
            return content;
        }

        public void setContent(List<Item> content) {
            this.content = content;
        }
    }

    class Item {
        private String answerType;
        private String question;
        private String answerTitle;
        private int time;

        /**
         * Each setter returns this, so an Item can be filled in one chained expression.
         */
        public Item setAnswerType(String answerType) {
            this.answerType = answerType;
            return this;
        }

        public Item setQuestion(String question) {
            this.question = question;
            return this;
        }

        public Item setAnswerTitle(String answerTitle) {
            this.answerTitle = answerTitle;
            return this;
        }

        public Item setTime(int time) {
            this.time = time;
            return this;
        }

        public String getQuestion() {
            return question;
        }

        public String getAnswerTitle() {
            return answerTitle;
        }

        /**
         * Seconds given to answer.
         */
        public int getTime() {
            return time;
        }
    }

    enum WishMode {
        /**
         * The string in each constant is what getType returns; the four strings are distinct.
         */
        FOLLOW_READ_MODE("readMode"), QA_MODE("qaMode"), REGISTER_MODE("registerMode"), CODE_MODE("codeMode");

        private final String type;

        WishMode(String type) {
            this.type = type;
        }

        /**
         * The recognizeType that selects this mode.
         */
        public String getType() {
            return type;
        }
    }
}
