// Stand-in for the platform's search box control
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The user enters text in the search box. */
    public void enter(String text) {
        SearchEnterEvent e = new SearchEnterEvent(this, text);
        enterListeners.forEach(l -> l.search(e));
    }
}
