// Stand-in for the platform's operation-log record with multi-language name and description
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {

    public void setOpName(String opKey, MultiLangEnumBridge name) {
        this.opName = name.loadKDString();
    }

    /** The description is the bridge's text formatted with args. */
    public void setOpDesc(MultiLangEnumBridge desc, String[] args) {
        this.opDescription = String.format(desc.loadKDString(), (Object[]) args);
    }
}
