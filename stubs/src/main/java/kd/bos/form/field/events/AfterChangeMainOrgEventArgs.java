// Stand-in for the platform's event after the main org changed
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterChangeMainOrgEventArgs extends EventObject {

    public AfterChangeMainOrgEventArgs(Object source) {
        super(source);
    }
}
