// Stand-in for the platform's base-data field control (F7 selection)
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Called by the form host before the F7 list opens. */
    public void fireBeforeF7Select(BeforeF7SelectEvent e) {
        beforeF7SelectListeners.forEach(l -> l.beforeF7Select(e));
    }
}
