// Stand-in for the platform's field control (a field of the header or of an entry)
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {

    public void setEntryKey(String entryKey) {
        // the model knows the entry of each field
    }

    /** Locks (true) or unlocks (false) this field in one entry row (the key names this field when blank). */
    public void setEnable(String key, boolean lock, int row) {
        ((FormView) getView()).setEnable(!lock, row, key == null || key.isEmpty() ? getKey() : key);
    }
}
