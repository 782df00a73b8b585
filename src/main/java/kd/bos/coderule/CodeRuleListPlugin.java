/*
 * Handles the autorecyclenumber toolbar item of a code rule list. With exactly one row selected in
 * billlistap, it passes that rule's id to CodeRuleServiceHelper.autoRecycleNumber, then shows a
 * tip on success or an error otherwise.
 */
package kd.bos.coderule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.CodeRuleServiceHelper;

import org.apache.log4j.Logger;

@Deprecated
public class CodeRuleListPlugin extends AbstractListPlugin {
	private static Logger log = Logger.getLogger(CodeRuleListPlugin.class);

	@Override
	public void initialize() {
		super.initialize();
	}

	public void itemClick(ItemClickEvent evt) {
		// Any other item key is ignored.
		switch (evt.getItemKey()) {
		case "autorecyclenumber":
			autoRecycleNumber();
			break;
		}
	}

	/**
	 * 智能补号
	 */
	private void autoRecycleNumber() {
		BillList grid = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = grid.getSelectedRows();
		// Zero or several selected rows are refused with an error rather than handling only the
		// first.
		if (selectedRows != null && selectedRows.size() == 1) {
			String ruleId = selectedRows.get(0).getPrimaryKeyValue().toString();
			boolean autoRecycleResult = CodeRuleServiceHelper.autoRecycleNumber(ruleId);
			if (autoRecycleResult) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("智能补号成功。", "CodeRuleListPlugin_1", "bos-coderule", new Object[0]));
			} else {
				this.getView().showErrMessage(ResManager.loadKDString("智能补号失败", "CodeRuleListPlugin_2", "bos-coderule", new Object[0])
						, "");
			}
		} else {
			this.getView().showErrMessage(ResManager.loadKDString("每次只能处理一个编码规则。", "CodeRuleListPlugin_0", "bos-coderule", new Object[0]),
					"");
		}
	}

}
