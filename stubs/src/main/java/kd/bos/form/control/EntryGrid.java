// Stand-in for the platform's entry grid control (its key is the entry's key)
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** Called by the form host when the user clicks a row. */
    public void fireRowClick() {
        RowClickEvent e = new RowClickEvent(this);
        rowClickListeners.forEach(l -> l.entryRowClick(e));
    }
}
