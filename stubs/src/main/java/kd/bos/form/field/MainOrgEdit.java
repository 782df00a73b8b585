// Stand-in for the platform's main org field control
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.AfterChangeMainOrgEventArgs;
import kd.bos.form.field.events.MainOrgChangeListener;

public class MainOrgEdit extends BasedataEdit {

    private final List<MainOrgChangeListener> mainOrgChangeListeners = new ArrayList<>();

    public void addMainOrgChangeListener(MainOrgChangeListener listener) {
        mainOrgChangeListeners.add(listener);
    }

    /** Called by the form host after the user changed the main org. */
    public void fireAfterChangeMainOrg(AfterChangeMainOrgEventArgs e) {
        mainOrgChangeListeners.forEach(l -> l.afterChangeMainOrg(e));
    }
}
