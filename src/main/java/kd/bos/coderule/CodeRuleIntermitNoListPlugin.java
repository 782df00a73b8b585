/*
 * Backs the intermit number list. It hides sort item values that hold only the _split_ marker,
 * logs deletions, and installs a list data provider that refreshes fast code rules. Rows to be
 * deleted are loaded and serialized into the page cache in beforeDoOperation. This is needed
 * because once the delete succeeds they can no longer be read. afterDoOperation deserializes that
 * snapshot and writes one log per row in a single batch.
 */
package kd.bos.coderule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleFastUtil;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

public class CodeRuleIntermitNoListPlugin extends AbstractListPlugin {

	public void beforePackageData(BeforePackageDataEvent e) {
		DynamicObjectCollection pageData = e.getPageData();
		for (DynamicObject dynamicObject : pageData) {
			String sortitemvalue = dynamicObject.getString("sortitemvalue");
			// The markers are stripped only for the test; if nothing else remains, the shown value
			// is blanked. For example, _split_ becomes empty, while A_split_B stays as it is.
			if (StringUtils.isBlank(sortitemvalue.replaceAll("_split_", ""))) {
				dynamicObject.set("sortitemvalue", "");
			}
		}
		
		
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		if (e.getSource() instanceof AbstractOperate) {
			AbstractOperate op = (AbstractOperate)e.getSource();
			String operateKey = op.getOperateKey();
			if("delete".equals(operateKey)) {
				Object[] primaryKeyValues = e.getListSelectedData().getPrimaryKeyValues();
				// Returns without caching anything when no row is selected.
				if(null == primaryKeyValues || primaryKeyValues.length <= 0) {
					return;
				}
				DynamicObject[] dynamicObjectArr = BusinessDataServiceHelper.load(
						"bos_coderule_intermitno", 
						"coderuleid, sortitemvalue, serial", 
						new QFilter("id", "in", primaryKeyValues).toArray());
				if(dynamicObjectArr == null || dynamicObjectArr.length <= 0) {
					return;
				}
				// Keeps each row's rule, sort item and serial until afterDoOperation logs them.
				this.getPageCache().put("CODERULE_PRIMARYKEYVALUES", DynamicObjectSerializeUtil.serialize(dynamicObjectArr, this.getModel().getDataEntityType()));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		OperationResult operationResult = e.getOperationResult();
		// Logs are built only for a successful delete, so each one is passed true as its success
		// flag.
		if(operationResult != null && operationResult.isSuccess()) {
			if("delete".equals(operateKey)) {
				String dynamicsStr = this.getPageCache().get("CODERULE_PRIMARYKEYVALUES");
				if(StringUtils.isBlank(dynamicsStr)) {
					return;
				}
				
				Object[] dynamicObjects = DynamicObjectSerializeUtil.deserialize(dynamicsStr, EntityMetadataCache.getDataEntityType("bos_coderule_intermitno"));
				List<AppLogInfo> appLogInfos = new ArrayList<AppLogInfo>(dynamicObjects.length); 
				for (Object dynamicObj : dynamicObjects) {
					DynamicObject dynamicObject = (DynamicObject) dynamicObj;
					DynamicObject codeRuleObj = dynamicObject.getDynamicObject("coderuleid");// 编码规则对象
					// The log is filed under the rule's id and name, not the deleted row's id.
					String coderuleid = codeRuleObj.getPkValue() + "";
					String sortItemValue = dynamicObject.getString("sortitemvalue");
					OpLogAppInfo appLogInfo = AppLogUtil.buildAppLog(this.getView(), dynamicObject,
							coderuleid,
							CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(),
							new MultiLangEnumBridge("断号表删除", "CodeRuleIntermitNoListPlugin_0",
									"bos-coderule"),
							AppLogUtil.noDisplayEmptySortItem(sortItemValue, dynamicObject.getString("serial")), operationResult.isSuccess());
					appLogInfos.add(appLogInfo);
				}
				AppLogUtil.batchInsertAppLog(appLogInfos);
			}
		}
	}

	public void afterCreateNewData(EventObject e) {

		this.getView().getFormShowParameter().getCustomParams().get(CodeRuleIntermitNoEditPlugin.CODERULEID);
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new MyListDataProvider());
	}
	
	
	private static class MyListDataProvider extends ListDataProvider {

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			// Pages that are empty or lack a serial property pass through untouched. For every
			// other row with a rule, the rule is reloaded from CodeRuleCache, and a fast rule is
			// replaced by a tagged clone, as reload does in the edit form.
			DynamicObjectCollection rows = super.getData(start, limit);
			if(rows.isEmpty()) {
				return rows;
			}
			if(!rows.get(0).getDataEntityType().getProperties().containsKey("serial")) {
				return rows;
			}
			for (DynamicObject row : rows) {
				// Rows without a rule are left unchanged.
				if(row.get(CodeRuleIntermitNoEditPlugin.CODERULEID) == null) {
					continue;
				}
				CodeRuleInfo codeRuleInfo = CodeRuleCache.reloadCodeRuleById((String) ((DynamicObject)row.get(CodeRuleIntermitNoEditPlugin.CODERULEID)).getPkValue());
				if(codeRuleInfo.isFast()) {
					//fresh
					DynamicObject coderuleObj = (DynamicObject)row.get(CodeRuleIntermitNoEditPlugin.CODERULEID);
					row.set(CodeRuleIntermitNoEditPlugin.CODERULEID, CodeRuleFastUtil.getCloneAndAddFastTag(coderuleObj));
				}
			}
			return rows;
		}
		
	}


}
