/*
 * Holds one segment of a code rule, its type, length and padding options, and for a sequence
 * segment the initial value and step the signers count with.
 */
package kd.bos.coderule.api;

import java.io.Serializable;

/**
 * One segment of a code rule; attributeType is a CodeRuleEntryTypeEnum code.
 */
public class CodeRuleEntryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int seq;
    private String attributeType;
    private String valueAtribute;
    private String attUsingMode;
    private int length;
    private boolean cutstyle;
    private String format;
    private String addchar;
    private boolean addstyle;
    /**
     * The first number of the sequence: a fast signer whose maximum is below it sets the maximum
     * to initial minus step, so the next number handed out is initial.
     */
    private long initial;
    /**
     * Added once for each number; a batch of count numbers raises the maximum by step times count,
     * and a read returns the maximum plus step.
     */
    private long step;
    private boolean isSortItem;
    private boolean isSplitSign;
    private boolean visable;
    private String splitSign;
    /**
     * Being transient, the link back to the owning rule is not serialized and is null after
     * deserialization until set again.
     */
    private transient CodeRuleInfo codeRuleInfo;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getAttributeType() {
        return attributeType;
    }

    public void setAttributeType(String attributeType) {
        this.attributeType = attributeType;
    }

    public String getValueAtribute() {
        return valueAtribute;
    }

    public void setValueAtribute(String valueAtribute) {
        this.valueAtribute = valueAtribute;
    }

    public String getAttUsingMode() {
        return attUsingMode;
    }

    public void setAttUsingMode(String attUsingMode) {
        this.attUsingMode = attUsingMode;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean getCutstyle() {
        return cutstyle;
    }

    public void setCutstyle(boolean cutstyle) {
        this.cutstyle = cutstyle;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getAddchar() {
        // A missing padding character reads as an empty string, so callers never see null.
        return addchar == null ? "" : addchar;
    }

    public void setAddchar(String addchar) {
        this.addchar = addchar;
    }

    public boolean getAddstyle() {
        return addstyle;
    }

    public void setAddstyle(boolean addstyle) {
        this.addstyle = addstyle;
    }

    public long getInitial() {
        return initial;
    }

    public void setInitial(long initial) {
        this.initial = initial;
    }

    public long getStep() {
        return step;
    }

    public void setStep(long step) {
        this.step = step;
    }

    public boolean getIsSortItem() {
        return isSortItem;
    }

    public void setIsSortItem(boolean isSortItem) {
        this.isSortItem = isSortItem;
    }

    public boolean getIsSplitSign() {
        return isSplitSign;
    }

    public void setIsSplitSign(boolean isSplitSign) {
        this.isSplitSign = isSplitSign;
    }

    public boolean getVisable() {
        return visable;
    }

    public void setVisable(boolean visable) {
        this.visable = visable;
    }

    public String getSplitSign() {
        return splitSign;
    }

    public void setSplitSign(String splitSign) {
        this.splitSign = splitSign;
    }

    public void setCodeRuleInfo(CodeRuleInfo codeRuleInfo) {
        this.codeRuleInfo = codeRuleInfo;
    }
}
