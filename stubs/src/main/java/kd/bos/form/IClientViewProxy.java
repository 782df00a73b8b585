// Stand-in for the platform's client proxy of a view (values pushed to the client's grid cells)
package kd.bos.form;

import kd.bos.form.control.AbstractGrid;

public interface IClientViewProxy {

    void setEntryFieldValue(AbstractGrid grid, String fieldKey, int row, Object value);
}
