// Stand-in for the platform's operation as an event source (its operation key is its type)
package kd.bos.form.operate;

public class AbstractOperate extends FormOperate {

    public AbstractOperate(String operateKey) {
        super(operateKey);
    }

    public String getOperateKey() {
        return getType();
    }
}
