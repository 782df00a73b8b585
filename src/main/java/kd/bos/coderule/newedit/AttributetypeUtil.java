/*
 * Fills the "attributetype" combo box of a code-rule editing form, checks where the serial-number,
 * random-number and check-code segment types may be placed in the entry rows, and turns a stored
 * field id into a display name. All three jobs go through the form plugin and data model given to
 * the constructor: the combo is reached through the plugin's view, row values are read from the
 * model, and warnings are shown on the view. init builds the combo with the serial-number item and
 * without the check-code item; rebuild makes the check-code item depend on the given object.
 */
package kd.bos.coderule.newedit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.CodeRuleSysBizObject;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AttributetypeUtil {


	/**
	 * Gives access to the view, used to find the combo control and to show notifications.
	 */
	private AbstractFormPlugin formPlugin;

	/**
	 * Source of the entry-row values read during validation.
	 */
	private IDataModel dataModel;

	public AttributetypeUtil(AbstractFormPlugin formPlugin, IDataModel dataModel) {
		this.formPlugin = formPlugin;
		this.dataModel = dataModel;
	}

	public void init() {
		rebuildAttributeType(true, false);
	}

	/**
	 * The check-code item is offered only when the given object's "ischeckcode" flag is true; the
	 * serial-number item is always kept.
	 */
	public void rebuild(DynamicObject dynamicObject) {
		boolean ischeckcode = dynamicObject.getBoolean("ischeckcode");
		rebuildAttributeType(true, ischeckcode);
	}

	/**
	 * Replaces the whole item list, so any item left out here is no longer selectable. The item
	 * values are "10", "1", "9", "2" and "8", then "16" and "128" when their flags are set.
	 */
	private void rebuildAttributeType(boolean isserialNumber, boolean ischeckcode) {
		ComboEdit comboEdit = (ComboEdit) formPlugin.getView().getControl("attributetype");
		List<ComboItem> data = new ArrayList<>(8);
		data.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("随机码", "AttributetypeUtil_0", "bos-coderule", new Object[0])),
				"10"));
		data.add(new ComboItem(new LocaleString(ResManager.loadKDString("常量", "AttributetypeUtil_1", "bos-coderule",
				new Object[0])), "1"));
		data.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("系统日期", "AttributetypeUtil_2", "bos-coderule", new Object[0])),
				"9"));
		data.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("业务对象日期", "AttributetypeUtil_3", "bos-coderule", new Object[0])),
				"2"));
		data.add(new ComboItem(new LocaleString(
				ResManager.loadKDString("业务对象字段", "AttributetypeUtil_4", "bos-coderule", new Object[0])),
				"8"));
		if (isserialNumber) {
			data.add(new ComboItem(new LocaleString(
					ResManager.loadKDString("流水号", "AttributetypeUtil_5", "bos-coderule", new Object[0])),
					"16"));
		}
		if (ischeckcode) {
			data.add(new ComboItem(new LocaleString(
					ResManager.loadKDString("校验码", "AttributetypeUtil_6", "bos-coderule", new Object[0])),
					"128"));
		}
		comboEdit.setComboItems(data);
	}

	/**
	 * Returns false on the first conflicting row, after showing a notification (a tip for 2000 ms,
	 * or an error for check code); any other type passes. The row being edited is skipped only in
	 * the same-type check. Serial number and random number therefore exclude each other in every
	 * row.
	 */
	public boolean validateAttributetypes(PropertyChangedArgs e, String proName, int row, int rowCount,
			CodeRuleEntryTypeEnum typeEnum) {
		if (typeEnum == CodeRuleEntryTypeEnum.TYPE_SEQ) {
			for (int i = 0; i < rowCount; i++) {
				// 其他行已有流水号，或任意行为随机号时，不允许设置
				if (i != row && CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr()
						.equalsIgnoreCase(String.valueOf(dataModel.getValue(proName, i)))) {
					formPlugin.getView().showTipNotification(
							ResManager.loadKDString("已存在“流水号”类型的编码段。", "AttributetypeUtil_8", "bos-coderule",
									new Object[0]),
							2000);
					return false;
				} else if (CodeRuleEntryTypeEnum.TYPE_RANDOM_NUMBER.getTypeStr()
						.equalsIgnoreCase(String.valueOf(dataModel.getValue(proName, i)))) {
					formPlugin.getView()
							.showTipNotification(ResManager.loadKDString("“随机号”与“流水号”类型的编码段不能同时存在。",
									"AttributetypeUtil_9", "bos-coderule", new Object[0]), 2000);
					return false;
				}
			}

		} else if (typeEnum == CodeRuleEntryTypeEnum.TYPE_RANDOM_NUMBER) {
			for (int i = 0; i < rowCount; i++) {
				// 其他行已有随机号，或任意行为流水号时，不允许设置
				if (i != row && CodeRuleEntryTypeEnum.TYPE_RANDOM_NUMBER.getTypeStr()
						.equalsIgnoreCase(String.valueOf(dataModel.getValue(proName, i)))) {
					formPlugin.getView()
							.showTipNotification(ResManager.loadKDString("已存在“随机号”类型的编码段。",
									"AttributetypeUtil_10", "bos-coderule", new Object[0]), 2000);
					return false;
				} else if (CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr()
						.equalsIgnoreCase(String.valueOf(dataModel.getValue(proName, i)))) {
					formPlugin.getView()
							.showTipNotification(ResManager.loadKDString("“随机号”与“流水号”类型的编码段不能同时存在。",
									"AttributetypeUtil_9", "bos-coderule", new Object[0]), 2000);
					return false;
				}
			}

		} else if (typeEnum == CodeRuleEntryTypeEnum.CHECK_CODE) {
			// Check code must be the last segment: with rowCount 4, only row 3 passes, and row 2
			// is rejected.
			if (row != rowCount - 1) {
				formPlugin.getView().showErrorNotification(ResManager
						.loadKDString("“校验码”只能被设置为最后一段。", "AttributetypeUtil_11", "bos-coderule", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * 根据字段Id取字段的显示名称
	 *
	 * @param attributetype 类型
	 * @param bizobjectId   对象ID
	 * @param attrId        字段Id
	 * @return 字段显示名称，找不到时为空串
	 */
	public String getAttrNameById(int attributetype, String bizobjectId, String attrId) {
		// Display names are read in the language of the current request.
		String langName = RequestContext.get().getLang().name();
		if (StringUtils.isNotBlank(attrId)
				&& CodeRuleEntryTypeEnum.TYPE_LIST_FIELD.getTypeStr().equals("" + attributetype)) {
			// 预置的两个系统字段单独处理
			StringBuilder name = new StringBuilder();
			// For list-field types the name is built from the preset system objects. The prefix is
			// the OPERATOR value when attrId starts with that key, otherwise the ORGCITY value.
			if (attrId.startsWith(CodeRuleSysBizObject.OPERATOR.getKey())) {
				// 机构创建人
				name.append(CodeRuleSysBizObject.OPERATOR.getValue());
			} else {
				// 机构城市
				name.append(CodeRuleSysBizObject.ORGCITY.getValue());

			}
			name.append('.');
			// The enum constant is found by replacing dots with underscores and upper-casing, so
			// "x.y" looks up X_Y. Enum.valueOf throws if no constant has that name.
			name.append(CodeRuleSysBizObject.valueOf(attrId.replace('.', '_').toUpperCase()).getValue());
			return name.toString();
		}
		DynamicObjectType dt = EntityMetadataCache.getDataEntityType(bizobjectId);
		// An empty instance is created only to reach the entity type's property collection.
		DynamicObject dynaObj = new DynamicObject(dt);
		DataEntityPropertyCollection entitySet = dynaObj.getDataEntityType().getProperties();
		if (StringUtils.isNotBlank(attrId) && attrId.contains(".")) {
			// Only the text before and after the first dot is used; any further segments are
			// ignored.
			String firstName = attrId.split("\\.")[0];// 基础资料字段
			String secondName = attrId.split("\\.")[1];// 基础资料的属性
			String attrName = "";
			List<IComplexProperty> complexFileds = entitySet.getComplexProperties(false);
			for (IComplexProperty property : complexFileds) {
				if (property.getName().equalsIgnoreCase(firstName)) {
					// A matching complex property is assumed to be base data; the cast fails
					// otherwise. The result has the form "BaseDataName.FieldName".
					BasedataProp prop = (BasedataProp) property;
					attrName = attrName + prop.getDisplayName() + ".";
					DynamicObjectType secDt = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
					DynamicObject secDynaObj = new DynamicObject(secDt);
					DataEntityPropertyCollection secEntitySet = secDynaObj.getDataEntityType().getProperties();
					for (IDataEntityProperty simpleProperty : secEntitySet) {
						if (simpleProperty.getName().equalsIgnoreCase(secondName)) {
							DynamicProperty secProp = (DynamicProperty) simpleProperty;
							// If the second name is not found, the outer loop goes on and may end
							// in the empty-string return.
							return attrName + secProp.getDisplayName().get(langName);
						}
					}
				}
			}

		} else {
			// Without a dot, only simple properties of the object itself are matched, ignoring
			// case.
			List<ISimpleProperty> simpleFileds = entitySet.getSimpleProperties(false);
			for (ISimpleProperty property : simpleFileds) {
				if (property.getName().equalsIgnoreCase(attrId)) {
					DynamicProperty prop = (DynamicProperty) property;
					return prop.getDisplayName().get(langName);
				}
			}
		}
		// Reached whenever no property matches, including a blank attrId outside the list-field
		// case.
		return "";
	}

}
