/*
 * Holds the wish flow's settings as Serializable data so that they can travel as the "wishConfig"
 * Intent extra. It holds a list of WishContent groups, each with a recognize type and its question
 * items, plus the ControlConfig flags.
 */
package com.veldavan.face.config;

import java.io.Serializable;
import java.util.List;

public class WishConfig implements Serializable {

    public List<WishContent> wishContent;
    public ControlConfig controlConfig;

    public static class WishContent implements Serializable {
        public String recognizeTypeName;
        /**
         * Matched against WishMode's type strings, such as "readMode".
         */
        public String recognizeType;
        public List<WishItem> content;
    }

    public static class WishItem implements Serializable {
        public String answerType;
        public String question;
        public String answerTitle;
        /**
         * Seconds given to answer.
         */
        public int time;
    }

    public static class ControlConfig implements Serializable {
        public boolean screenEvidence;
    }
}
