// Stand-in for the platform's field tip (a message shown at a field)
package kd.bos.form;

import kd.bos.form.fieldtip.DeleteRule;

public class FieldTip {

    public enum FieldTipsTypes {
        others
    }

    public enum FieldTipsLevel {
        Error
    }

    private String fieldKey;
    private String tip;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    // How a client draws the tip and when it takes it away: the host only notes the field and the text.

    public void setTipsType(FieldTipsTypes tipsType) {
    }

    public void setLevel(FieldTipsLevel level) {
    }

    public void setSuccess(boolean success) {
    }

    public void setDeleteRule(DeleteRule deleteRule) {
    }
}
