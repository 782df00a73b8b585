// Stand-in for the platform's multi-select base-data field control
package kd.bos.form.field;

import kd.bos.mvc.form.FormView;

public class MulBasedataEdit extends BasedataEdit {

    /** The org function the F7 list's orgs are limited to. */
    public void setOrgFuncId(String orgFuncId) {
        // the stand-in's orgs have no functions: every org serves every function
    }

    /** Opens the F7 selection list, as a click on the field does. */
    public void click() {
        ((FormView) getView()).f7(getKey());
    }
}
