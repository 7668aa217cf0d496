/*
 * Holds the data for one page of the user guide as a serializable bean. It carries a type code
 * that defaults to 1, a header that every page type fills, and one of two content blocks. The
 * activity sets the instruction block for types 1 and 3 and the membership card block for type 2.
 * The block that is not set stays null, so readers must choose the getter by type.
 */
package com.galtenor.kxqp.ui.userguide;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import java.io.Serializable;

public class GuideItem implements Serializable {
    /**
     * Starts at 1, the same default the activity uses when the intent carries no guide type.
     */
    private int type = 1;
    private GuideHeader info;
    private InstructionState state;
    private VipCardState vipCard;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public GuideHeader getInfo() {
        return info;
    }

    public void setInfo(GuideHeader info) {
        this.info = info;
    }

    public InstructionState getInstruction() {
        return state;
    }

    public void setInstruction(InstructionState instruction) {
        state = instruction;
    }

    /**
     * Despite the name, this returns the membership card block and not the instruction, which has
     * its own getter.
     */
    public VipCardState getState() {
        return vipCard;
    }

    /**
     * Stores the membership card block in the field read by getState.
     */
    public void setState(VipCardState state) {
        vipCard = state;
    }

    /**
     * 标题对象
     */
    public static class GuideHeader implements Serializable {
        public CharSequence title;
        public String imageUrl;
        public String functionName;
        public CharSequence description;
    }

    /**
     * 指令对象
     */
    public static class InstructionState implements Serializable {
        public CharSequence title;
        public CharSequence useImmediatelyText;
        @ColorInt
        public int colorRes;
    }

    /**
     * 会员卡对象
     */
    public static class VipCardState implements Serializable {
        @DrawableRes
        public int badgeRes;
        public String avatarUrl;
        public CharSequence userName;
        public CharSequence userCareer;
        public CharSequence userComment;
        public CharSequence buttonText;
        /**
         * Set by the activity only for the page whose function name equals the fourth entry of the
         * rights function name array.
         */
        public boolean highlighted;
        /**
         * True whenever no free trial is possible, for members and non-members alike.
         */
        public boolean payRequired;
    }

}
