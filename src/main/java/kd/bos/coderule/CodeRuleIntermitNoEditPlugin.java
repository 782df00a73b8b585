/*
 * Backs the form for adding or editing one row of a code rule's intermit number table
 * (bos_coderule_intermitno). Binding prepares the form: a new row takes its code rule from the
 * parent view's parameters, while an existing row must already have one. On save,
 * beforeDoOperation checks the rule, sort item and serial, rejects duplicates and records in the
 * page cache whether the row came from the database. propertyChanged keeps the first old and
 * latest new serial in the page cache. afterDoOperation then writes an add or edit log from those
 * values, clears the rule cache and closes the form on success.
 */
package kd.bos.coderule;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleFastUtil;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class CodeRuleIntermitNoEditPlugin extends AbstractBasePlugIn {
	public static final String CODERULEID = "coderuleid";
	public static final String SORTITEMVALUE="sortitemvalue";
	private static final String SORTITEMVALUE_1="sortitemvalue1";
	private static final String SERIAL = "serial";
	private static final String BOS_CODERULE = "bos-coderule";

	public void afterCreateNewData(EventObject e) {
		reload();
	}

	public void afterLoadData(EventObject e) {
		reload();
	}

	/**
	 * Reloads the selected rule's info through CodeRuleCache by primary key; when it reports fast,
	 * the field is set to a clone carrying the fast tag instead of the loaded object. Does nothing
	 * when no rule is selected.
	 */
	public void reload() {
		Object codeRuleObj = this.getModel().getValue(CODERULEID);
		if (codeRuleObj == null) {
			return;
		}
		DynamicObject dynamicObject = (DynamicObject) codeRuleObj;
		CodeRuleInfo codeRuleInfo = CodeRuleCache.reloadCodeRuleById(String.valueOf(dynamicObject.getPkValue()));
		if(codeRuleInfo.isFast()) {
			//set clone with new tag
			this.getModel().setValue(CODERULEID, CodeRuleFastUtil.getCloneAndAddFastTag(dynamicObject));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// The log records whether the save succeeded. The rule cache is cleared on failure as
		// well; the form closes only on success, so a failed entry can be corrected.
		if ("save".equals(e.getOperateKey())) {
			// 修改or保存 编码规则才记录日志
			DynamicObject codeRuleObj = (DynamicObject) this.getModel().getValue(CODERULEID);// 编码规则对象
			
			if(codeRuleObj != null) {
				this.recordOperationLog(codeRuleObj, e.getOperationResult().isSuccess());				
				CodeRuleUtils.clearCache(new String[]{(String)codeRuleObj.getPkValue()});
			}
			if (e.getOperationResult().isSuccess()) {
				this.getView().close();
			}
		}
	}

	/**
	 * Chooses between an edit log and an add log from the page cache entry written by
	 * beforeDoOperation. The sort item read here is the value beforeDoOperation wrote back into
	 * sortitemvalue, so a new row logs the sortitemvalue1 input or _split_.
	 */
	private void recordOperationLog(DynamicObject codeRuleObj,boolean isSuccess) {
		String fromDatabase = this.getPageCache().get("pagecache_coderule_intermit_isfromdata");
		Object serial = this.getModel().getValue(SERIAL);
		String sortItemValue = this.getModel().getValue(SORTITEMVALUE).toString();
		if(Boolean.parseBoolean(fromDatabase)) {
			// 修改
			String oldValue = this.getPageCache().get("pagecache_coderule_oldValue");
			String newValue = this.getPageCache().get("pagecache_coderule_newValue");
			// If the serial was never changed on the form, propertyChanged cached nothing, so both
			// sides fall back to the current serial; an unchanged 8 logs 8 to 8.
			oldValue = StringUtils.isEmpty(oldValue) ? serial.toString() : oldValue;
			newValue = StringUtils.isEmpty(newValue) ? serial.toString() : newValue;

			AppLogUtil.insertAppLog(this.getView(), codeRuleObj, codeRuleObj.getPkValue() + "",
					CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(), new MultiLangEnumBridge(
							"修改断号", "CodeRuleIntermitNoEditPlugin_3", BOS_CODERULE), AppLogUtil.noDisplayEmptySortItem(sortItemValue, oldValue,newValue), isSuccess);		
		}else {
			AppLogUtil.insertAppLog(this.getView(),codeRuleObj, codeRuleObj.getPkValue() + "",CommonUtil.getDynamicObjProperties(codeRuleObj, "name").toString(),new MultiLangEnumBridge("新增断号","CodeRuleIntermitNoEditPlugin_5",BOS_CODERULE)
					,AppLogUtil.noDisplayEmptySortItem(sortItemValue, serial.toString()),isSuccess);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		if (e.getSource() instanceof AbstractOperate) {
			AbstractOperate op = (AbstractOperate) e.getSource();
			String operateKey = op.getOperateKey();
			DynamicObject codeRuleObj = (DynamicObject) this.getModel().getValue(CODERULEID);// 编码规则对象
			if ("save".equals(operateKey)) {
				if (codeRuleObj == null) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请输入编码规则。", "CodeRuleIntermitNoEditPlugin_0", BOS_CODERULE, new Object[0]));
					e.setCancel(true);
					return;
				}
				String sortItemValue = this.getModel().getValue(SORTITEMVALUE).toString();

				// Kept as text in the page cache so that recordOperationLog, which runs in a later
				// event, can tell an edit from an add.
				boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
				this.getPageCache().put("pagecache_coderule_intermit_isfromdata", String.valueOf(fromDatabase));
				if(!fromDatabase) {
					// New records take the sort item value from sortitemvalue1, the only sort item
					// field enabled for new records. It is copied into sortitemvalue below.
					sortItemValue = this.getModel().getValue(SORTITEMVALUE_1).toString();
				}
				
				// A blank sort item becomes the _split_ marker before the duplicate check and the
				// write-back, so rows without a sort item compare equal to each other.
				sortItemValue = StringUtils.isBlank(sortItemValue)? "_split_" : sortItemValue;
				
				Object serial = this.getModel().getValue(SERIAL);

				// A missing, empty, zero or negative serial cancels the save; 0 or -3 both show
				// the tip.
				if (serial == null || StringUtils.isEmpty(serial.toString()) || Long.parseLong(serial.toString()) <= 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请输入有效的“断号”。", "CodeRuleIntermitNoEditPlugin_1", BOS_CODERULE, new Object[0]));
					e.setCancel(true);
					return;
				}
				boolean exists = checkSortItemValueDuplicate(sortItemValue, serial);
				if (exists) {
					this.getView().showTipNotification(
							ResManager.loadKDString("该“断号”在断号表中已存在。", "CodeRuleIntermitNoEditPlugin_2", BOS_CODERULE, new Object[0]));
					e.setCancel(true);
					return;
				}
				// Reached only when every check passed, so the saved row and the later log both
				// use the resolved sort item.
				getModel().setValue(SORTITEMVALUE, sortItemValue);
			}
			
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String proName = e.getProperty().getName();

		// Only the first change in the set is read. The old value is kept from the first change and
		// the new value from the last, so editing 5 to 6 to 7 logs 5 to 7.
		if (proName.equalsIgnoreCase(SERIAL)) {
			ChangeData changeData = (e.getChangeSet())[0];
			Object oldValue = changeData.getOldValue();
			Object newValue = changeData.getNewValue();
			if (this.getPageCache().get("pagecache_coderule_oldValue") == null) {
				this.getPageCache().put("pagecache_coderule_oldValue", oldValue == null ? null : oldValue.toString());
			}
			this.getPageCache().put("pagecache_coderule_newValue", newValue == null ? null : newValue.toString());
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// Captured before any field is set here and restored at the end, so values filled in while
		// binding do not count as user changes.
		boolean dataChanged = this.getModel().getDataChanged();
		
		boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
		if(!fromDatabase) {
			IFormView parentView = this.getView().getParentView();
			if (parentView == null) {
				return;
			}
			
			Object coderuleid = parentView.getFormShowParameter().getCustomParams().get(CodeRuleIntermitNoEditPlugin.CODERULEID);
			
			if (coderuleid != null) {
				// Loads only the id, name and entry rows with their issortitem flag. The rule
				// field is then locked, because the parent view supplies it.
				DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(coderuleid, "bos_coderule", "id, name, ruleentry, issortitem");
				getModel().setValue(CodeRuleIntermitNoEditPlugin.CODERULEID, codeRule);
				getView().setEnable(false, new String[]{CODERULEID});
				
				//规则明细中是否有排序项
				boolean issortitem = false;
				DynamicObjectCollection ruleEntry = codeRule.getDynamicObjectCollection("ruleentry");
				// Stops at the first entry with a sort item; sortitemvalue1 stays enabled only if
				// one exists, so an empty entry list disables it.
				for (DynamicObject rule : ruleEntry) {
					issortitem = rule.getBoolean("issortitem");
					if(issortitem) {
						break;
					}
				}
				
				getView().setEnable(issortitem, new String[]{SORTITEMVALUE_1});
			}
		}else {
			Object coderuleObj = this.getModel().getValue(CODERULEID);
			if(coderuleObj == null) {
				throw new KDException(new ErrorCode("CodeRuleIntermitNoError", ResManager.loadKDString("断号编辑时，未找到对应编码规则", "CodeRuleIntermitNoEditPlugin_7", BOS_CODERULE, new Object[0])));
			}
			// An existing row gets its sort item from bindSortItem; sortitemvalue1 is used only
			// when adding.
			CodeRuleUtils.bindSortItem(getModel());
			getView().setEnable(false, new String[]{SORTITEMVALUE_1});
		}
		
		getModel().setDataChanged(dataChanged);
	}

	/**
	 * 重复性校验
	 */
	private boolean checkSortItemValueDuplicate(String sortItemValue, Object serial) {
		// A duplicate needs rule, sort item, sequence segment entry and serial to match one stored
		// row. For example, rule R with _split_ and serial 12 clashes with a stored R/_split_/12
		// row for the same segment, while serial 13 does not.
		QFilter qf = new QFilter("sortitemvalue", "=", sortItemValue);
		qf.and(CODERULEID, "=", (String) ((DynamicObject) getModel().getValue(CODERULEID)).getPkValue());
		qf.and("seqSegmentEntryID", "=", (String)getModel().getValue("seqsegmententryid"));
		if (serial != null) {
			qf.and("serial", "=", Long.valueOf(serial.toString()));
		}
		return QueryServiceHelper.exists("bos_coderule_intermitno", new QFilter[] { qf });
	}
}
