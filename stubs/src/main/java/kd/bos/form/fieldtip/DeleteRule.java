// Stand-in for the platform's rule that removes a field tip (an action on the given fields); only a client applies it
package kd.bos.form.fieldtip;

import java.util.List;

public class DeleteRule {

    public void setAction(String action) {
    }

    public void setFields(List<String> fields) {
    }
}
