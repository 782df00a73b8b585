/*
 * Backs a code rule edit form whose entry grid holds one code segment per row, each row typed by
 * its attributetype value. Toolbar clicks and row clicks open modal helper forms, and the two row
 * pickers write their results back into the current row through closedCallBack. Changing a row's
 * type clears its inputs and resets field enable states through initInput. Deleting a row rebuilds
 * the example code from every row and the rule's separator in simulateCode, and stores it with its
 * length on the model.
 */
package kd.bos.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @deprecated 不推荐使用
 */
@Deprecated
public class CodeRuleEditPlugin extends AbstractFormPlugin implements RowClickEventListener{

	/**
	 * Every per-row read, write and control lookup in this class goes through this entry key, so
	 * it must match the grid's key on the form.
	 */
	private static final String ruleEntryKey = "ruleentry";

	// 常量
	public static final int TYPE_FIX_TEXT = 1;
	/**
	 * The segment type codes are distinct powers of two (1, 2, 4, 8, 16, 64), and every switch and
	 * comparison in this class matches exactly one of them.
	 */
	public static final int TYPE_DATE_FIELD = 2;
	public static final int TYPE_STRING_FIELD = 4;
	public static final int TYPE_ITEM_FIELD = 8;
	public static final int TYPE_SEQ = 16;
	public static final int SYSTEM_FIELD = 64;

	public static final String ATTRIBUTETYPE = "attributetype";
	public static final String VALUEATRIBUTESHOW = "valueatributeshow";
	public static final String FORMAT = "format";
	public static final String ADDCHAR = "addchar";

	private static final String BIZOBJECTID = "bizobjectid";
	private static final String LENGTH = "length";
 
	/**
	 * Without these registrations, neither itemClick nor entryRowClick would be called for the two
	 * toolbars or the rule entry grid.
	 */
	public void initialize() {
		
		addItemClickListeners(new String[] { "toolbarap" ,"advcontoolbarap"});
		EntryGrid entrygrid=(EntryGrid)this.getView().getControl(ruleEntryKey);
		entrygrid.addRowClickListener(this);
		
	}

	/**
	 * Both handled buttons check for a business object before the switch. Any other item key
	 * reaches the default case and does nothing.
	 */
	public void itemClick(final ItemClickEvent evt) {
		String langName = RequestContext.get().getLang().name();

		String itemkey = evt.getItemKey();

		final IDataModel model = this.getModel();
		Map<String, Object> params = new HashMap<String, Object>();
		final DynamicObject bizobject = (DynamicObject) this.getModel().getValue(BIZOBJECTID);
		// Both buttons need the business object, so without one the user is asked to choose it.
		if (bizobject == null && ("bar_condition".equals(itemkey) || "btn_seqsegment".equals(itemkey))) {
			this.getView().showErrMessage(ResManager.loadKDString("请选择业务对象", "CodeRuleEditPlugin_0", "bos-coderule", new Object[0]),
					ResManager.loadKDString("请选择业务对象", "CodeRuleEditPlugin_0", "bos-coderule", new Object[0]));
			return;
		}
		
		switch (itemkey) {
		case "bar_condition":
			// The display name is taken in the request's language. The value at property index 1
			// and the rule's primary key are passed as well, so the condition form can work on
			// this rule.
			ILocaleString name = (ILocaleString) bizobject.get("name");
			params.put("dtname", name.get(langName));
			params.put("dtval", bizobject.get(1));
			params.put("coderuleid", model.getDataEntity().getPkValue());
			this.showForm("bos_coderulepropertydy", params, null, ShowType.Modal);
			
			break;

		case "btn_seqsegment":
			// Neither form opened here has a close callback, so nothing it returns is handled in
			// closedCallBack.
			params.put("dynamicObjectType", bizobject.get("number"));
			this.showForm("bos_coderuleseqsegment", params, null, ShowType.Modal);
			break;

		default:
			break;
		}
	}

	/**
	 * 弹出子form
	 * 
	 * @param formId
	 * @param params
	 * @param closeCallBack
	 * @param showType
	 */

	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
		// Custom parameters and the close callback are set only when given, so callers can pass
		// null for either one.
		final FormShowParameter param = new FormShowParameter();

		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);

		if (params != null) {
			param.setCustomParams(params);
		}

		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}

		this.getView().showForm(param);
	}
    /**
     * 列表条目单击事件
     * @param evt
     */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// A click with no current row or an empty grid is ignored, which keeps the row-indexed
		// getValue calls below in range.
		int currentRowNum = this.getModel().getEntryRowCount(ruleEntryKey);
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ruleEntryKey);
		if(currentRowIndex<0||currentRowNum<=0){
			return;
		}
		String currentFieldKey=this.getModel().getEntryCurrentFieldKey(ruleEntryKey);
		if(getModel().getValue(ATTRIBUTETYPE, currentRowIndex)!=null){
			// The type is read as a String and parsed, so a non-numeric value throws
			// NumberFormatException here.
			int type = Integer.parseInt((String)getModel().getValue(ATTRIBUTETYPE,currentRowIndex));
			// The picker opens only for clicks on the value column of a type 4, 8 or 64 row. For
			// example, a type 16 row falls through to the format check and opens nothing.
			if (VALUEATRIBUTESHOW.equalsIgnoreCase(currentFieldKey) && isHavingProjectId(type)) {
				if (this.getModel().getValue(BIZOBJECTID) == null) {

					this.getView().showErrMessage(ResManager.loadKDString("请选择业务对象", "CodeRuleEditPlugin_0", "bos-coderule", new Object[0]),
							ResManager.loadKDString("请选择业务对象", "CodeRuleEditPlugin_0", "bos-coderule", new Object[0])
						);
					return;
				}
				final DynamicObject bizobject = (DynamicObject) this.getModel().getValue(BIZOBJECTID);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("dynamicObjectType", bizobject.get(1));//业务对象编码
				params.put(ATTRIBUTETYPE, type);//编码属性类型
				// The action id is how closedCallBack tells this picker's result apart from the
				// date format picker's.
				CloseCallBack closeCallBack = new CloseCallBack(this, "selectValueatribute");
				this.showForm("bos_coderule_attr", params, closeCallBack, ShowType.Modal);	
			}
			else if(FORMAT.equalsIgnoreCase(currentFieldKey) && (type ==TYPE_DATE_FIELD ||type ==TYPE_FIX_TEXT)){
				// This branch is entered for both type 1 and type 2 rows, but only type 2 rows
				// open a form.
				if(type ==TYPE_DATE_FIELD){
					CloseCallBack closeCallBack = new CloseCallBack(this,"selectDateFormat");
					this.showForm("bos_coderule_dateformat", null, closeCallBack, ShowType.Modal);	
				}
			}
		}
		
	}
	public void entryRowDoubleClick(RowClickEvent evt) {
		
		
	}
	/**
	 * 子并弹出form窗口的回应
	 * @param e
	 */
	 @Override
	 public void closedCallBack(ClosedCallBackEvent e) {
		// Each key in the returned map is written as a field of the current row, so the picker's
		// keys must name fields of the rule entry.
		if ("selectValueatribute".equals(e.getActionId())) {
			 Map<String,Object> returnData=(Map<String,Object>)e.getReturnData();
			 if(returnData==null ||returnData.isEmpty()){
				 return;
			 }
			 // The row index is read when the form closes, so the result goes into whichever row
			 // is current at that moment.
			 int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ruleEntryKey);
			 Iterator<Map.Entry<String, Object>> it = returnData.entrySet().iterator();
			 while (it.hasNext()) {
				Map.Entry<String, Object> entry = it.next();
				getModel().setValue(entry.getKey(),entry.getValue(), currentRowIndex);
		     }
		 }else if ("selectDateFormat".equals(e.getActionId())) {
			 // The returned value is cast straight to String and written even when it is null.
			 String format=(String)e.getReturnData();//日期格式
			 int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ruleEntryKey);
			 getModel().setValue("format",format, currentRowIndex);
		 }
	 }
	 /**
	  * 字段改变事件
	  * @param e
	  */
	 public void propertyChanged(PropertyChangedArgs e) {
		 String proName = e.getProperty().getName();
		 int currentRowIndex=this.getModel().getEntryCurrentRowIndex(ruleEntryKey);
		 if(ATTRIBUTETYPE.equals(proName)){
			 // The new type arrives as a String and is parsed; initInput then clears that row's
			 // segment inputs and resets their enable states for the new type.
			 initInput(Integer.parseInt((String)e.getChangeSet()[0].getNewValue()),currentRowIndex) ;
		 }
		 if("name".equals(proName) || "bizobjectid".equals(proName) || "bizobjectid_Id".equals(proName) || "appmode".equals(proName)
			|| "apporgid".equals(proName) ||"example".equals(proName) || "examplelength".equals(proName) || "orgid_Id".equals(proName)){
		 }
	 }
	 /*删除行事件
	  * 
	  */
	 public void afterDeleteRow(AfterDeleteRowEventArgs e){
		// After a delete, the example is rebuilt from the remaining rows.
		simulateCode();
	 }
	 
	 /**
      * 根据编码属性类型校验返回编码属性
      */
	private boolean isHavingProjectId(int type){
		//系统主体、字符型、基础资料、基础资料
    	boolean isHaving =false;
    	// Returns true only for types 4, 8 and 64, the types whose value comes from the attribute
    	// picker; for 1, 2 and 16 it returns false.
    	if(TYPE_STRING_FIELD==type
    		||	TYPE_ITEM_FIELD==type
    			|| SYSTEM_FIELD==type
    				) isHaving =true;
    	return isHaving;
    }
	/**
	 * 根据当前设置的编码规则生成示例编码的操作
	 */
	private void simulateCode(){
		// Worked example with splitsign "-": row A (type 1, format "AB"), row B (type 2, format
		// "yyyy") and row C (type 16, length 3, addchar "0", addstyle null) give "AB-", then the
		// current four-digit year, then "-001". That is 11 characters, which is stored in
		// examplelength.
		IDataModel model=this.getModel();
		DynamicObject codeRule =model.getDataEntity();
		//编码规则实体单据体的内容
		DynamicObjectCollection list = model.getEntryEntity(ruleEntryKey);
		
		boolean isFirst = true;
		StringBuilder number = new StringBuilder();
		for(DynamicObject codeRuleEntry:list){
			// A row with no type counts as 0 and is skipped before any separator is added, so it
			// leaves no trace in the example.
			int attributeType = codeRuleEntry.get(ATTRIBUTETYPE)==null?0:Integer.parseInt(String.valueOf(codeRuleEntry.get(ATTRIBUTETYPE)));
			
			if(attributeType == 0){
				continue;
			}
			
			if(isFirst){
				isFirst = false;
			}else{
				// The separator goes before every typed row except the first, so the result never
				// starts with one.
				number.append(codeRule.get("splitsign"));
			}
			switch(attributeType){
				case 0 : continue;
				case TYPE_FIX_TEXT :  //固化字符 
					if(codeRuleEntry.get(FORMAT)==null){
						continue;
					}
					number.append(codeRuleEntry.get(FORMAT));
					break;
				case TYPE_DATE_FIELD :  //日期
					if(codeRuleEntry.get(FORMAT)==null){
						continue;
					}
					String dateTimeFormat = (String)codeRuleEntry.get(FORMAT);
					Date currentTime = new Date();
					// The row's format text is used as a SimpleDateFormat pattern on the current
					// time. An invalid pattern makes the constructor throw
					// IllegalArgumentException, which is not caught here.
					SimpleDateFormat formatter=new SimpleDateFormat(dateTimeFormat);
					String dateString=formatter.format(currentTime);
					number.append(dateString);
					break;
				case TYPE_STRING_FIELD:
					// 字符属性
				case TYPE_ITEM_FIELD:
					//基础资料
				case SYSTEM_FIELD:
					// 系统属性
					if(codeRuleEntry.get(VALUEATRIBUTESHOW) ==null){
						continue;
					}
					number.append(codeRuleEntry.get(VALUEATRIBUTESHOW));
					break;
				case TYPE_SEQ:
					// A missing length defaults to 1, which leaves the sample serial "1" unpadded.
					// A missing addstyle defaults to true, meaning padding goes on the left.
					int length = Integer.parseInt(String.valueOf(codeRuleEntry.get(LENGTH) ==null?"1":codeRuleEntry.get(LENGTH)));
					String addChar=(String)codeRuleEntry.get(ADDCHAR);
					Boolean addStyle=(Boolean)codeRuleEntry.get("addstyle");
					if(addStyle == null){
						addStyle = true;
					}
				   //编码示例生成
				   String serialNumber="1";
				   // The sample serial always starts as "1", so the example shows the first number
				   // this segment would produce.
				   serialNumber=addChar(serialNumber,length,addChar,addStyle);
				   number.append(serialNumber);
		    }
			
		}
		
		// Both fields are updated together, so the length always matches the example just built.
		getModel().setValue("example", number);
		getModel().setValue("examplelength", number.length());
		
	}

	/**
	 * 根据字符补位方式和补位字符，填充
	 * @param serialNumber
	 * @param length
	 * @param addChar
	 * @param addStyle
	 * @return
	 */
	private String addChar(String serialNumber,int length,String  addChar,boolean addStyle){
		
		// Worked example: serial "1", length 4, pad "0". The pad count is 3, giving "0001" when
		// addStyle is true and "1000" when it is false. A length of 1 or less returns the serial
		// unchanged.
		int addLength = length - serialNumber.length();
		if(addLength <= 0){
			return serialNumber;
		}
		StringBuilder sb = new StringBuilder();
		// The pad string is appended once per missing character, so a multi-character pad makes
		// the result longer than length.
		if(addStyle){
			for(int i=0;i< addLength; i++){
				sb.append(addChar);
			}
			sb.append(serialNumber);
		}else{	
			sb.append(serialNumber);
			for(int i=0;i< addLength; i++){
				sb.append(addChar);
			}
		}
		return sb.toString();
	
	}

	/**
	 * 设置默认值
	 * @param attributetype
	 * @param rowNum
	 */
	private void initInput(int attributetype,int rowNum){
		// The row's six segment inputs are emptied first, so values left over from the previous
		// type never reach simulateCode.
		IDataModel model = this.getModel();
		model.setValue(LENGTH, "", rowNum);
		model.setValue("initial", "", rowNum);
		model.setValue("step", "", rowNum);
		model.setValue("addchar", "", rowNum);
		model.setValue(FORMAT, "", rowNum);
		model.setValue(VALUEATRIBUTESHOW, "", rowNum);
		
		FieldEdit length=(FieldEdit)this.getControl(LENGTH);
		FieldEdit initial=(FieldEdit)this.getControl("initial");
		FieldEdit step=(FieldEdit)this.getControl("step");
		FieldEdit addchar=(FieldEdit)this.getControl(ADDCHAR);
		FieldEdit format=(FieldEdit)this.getControl(FORMAT);
		FieldEdit valueatributeshow=(FieldEdit)this.getControl(VALUEATRIBUTESHOW);
		
		// Each control is bound to the rule entry and set with true for this row only; the switch
		// below then sets the fields tied to the new type with false.
		length.setEntryKey(ruleEntryKey);
		length.setEnable("", true,rowNum);
		initial.setEntryKey(ruleEntryKey);
		initial.setEnable("", true,rowNum);
		step.setEntryKey(ruleEntryKey);
		step.setEnable("", true,rowNum);
		addchar.setEntryKey(ruleEntryKey);
		addchar.setEnable("", true,rowNum);
		format.setEntryKey(ruleEntryKey);
		format.setEnable("", true,rowNum);
		valueatributeshow.setEntryKey(ruleEntryKey);
		valueatributeshow.setEnable("", true,rowNum);
		
		// Types outside the six codes match no case, so every field keeps the true setting from
		// above.
		switch(attributetype){
		case TYPE_FIX_TEXT:
		case TYPE_DATE_FIELD:
			format.setEnable("", false,rowNum);
		   break;
		case TYPE_STRING_FIELD:
		case TYPE_ITEM_FIELD:
		case SYSTEM_FIELD:
			valueatributeshow.setEnable("", false,rowNum);
		   break;
		case TYPE_SEQ:
			length.setEnable("", false,rowNum);
			initial.setEnable("", false,rowNum);
			step.setEnable("", false,rowNum);
			addchar.setEnable("", false,rowNum);
		  break;  
		}
	}
 
}
