// Stand-in for the platform's form operation (its type, e.g. save or submit, and its option)
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {

    private final String type;
    private final OperateOption option = new OperateOption();

    public FormOperate(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public OperateOption getOption() {
        return option;
    }
}
