// Stand-in for the platform's operation result
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OperationResult {

    private boolean success = true;
    private final List<IOperateInfo> errors = new ArrayList<>();
    private Map<Object, String> billNos;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void setBillNos(Map<Object, String> billNos) {
        this.billNos = billNos;
    }
}
