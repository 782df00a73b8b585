/*
 * Connects a bill form to code-rule numbering. When the page loads, it reads the entity's code
 * rules once and caches the fields each rule depends on. When the bill is created, copied, pushed,
 * has its main organization switched or has a composing field edited, it previews a number into
 * the bill-number field, locks or unlocks that field, and records an old number for recycling.
 * Around save and submit it moves page-cache state into the operation options, blanks an
 * unmodified generated number and restores or clears it afterwards. State is shared through
 * page-cache wrappers keyed by getClassName() and the bill primary key. Most helpers read the
 * fields that initData() fills.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ConditionEntryInfo;
import kd.bos.coderule.opplugin.pagecache.BillNoChangeCache;
import kd.bos.coderule.opplugin.pagecache.CodeRuleCache;
import kd.bos.coderule.opplugin.pagecache.MainOrgCache;
import kd.bos.coderule.opplugin.pagecache.PageCreateDataCache;
import kd.bos.coderule.opplugin.pagecache.PageLoadCache;
import kd.bos.coderule.opplugin.pagecache.PushNumberCache;
import kd.bos.coderule.opplugin.pagecache.RecycleCache;
import kd.bos.coderule.opplugin.pagecache.SerialNumberPageCache;
import kd.bos.coderule.opplugin.pagecache.UseCodeRuleCache;
import kd.bos.coderule.opplugin.util.DynamicObjUtil;
import kd.bos.coderule.opplugin.util.FormViewUtil;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.coderule.util.CodeRuleInfoUtil;
import kd.bos.coderule.util.CodeRuleNumberCheckUtil;
import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.coderule.util.CodeRuleSystemParam;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.events.AfterChangeMainOrgEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.MainOrgChangeListener;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 抽象编码对接插件类
 * 插件基类，提供对编码规则使用的通用方法
 *
 */
public class AbstractCodeRulePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, MainOrgChangeListener {

	private static final Log logger = LogFactory.getLog(AbstractCodeRulePlugin.class);
	/**
	 * Resource project passed to every ResManager.loadKDString call in this class.
	 */
	private static final String BOS_CODERULE = "bos-coderule";
	
	/**
	 * 跳过单据校验的标记
	 */
	public static final String SKIPBILLNOVALIDATOR = "skipbillnovalidator";
	/**
	 * Operation-option variable prefix under which tagForOperation stores the number it blanks, so
	 * afterDoOperation can write it back.
	 */
	private static final String SKIPBILLNOVALIDATOR_VALUE = "skipbillnovalidator_value";

	/**
	 * Appends getClassName(), so a subclass that overrides it gets its own variable; with the base
	 * name the result is "skipbillnovalidator" followed by "AbstractCodeRule".
	 */
	protected String getSkipbillnovalidator() {
		return SKIPBILLNOVALIDATOR + this.getClassName();
	}

	protected String getSkipbillnovalidatorValue() {
		return SKIPBILLNOVALIDATOR_VALUE + this.getClassName();
	}

	/**
	 * Used to list every code rule of the entity, both when loading the page and when checking
	 * that a previously used rule is still returned.
	 */
	private CodeRuleServiceImp codeRuleService = new CodeRuleServiceImp();
	/**
	 * Filled by initData() from the model. It stays null until the first call, so
	 * injectBillnoToPageCache, validateCommon and the other helpers that read it must run after
	 * initData().
	 */
	private DynamicObject dynamicObject;
	private MainEntityType mainEntityType;
	private String billNoField;
	/**
	 * Set by setBillNoFieldStatus when the rule allows update recovery and the bill already has a
	 * number; once true, updateBillNo skips generation for the rest of this plugin instance.
	 */
	private boolean isSettedNumber = false;

	/**
	 * All page-cache wrappers are built in initialize with the same page cache and getClassName(),
	 * so their keys stay separate from those of other code-rule plugins on the page.
	 */
	private BillNoChangeCache billChangeCache;
	private CodeRuleCache codeRuleCache;
	private MainOrgCache mainOrgCache;
	private PageLoadCache pageLoadCache;
	private RecycleCache recycleCache;
	private UseCodeRuleCache useCodeRuleCache;
	private PageCreateDataCache pageCreateDataCache;
	private SerialNumberPageCache serialNumberCache;
	private PushNumberCache pushNumberCache;

	/**
	 * Builds the caches first, because loadAllCodeRuleFieldCache reads pageLoadCache and
	 * codeRuleCache, then subscribes to main-organization changes.
	 */
	@Override
	public void initialize() {
		// 初始化缓存对象
		billChangeCache = new BillNoChangeCache(getPageCache(), getClassName());
		codeRuleCache = new CodeRuleCache(getPageCache(), getClassName());
		mainOrgCache = new MainOrgCache(getPageCache(), getClassName());
		pageLoadCache = new PageLoadCache(getPageCache(), getClassName());
		recycleCache = new RecycleCache(getPageCache(), getClassName());
		useCodeRuleCache = new UseCodeRuleCache(getPageCache(), getClassName());
		pageCreateDataCache = new PageCreateDataCache(getPageCache(), getClassName());
		serialNumberCache = new SerialNumberPageCache(getPageCache(), getClassName());
		pushNumberCache = new PushNumberCache(getPageCache(), getClassName());
		
		// Runs only after every cache object above exists.
		loadAllCodeRuleFieldCache();
		
		// 注册主业务组织切换监听
		MainEntityType dataEntityType = getModel().getDataEntityType();
		// An empty main-org key means the entity has no main organization, so no listener is
		// registered.
		String mainOrgKey = dataEntityType.getMainOrg();
		if (StringUtils.isNotEmpty(mainOrgKey)) {
			// Assumes the control bound to the main-org key is a MainOrgEdit; a missing control is
			// skipped.
			MainOrgEdit mainOrgEdit = (MainOrgEdit) getView().getControl(mainOrgKey);
			if (mainOrgEdit != null) {
				mainOrgEdit.addMainOrgChangeListener(this);
			}
		}
	}
	
	/**
	 * Namespace used for every cache key and option variable in this class; subclasses override it
	 * to keep their state apart.
	 */
	protected String getClassName() {
		return "AbstractCodeRule";
	}
	
	/**
	 * 加载所有编码规则字段缓存
	 */
	private void loadAllCodeRuleFieldCache() {
		// The load flag lives in the page cache, so the service query and the two saves below run
		// only the first time for this page, not on every initialize.
		if (pageLoadCache.isLoad()) {
			return;
		}
		
		pageLoadCache.load();
		List<CodeRuleInfo> allCodeRuleByEntity = codeRuleService.getAllCodeRuleByEntity(getModel().getDataEntityType().getName());
		// Stores the number of rules as text; for an entity with three rules this is "3".
		codeRuleCache.saveCodeRuleNum(String.valueOf(allCodeRuleByEntity.size()));
		// 过滤条件字段pagecache
		Map<String, Set<String>> relateFields = buildRelateFields(allCodeRuleByEntity);
		codeRuleCache.saveRelateFields(relateFields);
	}

	/**
	 * 构造“参照属性+条件属性”的缓存
	 * 
	 * @param allCodeRuleByEntity 编码规则list
	 * @return Map<编码规则ID,参照属性或过滤条件属性List>
	 */
	private Map<String, Set<String>> buildRelateFields(List<CodeRuleInfo> allCodeRuleByEntity) {
		Map<String, Set<String>> relateFields = new HashMap<>();
		for (CodeRuleInfo codeRuleInfo : allCodeRuleByEntity) {
			// 编码规则明细中的参照属性
			for (CodeRuleEntryInfo codeRuleEntry : codeRuleInfo.getRuleEntry()) {
				if (StringUtils.isNotBlank(codeRuleEntry.getValueAtribute())) {
					// The regex escapes the dot; "org.number" yields "org", and a value without a
					// dot yields itself.
					relateFields.computeIfAbsent(codeRuleInfo.getId(), s -> new HashSet<>())
							.add(codeRuleEntry.getValueAtribute().split("\\.")[0]);
				}
			}

			// 条件属性
			List<ConditionEntryInfo> conditionEntry = codeRuleInfo.getConditionEntry();
			if (conditionEntry != null && conditionEntry.size() > 0) {
				for (ConditionEntryInfo entryInfo : conditionEntry) {
					String conditionPropKey = entryInfo.getProperty();
					if (StringUtils.isBlank(conditionPropKey)) {
						continue;
					}

					// Only the first segment is kept, so the key matches the property name
					// reported by property-change events.
					String[] splitKey = StringUtils.split(conditionPropKey, ".");
					relateFields.computeIfAbsent(codeRuleInfo.getId(), s -> new HashSet<>()).add(splitKey[0]);
				}
			}

			// 过滤条件属性
			Set<String> filterConditionFields = CodeRuleInfoUtil.getFilterConditionFields(codeRuleInfo);
			// Filter-condition fields are added whole, without splitting.
			if (!CollectionUtils.isEmpty(filterConditionFields)) {
				relateFields.computeIfAbsent(codeRuleInfo.getId(), s -> new HashSet<>()).addAll(filterConditionFields);
			}
		}
		return relateFields;
	}

	/**
	 * Adds the F7 listener to the main-org control so beforeF7Select can record the organization
	 * before the user picks a new one.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		MainEntityType dataEntityType = this.getModel().getDataEntityType();
		String mainOrgKey = dataEntityType.getMainOrg();
		if (kd.bos.util.StringUtils.isNotEmpty(mainOrgKey)) {
			MainOrgEdit mainOrgEdit = (MainOrgEdit) this.getView().getControl(mainOrgKey);
			if (mainOrgEdit != null) {
				mainOrgEdit.addBeforeF7SelectListener(this);
			}
		}
	}

	/**
	 * 切换主业务组织生成编码
	 *
	 * @param e
	 *            主业务组织切换事件对象
	 */
	@Override
	public void afterChangeMainOrg(AfterChangeMainOrgEventArgs e) {
		// Refreshes dynamicObject and the bill-number field before any check; when the checks
		// fail, the current number is still recorded as the baseline.
		this.initData();
		if (!this.validateCommon()) {
			this.injectBillnoToPageCache();
			return;
		}

		logger.info("[AbstractCodeRulePlugin]切换主业务组织");
		CodeRuleInfo codeRuleInfo = getCodeRuleInfo();
		// Stays false when no rule applies, which sends the flow into the clearing branch below.
		boolean hasSaved = false;
		// 切换主业务组织需要回收旧编码.
		this.recordRecycleNumber(codeRuleInfo);
		// 规则存在
		if (codeRuleInfo != null) {
			hasSaved = dynamicObject.getDataEntityState().getFromDatabase();
			// New bill with add-view numbering, or saved bill with update recovery: a new preview
			// number replaces the old one. A saved bill without update recovery keeps its number.
			if ((!hasSaved && codeRuleInfo.getIsAddView()) || (hasSaved && codeRuleInfo.isUpdateRecover())) {
				this.updateBillNo(codeRuleInfo);
				this.injectBillnoToPageCache();
			}
		}

		// 当新增并且不允许回填，则清空原单据中的编码
		if (codeRuleInfo == null || (!hasSaved && !codeRuleInfo.getIsAddView())) {
			this.updateViewForBillNo(null);
		}
		// 设置编码字段状态
		this.setBillNoFieldStatus();
	}

	/**
	 * 主业务组织F7选择前记录当前组织
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Only the main-org field is handled; a null current value records nothing.
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		if (StringUtils.equals(fieldKey, getModel().getDataEntityType().getMainOrg())) {
			Object value = getModel().getValue(fieldKey);
			if (value != null) {
				// Stored under the bill's primary key; clearBillNoStatusWhenMainOrgChange later
				// compares it with the organization on the bill.
				mainOrgCache.save((DynamicObject) value, getModel().getDataEntity().getPkValue());
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject eventObject) {
		// Only marks the page as newly created; the number is generated later in afterBindData
		// through pageCreateProcess.
		pageCreateDataCache.save();
	}
	
	/**
	 * 创建新单据，若启用编码规则，则主动填充单据编码
	 */
	private void createNewNumber() {
		// Every path ends in injectBillnoToPageCache, so the cache holds the current number, or an
		// empty marker, whether or not a number was generated.
		this.initData();
		// 校验是否满足要求
		if (!this.validateCommon()) {
			this.injectBillnoToPageCache();
			return;
		}

		// 获取编码规则方案
		CodeRuleInfo codeRuleInfo = this.getCodeRuleInfo();
		// 规则存在
		if (codeRuleInfo != null && codeRuleInfo.getIsAddView()) {
			this.updateBillNo(codeRuleInfo);
			this.injectBillnoToPageCache();
			return;
		}

		// 未生成编码时，也记录当前编号
		this.injectBillnoToPageCache();
	}

	@Override
	public void afterCopyData(EventObject eventObject) {
		// A copied bill gets a fresh number, and the push mark is removed so the copy is not
		// handled as a pushed bill.
		this.createNewNumber();
		// 复制场景清除下推标记
		pushNumberCache.removePushWaySign(this.getView().getFormShowParameter());
	}

	/**
	 * 获取编码规则方案
	 *
	 * @return {@link CodeRuleInfo} 编码规则详情对象
	 */
	protected CodeRuleInfo getCodeRuleInfo() {
		CodeRuleInfo codeRuleInfo = null;
		try {
			codeRuleInfo = CodeRulePluginUtil.getCodeRuleInfoByDynamicObj(dynamicObject);
		} catch (KDException e) {
			ErrorCode errorCode = e.getErrorCode();
			if (errorCode != null && StringUtils.equals(errorCode.getCode(), "CODERULE_VALID_CONDITION_ERROR")) {
				// 条件过滤方法校验错误给出提示，否则忽略报错
				throw new KDBizException(e.getMessage());
			}
		}

		return codeRuleInfo;
	}

	/**
	 * 当前单据投入至编码缓存池
	 */
	private void injectBillnoToPageCache() {
		// Records the bill's current number in billChangeCache under its primary key; a blank
		// field is stored as empty so an earlier value is not kept.
		if (StringUtils.isBlank(getBillNoField()) 
		 || mainEntityType.getProperty(getBillNoField()) == null) {
			return;
		}

		String billno = dynamicObject.getString(getBillNoField());
		if (StringUtils.isNotEmpty(billno)) {
			billChangeCache.saveValue(billno, dynamicObject.getPkValue());
		} else {
			// 清理billNo使标识为空
			billChangeCache.saveEmpty(dynamicObject.getPkValue());
		}
	}

	/**
	 * 初始化单据数据实体、实体上下文、编码字段
	 */
	private void initData() {
		try {
			this.dynamicObject = this.getModel().getDataEntity();
			this.mainEntityType = (MainEntityType) dynamicObject.getDataEntityType();
			this.billNoField = DynamicObjUtil.getNumField(this.mainEntityType);
		} catch (KDException e) {
			logger.error(e.getMessage());
			throw new KDBizException(
					ResManager.loadKDString("页面未初始化，请关注页面打开时的错误提示信息，并重新打开页面。",
							"AbstractCodeRulePlugin_0", BOS_CODERULE));
		}
	}

	/**
	 * 编码相关交互操作通用校验
	 * 
	 * @return boolean true 继续处理, false 忽略
	 */
	private boolean validateCommon() {
		// 下推携带编号时不处理
		if (pushNumberCache.isPushWithNumber(dynamicObject.getPkValue())) {
			return false;
		}

		// 当前单据是否使用了编码规则
		if (!codeRuleCache.isHave()) {
			return false;
		}
		// 无编码字段或实体上无此属性时不处理
		if (StringUtils.isBlank(getBillNoField())
		 || mainEntityType.getProperty(getBillNoField()) == null) {
			return false;
		}

		// 导入标签取消自动生成编码功能
		if (getModel() instanceof IBillModel) {
			IBillModel billModel = (IBillModel) getModel();
			if (billModel.isFromImport()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取单据编码字段
	 *
	 * @return 单据编码字段
	 */
	protected String getBillNoField() {
		return billNoField;
	}

	/**
	 * 获取单据编码字段,用于服务校验helper调用.
	 */
	public final String getBillNoFieldForService(DynamicObject dataInfo) {
		this.mainEntityType = (MainEntityType) dataInfo.getDataEntityType();
		this.billNoField = DynamicObjUtil.getNumField(this.mainEntityType);
		return this.getBillNoField();
	}

	/**
	 * 更新单据编号
	 *
	 * @param codeRuleInfo
	 *            编码规则详情
	 */
	public void updateBillNo(CodeRuleInfo codeRuleInfo) {
		if (isSettedNumber || pushNumberCache.isPushWithNumber(dynamicObject.getPkValue())) {
			// 已设置过编号或下推携带编号时跳过编码生成
			return;
		}

		// 获取预编码
		String readNumber = this.getReadNumber(codeRuleInfo);

		// 记录此交互使用了编码规则
		useCodeRuleCache.tagForUseCodeRule(dynamicObject.getPkValue());
		// 存储本次交互使用了编码规则的id,以便流水号回收
		useCodeRuleCache.saveUsedCodeRuleId(codeRuleInfo.getId(), dynamicObject.getPkValue());
		// 将预编码填充到单据
		this.updateViewForBillNo(readNumber);
	}

	/**
	 * 获取预编码
	 * 
	 * @param codeRuleInfo 编码规则详情
	 * @return 预编码，出错时为null
	 */
	private String getReadNumber(CodeRuleInfo codeRuleInfo) {
		String readNumber = null;
		try {
			logger.info("[AbstractCodeRulePlugin]调用服务预读编号");
			readNumber = CodeRuleServiceHelper.readNumber(codeRuleInfo, dynamicObject);
		} catch (KDException e) {
			if (e.getErrorCode() != null
					&& "CodeRule_Specific_PageCacheKey_propertiesMap".equals(e.getErrorCode().getCode())) {
				this.getView().showTipNotification(
						ResManager.loadKDString("编码长度不对,不能生成校验码", "AbstractCodeRulePlugin_1", BOS_CODERULE));
			}
			ErrorCode errorCode = e.getErrorCode();
			String errMsg = "";
			if (errorCode != null && "ERRCODE_CODERULE_VALIDATE_NUMBER".equals(errorCode.getCode())) {
				// 编码校验错误时使用其提示信息
				errMsg = errorCode.getMessage();
			}
			this.showErrorTips(errMsg, e);
		}
		return readNumber;
	}

	private void showErrorTips(String errMsg, Exception e) {
		// A blank message is replaced with the localized default asking the user to check the log.
		if (StringUtils.isBlank(errMsg)) {
			errMsg = ResManager.loadKDString("编码规则预读编号出现异常，请查看日志。", "AbstractCodeRulePlugin_4", BOS_CODERULE);
		}
		this.getView().showErrorNotification(errMsg);
		logger.error(e); // 此处打印异常日志是不可少的，以便运维定位异常
	}

	/**
	 * 根据参数更新表单编号
	 *
	 * @param readNumber
	 *            预编码
	 */
	protected void updateViewForBillNo(String readNumber) {
		// The parameter chooses between a plain setValue and a setValue wrapped in
		// beginInit/endInit followed by an explicit updateView of the field.
		boolean mcParam = CodeRuleSystemParam.getMcParam("abstract_coderule_plugin.update_view_for_billno");
		if (mcParam) {
			this.getModel().setValue(getBillNoField(), readNumber);
		} else {
			this.getModel().beginInit();
			this.getModel().setValue(getBillNoField(), readNumber);
			this.getModel().endInit();
			this.getView().updateView(getBillNoField());
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		// An existing bill is only recorded as the baseline number; no number is generated on
		// load.
		this.initData();
		this.injectBillnoToPageCache();
	}

	/**
	 * Creation and push handling run first, and initData is repeated afterwards so the checks
	 * below see the number those steps may have written.
	 */
	@Override
	public void afterBindData(EventObject e) {
		// 新建流程
		pageCreateProcess();
		// 下推流程（编码标记）
		createNewNumberWhenPushChanged();
		this.initData();

		// 校验是否满足要求
		if (!this.validateCommon()) {
			return;
		}
		this.clearBillNoStatusWhenMainOrgChange();
		/**
		 * 更新单据编码字段的锁定/解锁
		 */
		this.setBillNoFieldStatus();
	}

	/**
	 * 新建流程页面创建数据处理
	 */
	private void pageCreateProcess() {
		// The business-change flags are saved before generation and restored after it, so the
		// generated number does not count as a user change. The create flag is then cleared so a
		// later bind does not generate again.
		if (pageCreateDataCache.isCreate()) {
			logger.info("[AbstractCodeRulePlugin]新建流程");
			
			DataEntityState dataEntityState = getModel().getDataEntity().getDataEntityState();
			long[] bizChangeFlags = dataEntityState.getBizChangeFlags();
			this.createNewNumber();
			dataEntityState.setBizChangeFlags(bizChangeFlags);
			pageCreateDataCache.clear();
		}
	}

	/**
	 * 在加载数据之后触发注册的插件事件，进行如下处理： 单据无编码时,若是单据来源下推流程，则根据数据携带编码或生成规则来生成或设置编码
	 */
	protected void createNewNumberWhenPushChanged() {
		this.initData();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		Object pkValue = dataEntity.getPkValue();
		
		if(pushNumberCache.isPushSignerNumber(pkValue) || pushNumberCache.isPushWithNumber(pkValue)) {
			return;
		}

		boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
		String billNoField = this.getBillNoField();
		if (StringUtils.isBlank(billNoField)) {
			return;
		}
		String number = dataEntity.getString(billNoField);
		FormShowParameter showParameter = this.getView().getFormShowParameter();

		// 单据无编码时,若是下推流程，则根据数据携带编码或生成规则来生成或设置编码
		if (pushNumberCache.isPushWay(showParameter) && !fromDatabase && StringUtils.isBlank(number)) {
			logger.info("[AbstractCodeRulePlugin]下推流程未携带单据编号");
			DataEntityState dataEntityState = getModel().getDataEntity().getDataEntityState();
			long[] bizChangeFlags = dataEntityState.getBizChangeFlags();
			
			this.createNewNumber();
			
			// Restoring the flags keeps the generated number from marking the pushed bill as
			// changed.
			dataEntityState.setBizChangeFlags(bizChangeFlags);
			// 设置已处理标志
			pushNumberCache.signPushSignerNumber(pkValue);
			return;
		} else if (pushNumberCache.isPushWay(showParameter) && !fromDatabase && StringUtils.isNotBlank(number)) {
			logger.info("[AbstractCodeRulePlugin]下推流程携带单据编号");
			// 下推流程携带编号,需要记录
			this.injectBillnoToPageCache();
			pushNumberCache.signPushWithNumberCache(pkValue);
		}
		// Reached for bills that are not pushed, saved bills, and pushes that carried a number.
		recordSwitchPushBillNo();
	}

	/**
	 * 切换下推携带编号之前,先将编号记住。
	 */
	private void recordSwitchPushBillNo() {
		// Same field guard as injectBillnoToPageCache; a blank number is not recorded.
		if (StringUtils.isBlank(getBillNoField())
		 || mainEntityType.getProperty(getBillNoField()) == null) {
			return;
		}

		String billNo = dynamicObject.getString(getBillNoField());
		if (StringUtils.isNotEmpty(billNo)) {
			// 切换单据来源记录编号，作为下推流程回到手工新增记录编码的参考
			billChangeCache.saveValueWhenEmpty(billNo, dynamicObject.getPkValue());
		}
	}

	/**
	 * 主业务组织变更后，清空单据的编号状态
	 */
	private void clearBillNoStatusWhenMainOrgChange() {
		// Nothing is stored when the user never opened the main-org F7, and then nothing happens.
		// Example: stored "100" and current org pk 200 differ, so 200 is stored, the field is
		// unlocked, its empty-value tips are recovered and the bill is tagged as not using a rule.
		String orgObjId = mainOrgCache.get(dynamicObject.getPkValue());
		if (kd.bos.util.StringUtils.isNotEmpty(orgObjId)) {
			String mainOrg = this.getModel().getDataEntityType().getMainOrg();
			if (kd.bos.util.StringUtils.isNotEmpty(mainOrg)) {
				DynamicObject org = (DynamicObject) this.getModel().getValue(mainOrg);
				if (org != null) {
					// The primary key is compared as a string, matching the string returned by
					// mainOrgCache.get.
					String newOrgObjId = org.getPkValue().toString();
					if (!StringUtils.equals(orgObjId, newOrgObjId)) {
						// 记录新的主业务组织
						mainOrgCache.save(newOrgObjId, dynamicObject.getPkValue());
						// 解除单号锁定
						this.setBillNoFieldLockStatus(true);
						FormViewUtil.recoverEmptyTips(this.getView(), this.getBillNoField());
						FormViewUtil.recoverLockEmptyTips(this.getView(), this.getBillNoField());
						// 记录此交互未使用编码规则
						useCodeRuleCache.tagForUnUseCodeRule(dynamicObject.getPkValue());
					}
				}
			}
		}
	}

	/**
	 * 设置编码字段状态
	 */
	private void setBillNoFieldStatus() {
		// With no matching rule the field state is left unchanged.
		CodeRuleInfo codeRuleInfo = this.getCodeRuleInfo();
		if (codeRuleInfo != null) {
			// 设置编号字段的锁定
			this.setBillNoFieldLockStatus(codeRuleInfo.getIsModifiable());
			// 移除之前的非空提示
			FormViewUtil.updateEmptyTips(this.getView(), this.getBillNoField());
			FormViewUtil.updateLockEmptyTips(this.getView(), this.getBillNoField());
			// 记录此交互使用了编码规则
			useCodeRuleCache.tagForUseCodeRule(dynamicObject.getPkValue());
			// 存储本次交互使用了编码规则的id
			useCodeRuleCache.saveUsedCodeRuleId(codeRuleInfo.getId(), dynamicObject.getPkValue());
			// 允许更新回填且单据编码不为空时，标记已设置编号
			if (codeRuleInfo.isUpdateRecover() && StringUtils.isNotBlank(dynamicObject.getString(this.getBillNoField()))) {
				isSettedNumber = true;
			}
		}
	}

	/**
	 * 设置业务编码字段状态
	 *
	 * @param isEnable
	 *            传给setEnable的可用状态
	 */
	private void setBillNoFieldLockStatus(boolean isEnable) {
		// true enables the bill-number field and false disables it;
		// clearBillNoStatusWhenMainOrgChange always passes true.
		this.getView().setEnable(Boolean.valueOf(isEnable), new String[] { this.getBillNoField() });
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		// Runs before the new value is written, so dynamicObject still holds the old number that
		// may need recycling.
		this.initData();
		// 校验是否满足要求
		if (this.validateCommon()) {
			// Fields inside entries are ignored, because rule fields are collected only as
			// top-level keys.
			if (e.getProperty().getParent() instanceof EntryProp) {
				return;
			}
			recordRecycleBillNo(e.getProperty().getName());
		}
	}

	/**
	 * 编码字段或其组成属性变更时，记录待回收的编码
	 */
	private void recordRecycleBillNo(String propertyName) {
		// A change to the bill-number field itself records the old number whenever a rule matches,
		// whatever update recovery says.
		if (propertyName.equals(this.getBillNoField())) {
			CodeRuleInfo codeRuleInfo = getCodeRuleInfo();
			if (codeRuleInfo == null) {
				return;
			}
			recordRecycleNumber(codeRuleInfo);
			return;
		}

		Map<String, Set<String>> codeRuleFieldsMap = codeRuleCache.getRelateFields();
		if (CollectionUtils.isEmpty(codeRuleFieldsMap)) {
			return;
		}

		// 获取所有编码规则需要使用的字段
		Set<String> propSetAll = codeRuleFieldsMap.values().stream().flatMap(Collection::stream)
				.collect(Collectors.toSet());
		// 仅当变更的是编码规则使用的字段时才继续处理
		if (propSetAll.contains(propertyName)) {
			CodeRuleInfo codeRuleInfo = this.getCodeRuleInfo();
			if (codeRuleInfo == null) {
				return;
			}
			// Example: map {R1: {org}, R2: {dept}} with current rule R1. Changing dept passes the
			// union check but is not in R1's set, so nothing is recorded.
			Set<String> propSet = codeRuleFieldsMap.get(codeRuleInfo.getId());
			if (codeRuleInfo.isUpdateRecover() && !CollectionUtils.isEmpty(propSet)
					&& propSet.contains(propertyName)) {
				logger.info("[CodeRulePlugin]发现编码的组成属性发生了变化");
				recordRecycleNumber(codeRuleInfo);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 校验是否满足要求
		if (!this.validateCommon())
			return;
		// Runs after the value is set; entry fields and failed checks leave the number alone.
		if (e.getProperty().getParent() instanceof EntryProp)
			return;

		// 当前字段是否在编码字段组成属性中
		if (validateUpdateBillNo(e.getProperty().getName())) {
			CodeRuleInfo codeRuleInfo = getCodeRuleInfo();
			/**
			 * 支持按照参数判断编码生成时机
			 */
			Boolean mcParam = CodeRuleSystemParam.getMcParam(
					"abstract_coderule_plugin.propertyChanged");
			// 开启参数时，未保存且新增时不生成编码的单据不处理
			if ((mcParam && !dynamicObject.getDataEntityState().getFromDatabase() && !codeRuleInfo.getIsAddView())) {
				return;
			}
			
			// 已保存的单据仅在允许更新回填时重新生成编码
			boolean hasSaved = dynamicObject.getDataEntityState().getFromDatabase();
			// A new bill always regenerates; a saved bill does so only under update recovery.
			if (!hasSaved || (hasSaved && codeRuleInfo != null && codeRuleInfo.isUpdateRecover())) {
				this.updateBillNo(codeRuleInfo);
				this.injectBillnoToPageCache();
				// 设置编号字段的锁定
				this.setBillNoFieldLockStatus(codeRuleInfo.getIsModifiable());
			}
		}
	}

	/**
	 * 当前字段是否在编码字段组成属性中
	 *
	 * @param propertyName
	 *            当前修改的字段
	 */
	private boolean validateUpdateBillNo(String propertyName) {
		// Editing the bill-number field never triggers regeneration.
		if (propertyName.equals(this.getBillNoField())) {
			return false;
		}
		Map<String, Set<String>> codeRuleFieldsMap = codeRuleCache.getRelateFields();
		if (CollectionUtils.isEmpty(codeRuleFieldsMap)) {
			return false;
		}

		// 获取所有编码规则需要使用的字段
		Set<String> propSetAll = codeRuleFieldsMap.values().stream().flatMap(Collection::stream)
				.collect(Collectors.toSet());

		Boolean validateIfCodeRulePropertyChange = validateIfCodeRulePropertyChange(propertyName, codeRuleFieldsMap,
				propSetAll);
		// A null answer from the helper counts as false.
		if (validateIfCodeRulePropertyChange != null) {
			return validateIfCodeRulePropertyChange;
		}
		return false;
	}

	/**
	 * Returns false when no rule matches. Returns true when the field belongs to the current rule
	 * and the form is in ADDNEW status, or when the rule allows update recovery. Otherwise returns
	 * null, as it does for fields that no rule uses.
	 */
	private Boolean validateIfCodeRulePropertyChange(String propertyName, Map<String, Set<String>> codeRuleFieldsMap,
			Set<String> propSetAll) {
		// 比较字段改变的属性是不是需要考虑的编码属性
		if (propSetAll.contains(propertyName)) {
			CodeRuleInfo codeRuleInfo = this.getCodeRuleInfo();
			if (codeRuleInfo == null) {
				return false;
			}

			Set<String> propSet = codeRuleFieldsMap.get(codeRuleInfo.getId());
			boolean containsPropertyName = !CollectionUtils.isEmpty(propSet) && propSet.contains(propertyName);

			if (containsPropertyName && this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
				logger.info("[CodeRulePlugin]当前是新增单据, 发现编码的组成属性发生了变化");
				return true;
			}

			if (codeRuleInfo.isUpdateRecover() && containsPropertyName) {
				logger.info("[CodeRulePlugin]发现编码的组成属性发生了变化");
				return true;
			}
		}
		return null;
	}

	/**
	 * 回收单据编号
	 *
	 * @param codeRuleInfo
	 *            编码规则方案
	 */
	private void recordRecycleNumber(CodeRuleInfo codeRuleInfo) {
		// Only saved bills with a non-blank number are recorded, and only while the recycle slot
		// is empty, so the first original number is kept. Example: saved "A001" is changed twice;
		// A001 is stored and the second change does not replace it. The slot is cleared after a
		// successful save or submit.
		boolean fromDatabase = dynamicObject.getDataEntityState().getFromDatabase();
		if (fromDatabase && recycleCache.isEmpty(dynamicObject.getPkValue())
				&& StringUtils.isNotBlank(dynamicObject.getString(this.getBillNoField()))) {
			recycleCache.saveRecycleNumberAndDynamicObj(dynamicObject.getString(this.getBillNoField()),
					DynamicObjUtil.getSimpleDynamicObject(codeRuleInfo, dynamicObject), dynamicObject.getPkValue());
		}
	}

	/**
	 * 单据操作之前,做如下处理: 1、提取并存储操作前的单据编码,传递至操作参数; 2、未修改系统生成的编码时,清除该编码并打标
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// The rule-state check runs only for save and submit; a failed check cancels the operation
		// before any option is touched.
		FormOperate operate = (FormOperate) args.getSource();
		if (validateOperateKey(operate.getType())) {
			// 验证单据状态是否满足要求
			if (!validateBillStateForCodeRule()) {
				args.setCancel(true);
				return;
			}
		}

		// 清空业务流程里面与编码相关的标记
		operate.getOption().setVariableValue(this.getSkipbillnovalidator(), String.valueOf(false));
		operate.getOption().setVariableValue(SKIPBILLNOVALIDATOR, String.valueOf(false));

		// 保存/提交时处理单据编码
		if (validateOperateKey(operate.getType())) {
			logger.info("[AbstractCodeRulePlugin][beforeDoOperation]当前操作类型符合校验");
			// 获取此时单据表单中的单号信息
			initData();
			// 将待回收的编号带入操作参数
			recycleCache.convertPageCacheToOperate(operate.getOption(), dynamicObject.getPkValue());

			// 判断此次操作，用户是否修改过编号
			if (StringUtils.isNotEmpty(getBillNoField())) {
				String billNo = dynamicObject.getString(getBillNoField());
				// 单据编号传递至后台，用于校验。
				billChangeCache.saveBeforeOpValue(billNo, dynamicObject.getPkValue());
				// 保存billno到操作约束中
				billChangeCache.convertPageCacheToOperate(operate.getOption(), billNo, dynamicObject.getPkValue());
			}

			// Runs after the current number was put into the option, which isChange receives, so
			// the format check sees this operation's value.
			boolean isMatch = checkModifiedNumberFormat(operate);
			if (!isMatch) {
				args.setCancel(true);
				return;
			}

			// 使用了编码规则时,进行生成的编号标记.
			if (useCodeRuleCache.checkUseCodceRule(dynamicObject.getPkValue())) {
				logger.info("[AbstractCodeRulePlugin][beforeDoOperation]表单插件有调用到编码规则生成编号");
				// billno有变化时不做处理
				if (!billChangeCache.isChange(operate.getOption(), dynamicObject.getPkValue())) {
					logger.info("[AbstractCodeRulePlugin][beforeDoOperation]表单插件生成的编号用户未修改");
					boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
					if (!fromDatabase) {
						logger.info("[AbstractCodeRulePlugin][beforeDoOperation]标记标签");
						// 打标
						tagForOperation(operate);
						// 下推业务时，将预读编号标记带入操作参数
						if (pushNumberCache.isPushWay(this.getView().getFormShowParameter())) {
							pushNumberCache.convertReadNumberSignToOperation(operate.getOption(),
									dynamicObject.getPkValue());
						}
					}
				}
			}
			// 将待操作流水号回填至操作缓存中
			putSerialNumToOperateOption(operate.getOption());
			// 将下推标记带入操作参数
			pushNumberCache.convertPushWayToOperation(operate.getOption(), this.getView().getFormShowParameter());
		}
	}

	/**
	 * Returns true when there is no bill-number field, when the number was not changed, or when
	 * the rule is not modifiable or does not check formats. Otherwise a mismatch shows an error
	 * that quotes the field name and a freshly previewed example number, adds a field tip, and
	 * returns false.
	 */
	private boolean checkModifiedNumberFormat(FormOperate operate) {
		String billNoField = getBillNoField();
		if (StringUtils.isBlank(billNoField)) {
			return true;
		}
		
		if (!billChangeCache.isChange(operate.getOption(), dynamicObject.getPkValue())) {
			return true;
		}

		CodeRuleInfo codeRuleInfo = this.getCodeRuleInfo();
		if (null != codeRuleInfo && codeRuleInfo.getIsModifiable() && codeRuleInfo.isCheckNumber()) {
			String billNo = dynamicObject.getString(billNoField);
			boolean checkNumber = CodeRuleNumberCheckUtil.checkNumberFormat(codeRuleInfo, dynamicObject, billNo);
			if (!checkNumber) {
				IDataEntityProperty property = getModel().getProperty(billNoField);
				this.getView().showErrorNotification(
						String.format(
								ResManager.loadKDString(
										"“%1$s”的格式与系统生成编码的格式不一致，请参考编码格式“%2$s”修改或关闭“校验编码格式”参数。",
										"AbstractCodeRulePlugin_3", BOS_CODERULE),
								property.getDisplayName().getLocaleValue(), getReadNumber(codeRuleInfo)));
				focusBillNoField(billNoField, checkNumber);
				return false;
			}
		}
		return true;
	}

	private void focusBillNoField(String billNoField, boolean checkNumber) {
        // Builds an error-level tip on the bill-number field whose delete rule, "isChange" on that
        // field, lets it go away once the value changes.
        FieldTip fieldTip = new FieldTip();
        fieldTip.setTip("");
        fieldTip.setFieldKey(billNoField);
        fieldTip.setTipsType(FieldTip.FieldTipsTypes.others);
        fieldTip.setLevel(FieldTip.FieldTipsLevel.Error);
        fieldTip.setSuccess(checkNumber);
        DeleteRule deleteRule = new DeleteRule();
        deleteRule.setAction("isChange");
        List<String> fields = new ArrayList<String>(1);
        fields.add(billNoField);
        deleteRule.setFields(fields);
        fieldTip.setDeleteRule(deleteRule);
        this.getView().showFieldTip(fieldTip);
	}
	
	 /**
	 * 单据操作之前验证单据状态，是否启用编码规则
	 * 若该单据已生成过编号，在执行操作之前，判断对应的编码规则是否被禁用,若被禁用则提示并终止操作
	 *
	 * @return boolean true 校验通过,false 校验失败
	 */
	private boolean validateBillStateForCodeRule() {
		// With the parameter off the check always passes.
		Boolean mcParam = CodeRuleSystemParam.getMcParam(
				"abstract_coderule_plugin.validate_bill_state_for_coderule");
		if (!mcParam) {
			return true;
		}
		
		this.initData();
		// 当前交互是否使用了编码规则
		boolean useFlag = useCodeRuleCache.checkUseCodceRule(dynamicObject.getPkValue());
		// codeRuleId
		String usedCodeRuleId = useCodeRuleCache.getUsedCodeRuleId(dynamicObject.getPkValue());
		// Fails when this interaction used a rule and that rule's id is not among the rules the
		// service now returns for the entity.
		if (useFlag && null == getEnableCodeRule(usedCodeRuleId)) {
			if (null == getEnableCodeRule(usedCodeRuleId)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("编码规则已禁用，请先启用对应的编码规则再进行操作。", "AbstractCodeRulePlugin_2",BOS_CODERULE));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 根据标识获取编码规则
	 *
	 * @param codeRuleId
	 * @return 找不到时为null
	 */
	private CodeRuleInfo getEnableCodeRule(String codeRuleId) {
		// Queries the service on every call and returns the first rule whose id equals codeRuleId,
		// or null.
		String entityId = this.dynamicObject.getDataEntityType().getName();
		List<CodeRuleInfo> enableCodeRuleInfo = codeRuleService.getAllCodeRuleByEntity(entityId);
		CodeRuleInfo enableCodeRule = null;
		for (CodeRuleInfo codeRuleInfo : enableCodeRuleInfo) {
			if (StringUtils.equals(codeRuleId, codeRuleInfo.getId())) {
				enableCodeRule = codeRuleInfo;
				break;
			}
		}
		return enableCodeRule;
	}

	// 打标
	protected void tagForOperation(FormOperate operate) {
		operate.getOption().setVariableValue(this.getSkipbillnovalidatorValue(),
				(String) this.getModel().getValue(this.getBillNoField()));
		// 取消非空校验
		operate.getOption().setVariableValue(this.getSkipbillnovalidator(), String.valueOf(true));
		operate.getOption().setVariableValue(SKIPBILLNOVALIDATOR, String.valueOf(true));
		// 临时更改数据,不改变数据改变状态
		boolean dataChanged = this.getModel().getDataChanged();
		// 后台操作需要重新刷新单据编码
		this.getModel().setValue(this.getBillNoField(), "");
		this.getModel().setDataChanged(dataChanged);
	}

	/**
	 * 将待操作流水号回填至操作缓存中
	 * 
	 * @param operateOption
	 */
	private void putSerialNumToOperateOption(OperateOption operateOption) {
		// Records the refill parameter in the option and returns whether it is on; when it is off,
		// nothing more is done.
		boolean isOpenBillNoParam = serialNumberCache.saveOpenBillNoParam(dynamicObject.getDataEntityType().getName(), operateOption);
		// 未开启回补单号参数时不处理
		if (!isOpenBillNoParam) {
			return;
		}
		String sortItem = getSerialNumSortItem(false);
		if (null == sortItem) {
			return;
		}
		// 组装key并回填至操作参数
		String serialNumKey = useCodeRuleCache.getUsedCodeRuleId(dynamicObject.getPkValue()) + sortItem;
		serialNumberCache.convertPageCacheToOperate(operateOption, serialNumKey);
	}

	/**
	 * 单据操作之后,还原编码字段的值 1、如果打过标，且编号被置空，恢复打标前的编号 2、操作失败时处理编号及流水号
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Order matters: success cleanup, a view refresh, restoring a blanked number, then the
		// failure handling and the baseline update for save and submit.
		FormOperate formOperate = (FormOperate) args.getSource();
		// 清理改单据是否生成过编号的标签
		if (validateOperateKey(formOperate.getType())
				&& args.getOperationResult() != null 
				&& args.getOperationResult().isSuccess()) {
			logger.info("[AbstractCodeRulePlugin][afterDoOperation]移除需要回收编号的标记");
			Object pkValue = this.getModel().getDataEntity().getPkValue();
			// After a successful save or submit, the recycle slot and the push marks are cleared
			// so the next edit starts fresh.
			recycleCache.clear(pkValue);
			pushNumberCache.clearPushSign(pkValue);
		}

		// 刷新页面
		if (StringUtils.isNotBlank(this.getBillNoField())) {
			this.getView().updateView(this.getBillNoField());
		}

		// 更新改打过标的billNo
		FormOperate operate = (FormOperate) args.getSource();
		String skipBillnoValidator = this.getSkipbillnovalidator();
		// tryGetVariableValue reports whether the flag exists at all; operations that never passed
		// through beforeDoOperation have no flag.
		boolean haveSkipbillnoValidator = operate.getOption().tryGetVariableValue(skipBillnoValidator, new RefObject());
		if (haveSkipbillnoValidator
				&& operate.getOption().getVariableValue(skipBillnoValidator).equals(String.valueOf(true))
				&& this.getModel().getValue(this.getBillNoField()).toString().equals("")) {
			logger.info("[AbstractCodeRulePlugin][afterDoOperation]还原被设置为空的编号");
			DataEntityState dataEntityState = getModel().getDataEntity().getDataEntityState();
			// Saving and restoring the change flags keeps the restored number from marking the
			// bill as changed.
			long[] bizChangeFlags = dataEntityState.getBizChangeFlags();
			this.getModel().setValue(this.getBillNoField(),
					operate.getOption().getVariableValue(this.getSkipbillnovalidatorValue()));
			dataEntityState.setBizChangeFlags(bizChangeFlags);
		}

		// 过滤编码规则操作
		if (validateOperateKey(formOperate.getType())) {
			// 操作失败恢复回补操作
			clearBillNoIfOperateError(args);
			// 操作失败恢复流水号
			convertSerialNumIfOperationFailed(args);
			// 更新单据编号的缓存,为了后面比较.
			flushBillNoCahe(args.getOperationResult());
		}
	}

	/**
	 * 更新单据编号的页面缓存， 操作成功时更新缓存，否则仅在编号于操作中发生变化时更新。
	 */
	private void flushBillNoCahe(OperationResult opResult) {
		// After success the current number becomes the new baseline. After failure it does so only
		// when isChangedOnOp reports that the number changed during the operation.
		this.initData();
		if (StringUtils.isNotBlank(this.getBillNoField()) && opResult != null && opResult.isSuccess()) {
			String billNo = dynamicObject.getString(this.getBillNoField());
			billChangeCache.saveValue(billNo, dynamicObject.getPkValue());
		} else if (StringUtils.isNotBlank(this.getBillNoField())) {
			String billNo = dynamicObject.getString(this.getBillNoField());
			if (billChangeCache.isChangedOnOp(billNo, dynamicObject.getPkValue())) {
				billChangeCache.saveValue(billNo, dynamicObject.getPkValue());
			}
		}
	}

	/**
	 * 验证操作类型，提供子类扩展操作类型，增加需要过滤的操作
	 *
	 * @param operateKey
	 *            操作标识
	 * @return boolean true 通过;
	 */
	protected boolean validateOperateKey(String operateKey) {
		// Only "save" and "submit" match; subclasses override this to add operation keys, which
		// then take part in both the before and after handling.
		return StringUtils.equals("save", operateKey) || StringUtils.equals("submit", operateKey);
	}

	/**
	 * 操作失败恢复回补操作 1、操作保存失败，根据参数判断是否清空单号。
	 *
	 * @param args
	 *            操作执行后事件参数
	 */
	private void clearBillNoIfOperateError(AfterDoOperationEventArgs args) {
		Boolean mcParam = CodeRuleSystemParam.getMcParam(
				"abstract_coderule_plugin.clear_billno_if_operate_error");
		// With the parameter off, a failed operation leaves the number in place.
		if (!mcParam) {
			return;
		}
		this.initData();
		// 是否为已保存的单据
		boolean fromDatabase = dynamicObject.getDataEntityState().getFromDatabase();
		FormOperate formOperate = (FormOperate) args.getSource();
		// 保存/提交操作并且操作失败
		boolean operateStatusFlag = validateOperateKey(formOperate.getType()) && args.getOperationResult() != null
				&& !args.getOperationResult().isSuccess();
		// 是否使用了编码规则
		boolean useCodceRuleFlag = useCodeRuleCache.checkUseCodceRule(dynamicObject.getPkValue());
		// 满足全部条件，则按规则清空编号
		if (!fromDatabase && operateStatusFlag && useCodceRuleFlag) {
			CodeRuleInfo codeRuleInfo = this.getCodeRuleInfo();
			if (codeRuleInfo == null) {
				return;
			}

			Boolean isAddView = codeRuleInfo.getIsAddView();
			Boolean isModifiable = codeRuleInfo.getIsModifiable();
			// 此次操作是否被更改了billNo
			boolean billChangeFlag = billChangeCache.isChange(formOperate.getOption(), dynamicObject.getPkValue());
			// Add-view rules keep their number. Otherwise a non-modifiable rule always clears it,
			// and a modifiable rule clears it only when the user did not change it. Example:
			// isAddView false, isModifiable true, number unchanged leads to clearing.
			if (!isAddView && !isModifiable) {
				this.updateViewForBillNo("");
			}
			if (!isAddView && isModifiable && !billChangeFlag) {
				this.updateViewForBillNo("");
			}
		}
	}

	/**
	 * 操作失败恢复流水号 1、判断是否开启回补单号参数
	 *
	 * @param args
	 *            操作执行后事件参数
	 */
	private void convertSerialNumIfOperationFailed(AfterDoOperationEventArgs args) {
		// 判断是否开启回补单号参数
		if (!serialNumberCache.isOpenBillNoPageCache()) {
			return;
		}
		// 判断操作结果
		if (null != args.getOperationResult() && args.getOperationResult().isSuccess()) {
			return;
		}
		this.initData();
		// 获取单号及对应流水号维度
		String sortItemValue = getSerialNumSortItem(true);
		if (null == sortItemValue) {
			return;
		}
		// 组装编码维护，并恢复至页面缓存
		String codeRuleKey = useCodeRuleCache.getUsedCodeRuleId(dynamicObject.getPkValue()) + sortItemValue;
		FormOperate formOperate = (FormOperate) args.getSource();
		// Copies the serial number kept in the operation option back into the page cache under the
		// key built in putSerialNumToOperateOption.
		serialNumberCache.convertOperateToPageCache(formOperate.getOption(), codeRuleKey);
	}

	/**
	 * 根据当前单据获取编码与流水号的维度标识
	 * @param isJudgeBreak
	 * @return
	 */
	private String getSerialNumSortItem(boolean isJudgeBreak) {
		// Returns null when no rule was used, when the used rule is no longer returned, when the
		// bill number is blank or when the rule has no serial-number entry. With isJudgeBreak
		// true, a non-break rule also yields null; only the failure path passes true.
		this.initData();
		// 是否使用编码规则
		boolean checkUseCodceRule = useCodeRuleCache.checkUseCodceRule(dynamicObject.getPkValue());
		if (!checkUseCodceRule) {
			return null;
		}
		// 获取编码规则
		String codeRuleId = useCodeRuleCache.getUsedCodeRuleId(dynamicObject.getPkValue());
		CodeRuleInfo codeRuleInfo = this.getEnableCodeRule(codeRuleId);
		if (null == codeRuleInfo) {
			return null;
		}
		// 判断是否连续编号
		if (isJudgeBreak && codeRuleInfo.getIsNonBreak()) {
			return null;
		}
		// 获取当前的billno值,为空不处理
		String number = dynamicObject.getString(this.getBillNoField());
		if (StringUtils.isBlank(number)) {
			return null;
		}
		// 判断编码方案中是否包含流水号
		boolean contain = CodeRuleInfoUtil.validateCodeRuleContainSerialNum(codeRuleInfo);
		if (!contain) {
			return null;
		}
		return CodeRuleSerialNumUtil.getSortItemValue(codeRuleInfo, dynamicObject, number);
	}
}
