/*
 * Builds document numbers from coding rules and manages the serials behind them. A request
 * resolves the rule that applies to an entity and organization and walks its entries: fixed text,
 * dates, item fields, random code, serial and check digit. It draws the serial from a
 * CodeRuleSigner in its own transaction and joins the parts. Batch callers go through GroupHandler
 * and TraceHandler, so one signer call serves each rule-and-sort-item group. Returned numbers can
 * be recycled into the bos_coderule_intermitno break table under a lock, then consumed or deleted;
 * stored maximum serials can be raised, and rules exported as DELETE/INSERT script files.
 */
package kd.bos.coderule.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.business.plugin.CodeRuleGroup;
import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.coderule.constant.CodeRuleConstant;
import kd.bos.coderule.domain.CodeRuleSqlExportDTO;
import kd.bos.coderule.domain.GroupHandlerDataEntity;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.handler.GroupHandler;
import kd.bos.coderule.handler.SyncHandler;
import kd.bos.coderule.handler.TraceHandler;
import kd.bos.coderule.handler.TransactionHandler;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.AppLogUtil;
import kd.bos.coderule.util.CodeRuleInfoBuilder;
import kd.bos.coderule.util.CodeRuleInfoUtil;
import kd.bos.coderule.util.CodeRuleNumberDTO;
import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.coderule.util.CodeRuleSystemParam;
import kd.bos.coderule.util.CodeRuleUtils;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.coderule.util.GroupHandlerUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.generator.common.GeneratorException;
import kd.bos.generator.common.GeneratorWithNumException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections4.CollectionUtils;

@SdkPublic
public class CodeRuleServiceImp implements ICodeRuleService, CodeRuleConstant
{
    /**
     * Rule conversion function supplied through the constructor or singCodeRuleInfoFun. The code
     * here only stores and returns it and never applies it, so it stays null after the no-argument
     * constructor.
     */
    private Function<DynamicObject, CodeRuleInfo> codeRuleInfoFun;

    private static final Log logger = LogFactory.getLog(CodeRuleServiceImp.class);

    /**
     * Wraps an SQLException message as the single argument of the KDException thrown by the export
     * result-set handlers.
     */
    @SdkInternal
    public static final String EXCEPTION_MESSAGE_FORMAT = "Error:%s";

    /**
     * Entity holding one persisted maximum serial per rule and sort item. checkAndUpdateMaxserial
     * and updateMaxserialOnFast load it through a caller-built QFilter and then raise or create
     * its row.
     */
    @SdkInternal
    public static final String ENTITYID_CODERULE_MAXSERIAL = "bos_coderule_maxserial";

    /**
     * Leaves codeRuleInfoFun null; every other piece of state used by the methods is static or
     * passed per call.
     */
    public CodeRuleServiceImp()
    {
    }

    /**
     * Keeps the given function; nothing else needs initialising.
     */
    public CodeRuleServiceImp(final Function<DynamicObject, CodeRuleInfo> codeRuleInfoFun)
    {
        this.codeRuleInfoFun = codeRuleInfoFun;
    }

    @SdkInternal
    public Function<DynamicObject, CodeRuleInfo> getCodeRuleInfoFun()
    {
        return this.codeRuleInfoFun;
    }

    /**
     * Replaces the held function and returns the same instance, so the call can be chained right
     * after construction.
     */
    @SdkInternal
    public CodeRuleServiceImp singCodeRuleInfoFun(final Function<DynamicObject, CodeRuleInfo> codeRuleInfoFun)
    {
        this.codeRuleInfoFun = codeRuleInfoFun;
        return this;
    }

    /**
     * Message raised when a rule with a check-code entry yields text that cannot carry a check
     * digit. The batch path uses it when validateNumLen fails, and getCheckNumber uses it when
     * parsing fails.
     */
    private static String getCODELENGTHERROR()
    {
        return ResManager.loadKDString("“EAN13校验码”前面12位必须为数字，请重新设置编码规则。",
                "CodeRuleServiceImp_0", "bos-coderule", new Object[0]);
    }

    /**
     * Error text handed to the TransactionHandler instances that raise or create a maximum serial,
     * so a failed update reports this message.
     */
    private static String getMessageUpdateMaxserialAtImport()
    {
        return ResManager.loadKDString("导入时修改最大号错误",
                "CodeRuleServiceImp_12", "bos-coderule", new Object[0]);
    }

    /**
     * 
     * @see kd.bos.coderule.api.ICodeRuleService#getCodeRuleByEntityID(java.lang.String)
     */
    @Override
    public CodeRuleInfo getCodeRuleByEntityID(String entityId)
    {
        // Resolves with no data package and no organization, leaving the organization choice
        // entirely to CodeRuleInfoUtil.getUserOrgId.
        return getCodeRuleByEntityID(entityId, null, null);
    }

    /**
     * Resolves the single rule to use. The organization comes from the data package or the given
     * id, candidates come from CodeRuleCache for the entity, and CodeRuleInfoUtil picks the
     * applicable one. The entity id and organization are written onto the chosen object itself
     * before it is returned, so later steps such as logging and recycling can read them from the
     * rule. Returns null when the entity has no rules or none applies.
     */
    @Override
    public CodeRuleInfo getCodeRuleByEntityID(String entityId, DynamicObject dataInfo, String orgID)
    {
        // 获取当前组织
        Long userOrgId = getUserOrgId(dataInfo, orgID);
        // 获取该业务对象所有的编码规则
        List<CodeRuleInfo> codeRuleList = CodeRuleCache.getAllCodeRuleByEntity(entityId);
        // 获取适用的编码规则
        if (codeRuleList != null && !codeRuleList.isEmpty())
        {
            CodeRuleInfo codeRuleInfo =
                    getUsableCodeRuleId(codeRuleList, entityId, userOrgId, dataInfo);
            if (codeRuleInfo != null)
            {
                codeRuleInfo.setEntityId(entityId);
                codeRuleInfo.setOrgId(userOrgId);
            }

            return codeRuleInfo;
        }

        return null;
    }

    /**
     * 
     * @see kd.bos.coderule.api.ICodeRuleService#getNumber(java.lang.String
     *      , kd.bos.dataentity.entity.DynamicObject, java.lang.String)
     */
    @Override
    public String getNumber(String entityId, DynamicObject dataInfo, String orgId)
    {

        // Resolves the rule and then draws a real serial. Every path that obtains a number by
        // entity id ends in the private four-argument getNumber.
        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityId, dataInfo, orgId);
        return getNumber(codeRuleInfo, dataInfo);
    }

    /**
     * 
     * @see kd.bos.coderule.api.ICodeRuleService#readNumber(java.lang.String,
     *      kd.bos.dataentity.entity.DynamicObject, java.lang.String)
     */
    @Override
    public String readNumber(String entityId, DynamicObject dataInfo, String orgId)
    {
        // Same resolution as getNumber, but isReadNumber is passed as true. The signer is
        // therefore asked in read mode, and random entries yield a localized placeholder instead
        // of drawn characters.
        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityId, dataInfo, orgId);
        return readNumber(codeRuleInfo, dataInfo);
    }

    /**
     * 
     * @see kd.bos.coderule.api.ICodeRuleService#getNumber(kd.bos.coderule.api.CodeRuleInfo,
     *      kd.bos.dataentity.entity.DynamicObject)
     */
    @Override
    public String getNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo)
    {
        // Real request: neither read mode nor example mode.
        return getNumber(codeRuleInfo, dataInfo, false);
    }

    /**
     * 
     * @see kd.bos.coderule.api.ICodeRuleService#readNumber(kd.bos.coderule.api.CodeRuleInfo,
     *      kd.bos.dataentity.entity.DynamicObject)
     */
    @Override
    public String readNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo)
    {
        // Read mode with example mode off.
        return getNumber(codeRuleInfo, dataInfo, true);
    }

    /**
     * 
     * @see kd.bos.coderule.api.ICodeRuleService#getNumber(kd.bos.coderule.api.CodeRuleInfo,
     *      kd.bos.dataentity.entity.DynamicObject)
     */
    @Override
    public String getNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo,
            boolean isReadNumber)
    {
        // Public form of the generator with example mode off; isReadNumber alone decides how the
        // signer is asked.
        return getNumber(codeRuleInfo, dataInfo, isReadNumber, false);
    }

    /**
     * 生成编码规则示例, 流水号使用示例值
     */
    public String generateExampleSerialNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo)
    {
        // Example mode: random entries become the fixed text ABCDEFG8, and the serial comes from
        // CodeRuleSerialNumUtil.generateExampleSerialNumber with the value 1. The signer is
        // therefore never called.
        return getNumber(codeRuleInfo, dataInfo, true, true);
    }

    /**
     * Builds one number in two phases. First, each entry is rendered and appended to the part
     * before or after the serial, while sort-item values are collected. Then the serial is
     * obtained in a new transaction, the parts are joined, and a check digit is appended when the
     * rule has one. A null rule or null data returns null before any tracing starts. isReadNumber
     * keeps random entries as a placeholder and asks the signer in read mode; isGenerateExample
     * replaces random and serial values with fixed sample text.
     */
    private String getNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo,
            boolean isReadNumber, boolean isGenerateExample)
    {
        if (codeRuleInfo == null || dataInfo == null)
        {
            return null;
        }
        // Every call is traced; the span is closed in the outer finally even when serial retrieval
        // throws.
        TraceSpan span = Tracer.create("CodeRuleServiceImp", "getNumber");
        try
        {
            if (codeRuleInfo != null && dataInfo != null)
            {
                span.addTag("codeRuleInfo.id", codeRuleInfo.getId());
                span.addTag("codeRuleInfo.getEntityId", codeRuleInfo.getEntityId());
                span.addTag("dataInfo",
                        dataInfo.getPkValue() == null ? "" : dataInfo.getPkValue().toString());
                span.addTag("isReadNumber", String.valueOf(isReadNumber));
                logger.info(String.format(
                        "CodeRuleServiceImp.getNumber(): " + "codeRuleInfo(%s , %s) , "
                                + "codeRuleInfo.getEntityId: %s , dataInfo: %s , isReadNumber: %s",
                        codeRuleInfo.getId(), codeRuleInfo.getName(), codeRuleInfo.getEntityId(),
                        dataInfo.getPkValue() == null ? "" : dataInfo.getPkValue().toString(),
                        String.valueOf(isReadNumber)));
            }

            // 编码规则.流水号前部分
            StringBuilder beforeSeqNumber = new StringBuilder();
            // 编码规则.流水号后部分
            StringBuilder afterSeqNumber = new StringBuilder();

            // Entries are appended to number. It starts as beforeSeqNumber and is switched to
            // afterSeqNumber by the serial entry, so later entries land behind the serial.
            // Example: entries AB, serial with split -, then X with split -, and serial 0001. The
            // before part becomes AB- because the serial's own split sign is appended before the
            // switch, the after part becomes -X, and the result is AB-0001-X.
            StringBuilder number = beforeSeqNumber;
            // Concatenation of the sort-item entry values, each followed by _split_. It selects
            // which counter the signer issues from.
            StringBuilder sortItem = new StringBuilder();
            // The first entry never gets a leading split sign, whatever its settings.
            boolean isFirst = true;
            String entryValue = "";
            // Holds the last serial entry seen. Its value is fetched after the loop, because the
            // signer call is the costly step and needs the complete sort item.
            CodeRuleEntryInfo seqInfo = null;
            // The check digit can only be computed once every other part is known, so this loop
            // only records that a CHECK_CODE entry exists. seqVisableFlag records whether the
            // drawn serial is shown; a hidden serial is still drawn below.
            boolean hasCheckCode = false;
            // 流水号是否可见
            boolean seqVisableFlag = true;

            for (CodeRuleEntryInfo codeRuleEntry : codeRuleInfo.getRuleEntry())
            {
                entryValue = "";
                boolean isVisable = codeRuleEntry.getVisable();

                // 处理编码规则条目间的分隔符
                if (isFirst)
                {
                    isFirst = false;
                }
                else if (StringUtils.isNotBlank(codeRuleEntry.getSplitSign()) && isVisable)
                {
                    // A split sign belongs to the entry after it and is written only when that
                    // entry is visible and the sign is not blank.
                    number.append(codeRuleEntry.getSplitSign());
                }

                // 处理编码规则条目
                CodeRuleEntryTypeEnum enums =
                        CodeRuleEntryTypeEnum.getEnums(codeRuleEntry.getAttributeType());
                // Entry types without a case here, such as TYPE_LIST_FIELD, contribute only what
                // formatString makes of an empty value.
                switch (enums)
                {
                    case TYPE_FIX_TEXT:
                        // 固定字符
                        entryValue = codeRuleEntry.getFormat();
                        break;
                    case TYPE_SEQ:
                        // 流水号
                        seqVisableFlag = isVisable;
                        // From here on, visible values go after the serial.
                        number = afterSeqNumber;
                        // 单独保存流水号配置，后续获取流水号的值时需要耗时
                        seqInfo = codeRuleEntry;
                        break;
                    case TYPE_RANDOM_NUMBER:
                        // 随机数
                        entryValue =
                                ResManager.loadKDString("随机码", "CodeRuleServiceImp_1",
                                        "bos-coderule", new Object[0]);
                        // Three outcomes: example mode gives fixed text, read mode keeps the
                        // localized placeholder, and only a real request draws eight random
                        // characters.
                        if (isGenerateExample)
                        {
                            // 示例中使用固定的随机值
                            entryValue = "ABCDEFG8";
                        }
                        else if (!isReadNumber)
                        {
                            entryValue = CodeRuleSerialNumUtil.getRandomNumber(8);
                        }
                        break;
                    // System time uses only the entry settings. Business dates and item fields are
                    // read from the data package, so those values differ per document.
                    case TYPE_SYSTEM_TIME_FIELD:
                        // 系统时间字段
                        entryValue = CodeRuleSerialNumUtil.getSystemDateEntry(codeRuleEntry);
                        break;
                    case TYPE_DATE_FIELD:
                        // 业务日期字段
                        entryValue = CodeRuleSerialNumUtil.getDateEntry(codeRuleEntry, dataInfo);
                        break;
                    case TYPE_ITEM_FIELD:
                        // 基础资料字段
                        entryValue = CodeRuleSerialNumUtil.getItemEntry(codeRuleEntry, dataInfo);
                        break;
                    case CHECK_CODE:
                        // 校验码
                        hasCheckCode = true;
                        break;
                    default:
                        break;
                }

                // Every entry passes through formatString before being appended, including the
                // serial and check-code entries, whose value is still empty at this point.
                entryValue = CodeRuleSerialNumUtil.formatString(codeRuleEntry, entryValue);
                // A hidden entry is not appended to the number, but its value still counts toward
                // the sort item below.
                if (StringUtils.isNotBlank(entryValue) && isVisable)
                {
                    number.append(entryValue);
                }

                // 排序字段
                if (codeRuleEntry.getIsSortItem())
                {
                    // Sort values are separated by _split_. For example, values A and B give
                    // A_split_B_split_, which is trimmed later to A_split_B.
                    sortItem.append(entryValue);
                    sortItem.append("_split_");
                }
            }

            String seqValue = "";
            if (seqInfo != null)
            {
                // The serial is drawn in a new transaction, so it commits or rolls back separately
                // from the caller's transaction. The handle is closed in finally.
                TXHandle txHandle = TX.requiresNew();
                try
                {
                    // Removes the trailing separator. lastIndexOf strips only the final _split_,
                    // because the string is known to end with it.
                    String sortValueItem = sortItem.toString();
                    if (sortValueItem.endsWith("_split_"))
                    {
                        sortValueItem =
                                sortValueItem.substring(0, sortValueItem.lastIndexOf("_split_"));
                    }
                    if (isGenerateExample)
                    {
                        seqValue = CodeRuleSerialNumUtil.generateExampleSerialNumber(codeRuleInfo,
                                "1");
                    }
                    else
                    {
                        // The signer chosen for this rule issues the serial for this sort item,
                        // and isReadNumber is passed through unchanged.
                        seqValue = getCodeRuleSigner(codeRuleInfo).getSerialNumber(codeRuleInfo,
                                seqInfo, sortValueItem, isReadNumber);
                    }
                    logger.info(String.format(
                            "CodeRuleServiceImp.getSerialNumber:serialNum=(%s), "
                                    + "coderuleInfo=(%s,%s), sortItem = %s, isReadNumber = %s，isGenerateExample=%s",
                            seqValue, codeRuleInfo.getId(), codeRuleInfo.getName(),
                            sortItem.toString(), isReadNumber, isGenerateExample));
                }
                catch (Exception ex)
                {
                    // 回滚上面新开事务中的操作
                    txHandle.markRollback();
                    // The new transaction is marked for rollback first. A
                    // GeneratorWithNumException carrying the validate-number code is not logged;
                    // every other failure is logged together with the entity id.
                    String message = ex.getMessage();
                    if (!(ex instanceof GeneratorWithNumException) || !StringUtils.equals(
                            GeneratorException.ErrorCode.ERRCODE_CODERULE_VALIDATE_NUMBER.getCode(),
                            ((GeneratorWithNumException)ex).getCode()))
                    {
                        String errorInfo = String.format(
                                ResManager.loadKDString(
                                        "业务对象：%1$s， 获取流水号时出现异常:%2$s",
                                        "CodeRuleServiceImp_2", "bos-coderule", new Object[0]),
                                codeRuleInfo.getEntityId(), message);
                        logger.error(errorInfo, ex);
                    }

                    // Both branches rethrow as KDBizException with the validate-number code and
                    // the original message. Only for a GeneratorWithNumException in a real request
                    // on a rule that disallows breaks are the numbers carried by the exception
                    // first recycled into the break table, in a transaction of their own.
                    if (ex instanceof GeneratorWithNumException)
                    {
                        if (!isReadNumber && codeRuleInfo.getIsNonBreak())
                        {
                            new TransactionHandler(
                                    ResManager.loadKDString("发号器异常回收编号失败",
                                            "CodeRuleServiceImp_23", "bos-coderule", new Object[0]))
                            {
                                @Override
                                protected void transactionProcess()
                                {
                                    // Recomputes the trimmed sort item, because the copy built
                                    // inside the try block is out of scope here. It must equal the
                                    // key the serial was drawn under.
                                    String sortValueItem = sortItem.toString();
                                    if (sortValueItem.endsWith("_split_"))
                                    {
                                        sortValueItem = sortValueItem.substring(0,
                                                sortValueItem.lastIndexOf("_split_"));
                                    }
                                    // Uses the int[] overload of recycleNumber, which rejects the
                                    // whole set if any of these serials is already in the break
                                    // table.
                                    recycleNumber(codeRuleInfo, sortValueItem,
                                            ((GeneratorWithNumException)ex).getNums());
                                }
                            }.process();
                        }

                        throw new KDBizException(ex,
                                new ErrorCode("ERRCODE_CODERULE_VALIDATE_NUMBER", message));
                    }
                    else
                    {
                        throw new KDBizException(ex,
                                new ErrorCode("ERRCODE_CODERULE_VALIDATE_NUMBER", message));
                    }
                }
                finally
                {
                    if (txHandle != null)
                    {
                        txHandle.close();
                    }
                }
            }

            // The final order is the before part, the serial if visible, then the after part. A
            // rule without a serial entry leaves seqValue empty.
            StringBuilder finalNumber = new StringBuilder();
            finalNumber = finalNumber.append(beforeSeqNumber);
            if (seqVisableFlag)
            {
                finalNumber = finalNumber.append(seqValue);
            }
            finalNumber = finalNumber.append(afterSeqNumber);

            if (hasCheckCode)
            {
                // The assembled text must pass CommonUtil.validateNumLen before the check digit is
                // appended; otherwise a KDBizException with the validate-number code is thrown.
                if (!CommonUtil.validateNumLen(finalNumber.toString()))
                {
                    throw new KDBizException(new ErrorCode("ERRCODE_CODERULE_VALIDATE_NUMBER",
                            CodeRuleConstant.getCODELENGTHERROR()));
                }
                finalNumber.append(String.valueOf(CommonUtil.getCheckNumber(finalNumber.toString())));
            }

            String billNumber = finalNumber.toString();
            // The result is also written onto the passed rule object, so that object carries the
            // last number generated with it.
            codeRuleInfo.setNumber(billNumber);

            logger.info(String.format(
                    "CodeRuleServiceImp: 业务对象：%s , 生成最终编码: %s , isReadNumber = %s ",
                    codeRuleInfo.getEntityId(), billNumber, String.valueOf(isReadNumber)));

            return billNumber;
        }
        finally
        {
            if (span != null)
            {
                span.close();
            }
        }
    }

    /**
     * 获取流水号签发适配器
     * 
     * @param codeRuleInfo 编码规则信息
     * @return CodeRuleSigner
     */
    @SdkInternal
    protected CodeRuleSigner getCodeRuleSigner(CodeRuleInfo codeRuleInfo)
    {
        // Every signer lookup in this class goes through this method, so a subclass can change the
        // issuing strategy per rule.
        return CodeRuleSignerFactory.newInstance(codeRuleInfo);
    }

    /**
     * True only for exactly twelve characters 0 to 9. For example, 123456789012 passes, while
     * 12345678901 and 12345678901A fail. The pattern is compiled on every call. The batch path
     * applies this check before getCheckNumber.
     */
    public static boolean validateNumLen(String text)
    {
        String regex = "^\\d{12}$"; // 正则表达式判断字符串是否是12位的数字的表达式
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        return matcher.matches();
    }

    /**
     * 计算EAN13校验码
     * 
     * @return 校验码
     */
    public static int getCheckNumber(String num)
    {
        // Computes an EAN-13 check digit for twelve digits. The appended 0 shifts every real digit
        // by one place, so both loops count positions from the right the same way; the 0 itself
        // adds nothing. Real digits at odd positions counted from the left go to sum1 and those at
        // even positions go to sum2, and the digit is (10 - (sum1 + 3*sum2) % 10) % 10. Example
        // 123456789012: sum1 = 1+3+5+7+9+1 = 26, sum2 = 2+4+6+8+0+2 = 22, total 92, digit 8.
        num = num + "0"; // 拼一个0占位，主要是因为两部分都要循环,方便代码编写
        int numSect1 = 1;
        int numSect2 = 2;
        int length = num.length();
        // 除了最后一位是检验码。其他12位都用来计算
        // 其中从最右侧第7位到第12位为一部分，第1位到第6位为一部分。
        int len = 6;
        int sum1;
        int sum2;
        int dec;
        int i;
        try
        {
            // 分别获取两部分编码的数字。
            numSect1 = Integer.parseInt(num.substring(length - len, length));
            numSect2 = Integer.parseInt(num.substring(0, length - len));
            sum1 = 0;
            sum2 = 0;
            dec = 10;
            i = 1;
        }
        catch (Exception e)
        {
            throw new KDBizException(new ErrorCode("ErrCode_CodeRule", getCODELENGTHERROR()));
        }

        // 从最右侧数第1位到第6位，偶数位之和为S2，奇数位之和为S1；
        for (; i <= len; i++)
        {
            // Positions 1 to 6 from the right of the padded string: the placeholder 0 and the last
            // five real digits. Each pass takes the lowest digit and divides it away.
            if (i % 2 == 0)
            {
                sum2 += numSect1 % dec;
            }
            else
            {
                sum1 += numSect1 % dec;
            }
            numSect1 = numSect1 / dec;
        }
        // Positions 7 to the end: the first seven real digits. j continues the position count, so
        // parity stays correct. Even positions carry weight three, and the final modulo turns a
        // remainder of 0 into digit 0 rather than 10.
        for (int j = 7; j <= length; j++)
        {
            if (j % 2 == 0)
            {
                sum2 += numSect2 % dec;
            }
            else
            {
                sum1 += numSect2 % dec;
            }
            numSect2 = numSect2 / dec;
        }
        // 求 S= S1 + 3*S2;
        int sum = sum2 * 3 + sum1;
        // 取其个位数x，(10 - x) % 10 即为校验码C。
        return (dec - (sum % dec)) % dec;
    }

    /**
     * 获取最终使用的编码规则ID
     * 
     * @param codeRuleList 该业务对象所有的编码规则
     * @param entityId 业务对象
     * @param orgID 组织
     * @param dataInfo 数据包
     * @return 最终使用的编码规则ID
     */
    @Override
    public CodeRuleInfo getUsableCodeRuleId(List<CodeRuleInfo> codeRuleList, String entityId,
            Long orgID, DynamicObject dataInfo)
    {
        // Delegates to CodeRuleInfoUtil, which picks the rule by entity, organization and data
        // package.
        return CodeRuleInfoUtil.getUsableCodeRuleId(codeRuleList, entityId, orgID, dataInfo);
    }

    /**
     * 获取当前使用者使用的组织
     * 
     * @param dataInfo 数据
     * @param orgID 要指定的组织ID
     * @return Long
     */
    @SdkInternal
    public Long getUserOrgId(DynamicObject dataInfo, String orgID)
    {
        // Delegates to CodeRuleInfoUtil. getCodeRuleByEntityID stores the returned id on the
        // chosen rule.
        return CodeRuleInfoUtil.getUserOrgId(dataInfo, orgID);
    }

    /**
     * 批量获取编码
     * 
     * @param entityId 业务对象
     * @param dataInfo 数据包
     * @param orgID 组织
     * @param count 批量获取的个数
     * @return 编码 集合
     */
    @SdkInternal
    public String[] getBatchNumber(String entityId, DynamicObject dataInfo, String orgID, int count)
    {
        // Draws count numbers for one data package in a single batch. The same object is repeated
        // count times and the resolved rule is passed in, so GroupHandler sees one rule and the
        // signer can serve the group in one call. A count below 1, no rule, or null data gives an
        // empty array.
        if (count < 1)
        {
            return new String[] {};
        }

        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityId, dataInfo, orgID);
        if (codeRuleInfo == null || dataInfo == null)
        {
            return new String[] {};
        }

        List<DynamicObject> dynamicObjects = new ArrayList<>(count);
        // 填充count个dataInfo，用同一数据包批量生成编码
        for (int i = 0; i < count; i++)
        {
            // The list holds the same reference count times, so every data-driven part is read
            // from one object.
            dynamicObjects.add(dataInfo);
        }

        List<String> numbers = getNumbers(entityId, dynamicObjects, codeRuleInfo);
        if (CollectionUtils.isEmpty(numbers))
        {
            return new String[] {};
        }
        return numbers.toArray(new String[numbers.size()]);
    }

    /**
     * Writes generated numbers straight into each object's bill-number field. Objects are grouped
     * by rule and sort item, and each group gets one batch from buildBatchNumber. The i-th
     * generated number goes to the i-th entity of the group, so the two lists are paired by
     * position. Each object must have a BillEntityType, since the field name comes from its
     * getBillNo.
     */
    public void injectNumbers(String entityId, List<DynamicObject> dynamicObjects)
    {

        // 按编码规则和依据分组处理
        List<GroupHandlerDataEntity> dataEntities =
                GroupHandlerUtil.convertToGroupHandlerDataEntitys(dynamicObjects);
        if (CollectionUtils.isNotEmpty(dataEntities))
        {
            new GroupHandler(this, entityId, dataEntities)
            {
                @Override
                protected void groupProcess(CodeRuleInfo codeRuleInfo, String sortItem,
                        List<GroupHandlerDataEntity> dataEntities)
                {
                    List<DynamicObject> dynamicObjects =
                            GroupHandlerUtil.convertToDynamicObjects(dataEntities);
                    new TraceHandler(codeRuleInfo, dynamicObjects)
                    {
                        @Override
                        public void traceProcess()
                        {
                            String[] numbers =
                                    buildBatchNumber(codeRuleInfo, sortItem, dynamicObjects);
                            for (int i = 0; i < dataEntities.size(); i++)
                            {
                                DynamicObject dynamicObject = dataEntities.get(i).getDynamicObject();
                                String billNo =
                                        ((BillEntityType)dynamicObject.getDataEntityType())
                                                .getBillNo();
                                dynamicObject.set(billNo, numbers[i]);
                            }
                        }

                    }.process();
                }
            }.process();
        }
    }

    /**
     * Passes no rule, so GroupHandler resolves a rule per object.
     */
    public List<String> getNumbers(String entityId, List<DynamicObject> dynamicObjects)
    {
        return getNumbers(entityId, dynamicObjects, null);
    }

    /**
     * Uses the same grouping as injectNumbers, but stores the numbers on the wrapper entities and
     * returns them instead of writing them to the objects. Afterwards the wrappers are ordered by
     * rowIndex, so the result follows input order even though groups are processed separately. A
     * given rule is handed to GroupHandler instead of being resolved per object.
     */
    public List<String> getNumbers(String entityId, List<DynamicObject> dynamicObjects,
            CodeRuleInfo codeRuleInfo)
    {
        // 按编码规则和依据分组处理
        List<GroupHandlerDataEntity> dataEntitys =
                GroupHandlerUtil.convertToGroupHandlerDataEntitys(dynamicObjects);
        if (CollectionUtils.isNotEmpty(dataEntitys))
        {
            new GroupHandler(this, entityId, dataEntitys, codeRuleInfo)
            {
                @Override
                protected void groupProcess(CodeRuleInfo codeRuleInfo, String sortItem,
                        List<GroupHandlerDataEntity> dataEntities)
                {
                    List<DynamicObject> dynamicObjects =
                            GroupHandlerUtil.convertToDynamicObjects(dataEntities);
                    new TraceHandler(codeRuleInfo, dynamicObjects)
                    {
                        @Override
                        public void traceProcess()
                        {
                            String[] numbers =
                                    buildBatchNumber(codeRuleInfo, sortItem, dynamicObjects);
                            for (int i = 0; i < dataEntities.size(); i++)
                            {
                                dataEntities.get(i).setBillNo(numbers[i]);
                            }
                        }
                    }.process();
                }
            }.process();
        }

        // ofNullable covers a null list from the converter, giving an empty result.
        return Optional.ofNullable(dataEntitys).map(Collection::stream).orElseGet(Stream::empty)
                .sorted((o1, o2) -> {
                    if (o1.getRowIndex() > o2.getRowIndex())
                    {
                        return 1;
                    }
                    return -1;
                }).map(GroupHandlerDataEntity::getBillNo).collect(Collectors.toList());
    }

    /**
     * Batch assembly in four steps. It renders every non-serial part per object with a placeholder
     * where the serial goes, draws the group's serials in one signer call, substitutes them, and
     * appends check digits. Element i of each array belongs to dynamicObjects.get(i).
     */
    private String[] buildBatchNumber(CodeRuleInfo codeRuleInfo, String sortItem,
            List<DynamicObject> dynamicObjects)
    {
        // 1. 先构建所有除流水号之外的其他部分和对应的分割符号
        StringBuilder[] completeNumbers = new StringBuilder[dynamicObjects.size()];
        String[] serailNumbers = buildBatchNumberForSerialNumber(codeRuleInfo, dynamicObjects);
        // 2. 先批量获取同一个sortItem对应的所有流水号
        String[] seqNumbers =
                buildBatchNumberForSeqNumber(codeRuleInfo, sortItem, dynamicObjects.size());
        // 3. 把流水号填充到completeNumbers的对应的位置上去
        buildCompeteFromSeqNumAndSerialNum(codeRuleInfo, dynamicObjects, completeNumbers,
                serailNumbers, seqNumbers);
        // 4. 把完整的编码转换成字符串
        String[] completeNumberStrs = new String[completeNumbers.length];
        for (int i = 0; i < completeNumbers.length; i++)
        {
            completeNumberStrs[i] = completeNumbers[i].toString();
        }
        return completeNumberStrs;
    }

    /**
     * 构建批量的流水号部分之外的构成部分和对应的分割符号
     * 
     * @param codeRuleInfo
     * @param dynamicObjects
     * @return 注意:流水号那一部分返回特殊值: CODERULE_SPECIAL_SPLIT_FOR_SERIAL_NUMBER
     */
    private String[] buildBatchNumberForSerialNumber(CodeRuleInfo codeRuleInfo,
            List<DynamicObject> dynamicObjects)
    {
        // Renders each object's number with the text CODERULE_SPECIAL_SPLIT_FOR_SERIAL_NUMBER
        // where the serial belongs. Unlike the single path, there is no read or example mode, so
        // random entries are always drawn. A check-code entry leaves the loop iteration early: its
        // split sign is written, but no value is. A hidden serial leaves no placeholder, so its
        // drawn value never appears.
        StringBuilder[] serialNumbers = new StringBuilder[dynamicObjects.size()];
        for (int i = 0; i < dynamicObjects.size(); i++)
        {
            DynamicObject dataInfo = dynamicObjects.get(i);
            StringBuilder serialNumber = new StringBuilder();
            for (int j = 0; j < codeRuleInfo.getRuleEntry().size(); j++)
            {
                CodeRuleEntryInfo codeRuleEntry = codeRuleInfo.getRuleEntry().get(j);

                // j != 0 plays the role of isFirst in the single path: the first entry never gets
                // a split sign.
                if (j != 0 && StringUtils.isNotBlank(codeRuleEntry.getSplitSign())
                        && codeRuleEntry.getVisable())
                {
                    serialNumber.append(codeRuleEntry.getSplitSign());
                }

                String entryValue = "";
                // 处理编码规则条目
                CodeRuleEntryTypeEnum enums =
                        CodeRuleEntryTypeEnum.getEnums(codeRuleEntry.getAttributeType());
                switch (enums)
                {
                    case TYPE_FIX_TEXT:
                        // 固定字符
                        entryValue = codeRuleEntry.getFormat();
                        break;
                    case TYPE_SEQ:
                        // 流水号
                        entryValue = "CODERULE_SPECIAL_SPLIT_FOR_SERIAL_NUMBER";
                        break;
                    case TYPE_RANDOM_NUMBER:
                        // 随机数
                        entryValue = CodeRuleSerialNumUtil.getRandomNumber(8);
                        break;
                    case TYPE_SYSTEM_TIME_FIELD:
                        // 系统时间字段
                        entryValue = CodeRuleSerialNumUtil.getSystemDateEntry(codeRuleEntry);
                        break;
                    case TYPE_DATE_FIELD:
                        // 业务日期字段
                        entryValue = CodeRuleSerialNumUtil.getDateEntry(codeRuleEntry, dataInfo);
                        break;
                    case TYPE_ITEM_FIELD:
                        // 基础资料字段
                        entryValue = CodeRuleSerialNumUtil.getItemEntry(codeRuleEntry, dataInfo);
                        break;
                    // List-field entries also get the placeholder. String.replace later
                    // substitutes every occurrence, so a visible list entry shows the same serial
                    // value as the serial entry.
                    case TYPE_LIST_FIELD:
                        // 下拉模式编码规则
                        entryValue = "CODERULE_SPECIAL_SPLIT_FOR_SERIAL_NUMBER";
                        break;
                    case CHECK_CODE:
                        // 校验码， 校验码得到所有的构成部分之后再填充
                        continue;
                    default:
                        break;
                }
                entryValue = CodeRuleSerialNumUtil.formatString(codeRuleEntry, entryValue);
                if (StringUtils.isNotBlank(entryValue) && codeRuleEntry.getVisable())
                {
                    serialNumber.append(entryValue);
                }
                serialNumbers[i] = serialNumber;
            }
        }
        String[] result = new String[serialNumbers.length];
        for (int i = 0; i < serialNumbers.length; i++)
        {
            result[i] = serialNumbers[i].toString();
        }

        return result;
    }

    /**
     * Draws count serials for one rule and sort item with a single getBatchSerialNumber call
     * inside a TransactionHandler, then formats each with the serial entry's settings. Only the
     * first serial entry is used. The signer receives the sort item after
     * CodeRuleSerialNumUtil.fillSortItem, while recycling in doError uses the raw value. Returns
     * null when the rule has no serial entry, which the substitution step treats as nothing to
     * replace.
     */
    private String[] buildBatchNumberForSeqNumber(CodeRuleInfo codeRuleInfo, String sortItem,
            int count)
    {
        Optional<CodeRuleEntryInfo> seqInfo = codeRuleInfo.getRuleEntry().stream().filter(
                x -> x.getAttributeType().equals(CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr()))
                .findFirst();
        if (!seqInfo.isPresent())
        {
            return null;
        }

        String[] seqNumbers = new String[count];
        new TransactionHandler(ResManager.loadKDString("批量获取流水号异常。",
                "CodeRuleServiceImp_3", "bos-coderule", new Object[0]))
        {
            @Override
            protected void transactionProcess()
            {
                // 流水号
                String[] serialNumbers = getCodeRuleSigner(codeRuleInfo).getBatchSerialNumber(
                        codeRuleInfo, seqInfo.get(), CodeRuleSerialNumUtil.fillSortItem(sortItem),
                        count);
                for (int i = 0; i < count; i++)
                {
                    seqNumbers[i] = "";
                    String seqNumber =
                            CodeRuleSerialNumUtil.formatString(seqInfo.get(), serialNumbers[i]);
                    seqNumbers[i] = new StringBuilder().append(seqNumbers[i]).append(seqNumber)
                            .toString();
                }
            }

            // A GeneratorWithNumException on a rule that disallows breaks first recycles the
            // numbers it carries in a separate transaction, then becomes KDBizException. Any other
            // failure is logged with the entity id and becomes KDException. Both use the
            // validate-number code.
            @Override
            protected void doError(Exception e)
            {
                if (e instanceof GeneratorWithNumException)
                {
                    if (codeRuleInfo.getIsNonBreak())
                    {
                        new TransactionHandler(
                                ResManager.loadKDString("发号器异常回收编号失败", "CodeRuleServiceImp_23",
                                        "bos-coderule", new Object[0]))
                        {
                            @Override
                            protected void transactionProcess()
                            {
                                recycleNumber(codeRuleInfo, sortItem,
                                        ((GeneratorWithNumException)e).getNums());
                            }
                        }.process();
                    }
                    throw new KDBizException(e,
                            new ErrorCode("ERRCODE_CODERULE_VALIDATE_NUMBER", e.getMessage()));
                }

                String errorInfo = String.format(
                        ResManager.loadKDString("业务对象：%1$s， 获取流水号时出现异常:%2$s",
                                "CodeRuleServiceImp_2", "bos-coderule", new Object[0]),
                        codeRuleInfo.getEntityId(), e.getMessage());
                logger.error(errorInfo, e);
                throw new KDException(e,
                        new ErrorCode("ERRCODE_CODERULE_VALIDATE_NUMBER", e.getMessage()));
            }
        }.process();

        return seqNumbers;
    }

    /**
     * Fills completeNumbers from the rendered templates. When serials exist, every placeholder in
     * element i is replaced with seqNumbers[i]. If the rule has a CHECK_CODE entry, each result
     * must be exactly twelve digits per validateNumLen, or the whole batch fails with
     * KDBizException; otherwise its check digit is appended, so 123456789012 becomes
     * 1234567890128.
     */
    private void buildCompeteFromSeqNumAndSerialNum(CodeRuleInfo codeRuleInfo,
            List<DynamicObject> dynamicObjects, StringBuilder[] completeNumbers,
            String[] serailNumbers, String[] seqNumbers)
    {
        for (int i = 0; i < dynamicObjects.size(); i++)
        {
            completeNumbers[i] = new StringBuilder();
            String completeNumber = serailNumbers[i];
            // The length check keeps a short serial array from being overrun; rows past its end
            // keep their template text.
            if (seqNumbers != null && seqNumbers.length > i)
            {
                completeNumber = completeNumber.replace("CODERULE_SPECIAL_SPLIT_FOR_SERIAL_NUMBER",
                        seqNumbers[i]);
            }
            completeNumbers[i].append(completeNumber);
        }

        Optional<CodeRuleEntryInfo> validateType = codeRuleInfo.getRuleEntry().stream().filter(
                x -> x.getAttributeType().equals(CodeRuleEntryTypeEnum.CHECK_CODE.getTypeStr()))
                .findFirst();
        if (validateType.isPresent())
        {
            for (StringBuilder completeNumber : completeNumbers)
            {
                if (!validateNumLen(completeNumber.toString()))
                {
                    throw new KDBizException(new ErrorCode("ERRCODE_CODERULE_VALIDATE_NUMBER",
                            getCODELENGTHERROR()));
                }
                completeNumber.append(getCheckNumber(completeNumber.toString()));
            }
        }
    }

    /**
     * 批量回收编号
     * 
     * @param entityId 业务实体
     * @param dataInfo 单据对象
     * @param orgID 需要的组织ID
     * @param numbers 要回收的编号
     * @return true: 回收编号成功，或者不需要回收 false: 回收编号失败，或者原因不明
     */
    public boolean[] recycleBatchNumber(String entityId, DynamicObject[] dataInfo, String orgID,
            String[] numbers)
    {
        // When the system parameter coderuleservice.recyclebatchnumber is on, the work goes to
        // BatchRecycleServiceImpl. Otherwise numbers are recycled one by one, pairing numbers[i]
        // with dataInfo[i], so dataInfo must be at least as long as numbers. A null or empty
        // dataInfo array gives an empty result even if numbers were passed.
        if (CodeRuleSystemParam.getMcParam("coderuleservice.recyclebatchnumber"))
        {
            return new BatchRecycleServiceImpl(this).recycleBatchNumber(entityId, dataInfo, orgID,
                    numbers);
        }
        if (dataInfo == null || dataInfo.length == 0)
        {
            return new boolean[0];
        }
        // Primary keys are collected only for the log line; null entries are skipped there.
        StringBuilder sbDataInfoIds = new StringBuilder();
        for (int i = 0; i < dataInfo.length; i++)
        {
            if (dataInfo[i] == null)
            {
                continue;
            }
            sbDataInfoIds.append(dataInfo[i].getPkValue());
            if (i != dataInfo.length - 1)
            {
                sbDataInfoIds.append(',');
            }
        }
        logger.info(String.format(
                "CodeRuleServiceImp.recycleBatchNumber(): entityId: %s, dataInfo: [%s], orgID: %s, number: %s ",
                entityId, sbDataInfoIds, orgID, Arrays.toString(numbers)));

        // 批量请求总数
        int count = numbers.length;
        boolean[] results = new boolean[count];
        for (int i = 0; i < count; i++)
        {
            results[i] = recycleNumber(entityId, dataInfo[i], orgID, numbers[i]);
        }
        return results;
    }

    /**
     * Always reports that nothing was recycled automatically.
     */
    @Override
    public boolean autoRecycleNumber(String ruleID)
    {
        return false;
    }

    /**
     * 回收编号
     * 
     * @param entityId 业务实体
     * @param dataInfo 单据对象
     * @param orgID 需要的组织ID
     * @param number 要回收的编号
     * @return true: 回收编号成功，或者不需要回收 false: 回收编号失败，或者原因不明
     */
    public boolean recycleNumber(String entityId, DynamicObject dataInfo, String orgID,
            String number)
    {
        // Resolves the rule for the entity and organization, then recycles against it. When no
        // rule applies, the overload returns true.
        logger.info(String.format(
                "CodeRuleServiceImp.recycleNumber(): entityId: %s , dataInfo: %s ,  orgID: %s , number: %s ",
                entityId, dataInfo != null ? dataInfo.getPkValue() : null, orgID, number));
        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityId, dataInfo, orgID);
        return recycleNumber(codeRuleInfo, dataInfo, number);
    }

    /**
     * 回收编号
     * 
     * @param codeRuleInfo 已经存在的编码规则
     * @param dataInfo 单据对象
     * @param number 要回收的编号
     * @return true: 回收编号成功，或者不需要回收 false: 回收编号失败，或者原因不明
     */
    public boolean recycleNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo, String number)
    {
        // Returns true whenever recycling is not needed: no rule, a blank number, a rule that
        // allows breaks, a number that does not decode to a serial, or a rule without a serial
        // entry. Otherwise the serial is saved as a break number inside a transaction, under a
        // distributed lock keyed by rule and decoded sort item, so concurrent recycles cannot
        // insert the same row twice. The application log entry is written after the transaction.
        // The result is false when the break number already existed.
        if (codeRuleInfo == null)
        {
            logger.info("CodeRuleServiceImp.recycleNumber(): 无合适编码规则，不回收编码");
            return true;
        }
        if (StringUtils.isBlank(number))
        {
            logger.info("CodeRuleServiceImp.recycleNumber(): 传入的编号为空, 不做回收处理");
            return true;
        }
        // dataInfo is dereferenced from here on, so callers that get this far must pass an object.
        logger.info(String.format(
                "CodeRuleServiceImp.recycleNumber():" + " codeRuleInfo(%s , %s) , "
                        + "codeRuleInfo.getEntityId: %s , dataInfo: %s",
                codeRuleInfo.getId(), codeRuleInfo.getName(), codeRuleInfo.getEntityId(),
                dataInfo.getPkValue() == null ? "" : dataInfo.getPkValue().toString()));

        if (!codeRuleInfo.getIsNonBreak())
        {
            logger.info("CodeRuleServiceImp.recycleNumber(): 当前规则不是“不允许断号”"
                    + "的情况，不回收编码");
            // 编码规则中流水号未启用断号时
            return true;
        }

        CodeRuleNumberDTO codeRuleNumberDTO = getSerialNumber(codeRuleInfo, dataInfo, number);
        // -1 is the decoder's marker for a number that does not fit the rule.
        if ("-1".equals(codeRuleNumberDTO.getSerialNumber()))
        {
            logger.info("CodeRuleServiceImp.recycleNumber(): 未能找到流水号，不回收编码");
            return true;
        }
        CodeRuleEntryInfo codeRuleEntryInfo = getCodeRuleEntityWithSerialNum(codeRuleInfo);
        if (codeRuleEntryInfo == null)
        {
            logger.info("CodeRuleServiceImp.recycleNumber():规则缺少流水号段,不继续回收");
            return true;
        }
        // A single-element array, because the anonymous handlers cannot assign a local variable of
        // this method.
        final boolean[] resultArr = new boolean[1];
        // 加锁保存断号，不允许并发插入断号数据
        new TransactionHandler(ResManager.loadKDString("回收编码发生异常", "CodeRuleServiceImp_4",
                "bos-coderule", new Object[0]))
        {
            @Override
            protected void transactionProcess()
            {
                // The lock key comes from CodeRuleSerialNumUtil.getDLockKey for this rule and the
                // sort item decoded from the number.
                new SyncHandler(CodeRuleSerialNumUtil
                        .getDLockKey(codeRuleInfo, codeRuleNumberDTO.getSortItemValue()),
                        codeRuleInfo.getName(), codeRuleInfo.getId())
                {
                    @Override
                    protected void syncProcess()
                    {
                        resultArr[0] = recycleNumber(codeRuleInfo, codeRuleNumberDTO, dataInfo);
                    }
                }.process();
            }
        }.process();

        // The log message parses the serial with Long.valueOf. It shows the sort item only when
        // that is neither empty nor the bare separator.
        AppLogUtil.insertAppLog(dataInfo, codeRuleInfo.getId(), codeRuleInfo.getName(),
                new MultiLangEnumBridge("回收单据", "CodeRuleServiceImp_5", "bos-coderule"),
                splicingNotEmptySortItem(
                        CommonUtil.convertSortItem(codeRuleNumberDTO.getSortItemValue()),
                        String.format(ResManager.loadKDString("回收号:%1$s, 单据编号:%2$s, 状态:%3$s",
                                "CodeRuleServiceImp_6", "bos-coderule", new Object[0]),
                                Long.valueOf(codeRuleNumberDTO.getSerialNumber()), number,
                                resultArr[0])));
        return resultArr[0];
    }

    /**
     * Appends a localized sort-item clause unless the value is empty or just _split_, the forms
     * stored for a rule without sort entries.
     */
    private String splicingNotEmptySortItem(String sortItemValue, String logInfo)
    {
        if (!("".equals(sortItemValue) || "_split_".equals(sortItemValue)))
        {
            return logInfo + ","
                    + String.format(ResManager.loadKDString("依据:%s", "CodeRuleServiceImp_19",
                            "bos-coderule", new Object[0]), sortItemValue);
        }
        else
        {
            return logInfo;
        }
    }

    /**
     * @param coderuleInfo 已经存在的编码规则
     * @return 流水号段实体，如果没有则返回为NULL
     */
    private CodeRuleEntryInfo getCodeRuleEntityWithSerialNum(CodeRuleInfo coderuleInfo)
    {
        // Returns the first TYPE_SEQ entry of the rule, or null for a null rule or one without a
        // serial. Callers treat null as a reason to skip recycling and maximum updates.
        if (coderuleInfo != null)
        {
            for (CodeRuleEntryInfo codeRuleEntryInfo : coderuleInfo.getRuleEntry())
            {
                if (CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr()
                        .equals(codeRuleEntryInfo.getAttributeType()))
                {
                    return codeRuleEntryInfo;
                }
            }
        }
        return null;
    }

    /**
     * 回收编号，将流水号保存为断号
     */
    private boolean recycleNumber(CodeRuleInfo codeRuleInfo, CodeRuleNumberDTO codeRuleNumberDTO,
            DynamicObject dynamicObject)
    {
        // 没有流水号段 所以 seqSegmentEntryID 是空的
        String seqSegmentEntryID = "";
        // Passes an empty segment id, the same value that recycleNumber(CodeRuleInfo, String,
        // int[]) inserts, so duplicate checks on these rows compare equal ids.
        boolean result = saveIntermitNumber(codeRuleInfo, seqSegmentEntryID,
                codeRuleNumberDTO.getSortItemValue(), codeRuleNumberDTO.getSerialNumber(),
                dynamicObject);
        logger.info(new StringBuilder().append("CodeRuleServiceImp: 回收编码最终结果：")
                .append(result).toString());
        return result;
    }

    /**
     * 保存断号信息
     * 
     * <p>
     * 如果已经有相同的断号，则不做处理
     * </p>
     * 
     * @param codeRuleInfo 实体编码规则
     * @param seqSegmentEntryID 流水号段ID
     * @param sortItemValue 依据
     * @param serialNumber 流水号
     * @param dynamicObject 单据对象
     * @return 保存结果 true: 保存成功 false: 保存失败
     */
    protected Boolean saveIntermitNumber(CodeRuleInfo codeRuleInfo, String seqSegmentEntryID,
            String sortItemValue, String serialNumber, DynamicObject dynamicObject)
    {
        // Inserts a break number unless an identical one exists. A blank sort item is stored as
        // _split_, the same normalization used by queryIntermitNumber, getIntermitnos and the
        // int[] recycle overload, so lookups for a blank sort item find these rows. Both outcomes
        // write an application log entry. A duplicate returns FALSE and an insert returns TRUE; a
        // null rule returns FALSE without logging.
        if (codeRuleInfo == null)
        {
            return Boolean.FALSE;
        }

        Boolean result = Boolean.FALSE;
        if (StringUtils.isBlank(sortItemValue))
        {
            sortItemValue = "_split_";
        }
        Boolean checkResult =
                checkIntermitNumber(codeRuleInfo, seqSegmentEntryID, sortItemValue, serialNumber);
        logger.info(String.format("CodeRuleServiceImp.checkIntermitNumber(): "
                + "codeRuleInfo.Id: %s , codeRuleInfo.name: %s , codeRuleInfo.getEntityId: %s , "
                        + "seqSegmentEntryID: %s , sortItemValue: %s, serialNumber:%s, checkResult: %s",
                codeRuleInfo.getId(), codeRuleInfo.getName(), codeRuleInfo.getEntityId(),
                seqSegmentEntryID, sortItemValue, serialNumber, checkResult));
        if (checkResult)
        {
            // 此序列号之前已保存到断号表，不用再保存一遍
            AppLogUtil.insertAppLog(dynamicObject,
                    new MultiLangEnumBridge("保存断号", "CodeRuleServiceImp_7", "bos-coderule"),
                    splicingNotEmptySortItem(CommonUtil.convertSortItem(sortItemValue),
                            String.format(ResManager.loadKDString(
                                    "保存失败，编码规则ID:%1$s，编码规则名称:%2$s，回收号:%3$s，回收判定:数据库中已存在相同断号无需插入",
                                    "CodeRuleServiceImp_24", "bos-coderule", new Object[0]),
                                    codeRuleInfo.getId(), codeRuleInfo.getName(),
                                    Long.valueOf(serialNumber))));
            logger.info("CodeRuleServiceImp.checkIntermitNumber():断号已存在！");
            return result;
        }
        result = insertIntermitNumber(codeRuleInfo, seqSegmentEntryID, sortItemValue, serialNumber);
        AppLogUtil.insertAppLog(dynamicObject,
                new MultiLangEnumBridge("保存断号", "CodeRuleServiceImp_7", "bos-coderule"),
                splicingNotEmptySortItem(CommonUtil.convertSortItem(sortItemValue),
                        String.format(ResManager.loadKDString(
                                "保存成功，编码规则ID:%1$s，编码规则名称:%2$s，回收号:%3$s，回收判定:需要保存此断号",
                                "CodeRuleServiceImp_25", "bos-coderule", new Object[0]),
                                codeRuleInfo.getId(), codeRuleInfo.getName(),
                                Long.valueOf(serialNumber))));
        logger.info(String.format("CodeRuleServiceImp.insertIntermitNumber(): "
                + "codeRuleInfo.Id: %s , codeRuleInfo.name: %s , codeRuleInfo.getEntityId: %s , "
                        + "seqSegmentEntryID: %s , sortItemValue: %s, serialNumber:%s, result: %s",
                codeRuleInfo.getId(), codeRuleInfo.getName(), codeRuleInfo.getEntityId(),
                seqSegmentEntryID, sortItemValue, serialNumber, result));
        return result;
    }

    /**
     * Builds and saves one bos_coderule_intermitno row with rule id, segment id, sort item,
     * numeric serial, creation time and current user. A non-numeric serial makes Long.valueOf
     * throw before anything is saved. A completed save always returns TRUE.
     */
    private Boolean insertIntermitNumber(CodeRuleInfo codeRuleInfo, String seqSegmentEntryID,
            String sortItemValue, String serialNumber)
    {
        Long intermitNumber = Long.valueOf(serialNumber);
        // 插入 保存编码规则码值断号信息表 数据
        DynamicObject intermitObj =
                BusinessDataServiceHelper.newDynamicObject("bos_coderule_intermitno");
        intermitObj.set("codeRuleID", codeRuleInfo.getId());
        intermitObj.set("seqSegmentEntryID", seqSegmentEntryID);
        intermitObj.set("sortitemvalue", sortItemValue);
        intermitObj.set("serial", intermitNumber);
        intermitObj.set("createdate", new Date());
        // 创建人
        intermitObj.set("creater", RequestContext.get().getUserId());

        // Saved through SaveServiceHelper, so it joins whatever transaction the caller has open,
        // such as the one opened by the TransactionHandler in recycleNumber.
        SaveServiceHelper.save(new DynamicObject[] {intermitObj});
        return Boolean.TRUE;
    }

    /**
     * 检查断号是否存在
     * 
     * @param codeRuleInfo
     * @param seqSegmentEntryID
     * @param sortItemValue
     * @param serialNumber
     * @return true:存在, false:不存在
     */
    protected Boolean checkIntermitNumber(CodeRuleInfo codeRuleInfo, String seqSegmentEntryID,
            String sortItemValue, String serialNumber)
    {

        // 判断 保存编码规则码值断号信息表 中是否已存在相同的序列号（相同规则 相同流水号段 相同依据 相同序列号）,
        // 如果存在，则不需要保存。

        QFilter[] filters = new QFilter[4];
        // Existence test on all four keys: rule, segment id, sort item and serial. The caller must
        // already have turned a blank sort item into _split_.
        filters[0] = new QFilter("codeRuleID", "=", codeRuleInfo.getId());
        filters[1] = new QFilter("seqSegmentEntryID", "=", seqSegmentEntryID);
        filters[2] = new QFilter("sortitemvalue", "=", sortItemValue);
        filters[3] = new QFilter("serial", "=", Long.valueOf(serialNumber));

        return QueryServiceHelper.exists("bos_coderule_intermitno", filters);
    }

    /**
     * 得到流水号
     * 
     * @param codeRuleInfo 编码规则
     * @param dataInfo 数据包
     * @param number 编码
     * @return 流水号
     */
    protected CodeRuleNumberDTO getSerialNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo,
            String number)
    {
        // Decodes a full number into sort item and serial for this rule and data. A serial of -1
        // means the number does not match, and every caller in this class checks for it. The
        // method is protected so the decoding can be replaced.
        return CodeRuleSerialNumUtil.getSerialNumberWithoutSplitSign(codeRuleInfo, dataInfo, number);
    }

    /**
     * 编码规则是否存在
     * 
     * @param entityId 业务对象
     * @param dataInfo 数据包
     * @param orgID 组织
     * @return true 存在 false 不存在
     */
    @Override
    public boolean isExist(String entityId, DynamicObject dataInfo, String orgID)
    {
        // True when some rule applies to this entity, data and organization.
        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityId, dataInfo, orgID);
        if (codeRuleInfo == null)
        {
            return false;
        }
        return true;
    }

    /**
     * 编码规则是否支持显示流水号，true表示不支持,false表示支持
     * 
     * @param entityId 业务对象
     * @param dataInfo 数据包
     * @param orgID 组织
     * @return true 不支持 false 支持
     */
    @Override
    public boolean isAddView(String entityId, DynamicObject dataInfo, String orgID)
    {
        // Reports the rule's add-view flag; with no rule the answer is false.
        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityId, dataInfo, orgID);
        if (codeRuleInfo == null)
        {
            return false;
        }
        return codeRuleInfo.getIsAddView();
    }

    /**
     * 获取该编码规则是否可以修改 true 可以修改 false 不能修改
     * 
     * @param entityId 业务对象
     * @param dataInfo 数据包
     * @param orgID 组织
     * @return true 可以修改 false 不能修改
     */
    @Override
    public boolean isModifiable(String entityId, DynamicObject dataInfo, String orgID)
    {
        // With no rule, the number is treated as editable and true is returned.
        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityId, dataInfo, orgID);
        if (codeRuleInfo == null)
        {
            return true;
        }
        return codeRuleInfo.getIsModifiable();
    }

    /**
     * 是否使用断号 true 使用 false 不使用
     * 
     * @param entityId 业务对象
     * @param dataInfo 数据包
     * @param orgID 组织
     * @return true 使用 false 不使用
     */
    @Override
    public boolean isUseIntermitNumber(String entityId, DynamicObject dataInfo, String orgID)
    {
        // Reports the rule's no-break flag; false when no rule applies.
        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityId, dataInfo, orgID);
        if (codeRuleInfo == null)
        {
            return false;
        }
        return codeRuleInfo.getIsNonBreak();
    }

    /**
     * 获取当前状态的编码规则
     * 
     * @param entityId 实体Id
     * @param dataInfo 数据包
     * @param orgID 组织Id
     */
    @Override
    public CodeRuleInfo getCodeRule(String entityId, DynamicObject dataInfo, String orgID)
    {
        // Same resolution as getCodeRuleByEntityID.
        return getCodeRuleByEntityID(entityId, dataInfo, orgID);
    }

    /**
     * 获取该业务对象所有的编码规则 仅取出来。不做是否适用的判断
     * 
     * @param entityID 业务实体
     * @return 编码信息集合
     */
    @Override
    public List<CodeRuleInfo> getAllCodeRuleByEntity(String entityID)
    {
        return CodeRuleCache.getAllCodeRuleByEntity(entityID);
    }

    /**
     * Computes the sort item a number would be counted under by walking the entries the same way
     * getNumber does. The serial is rendered from 0 through addChar, random entries are drawn, and
     * a check digit is computed from the visible text so far. The number buffer only feeds that
     * check digit; the method returns the joined sort values. If the text before a check-code
     * entry fails validateNumLen, the localized error message itself is returned in place of a
     * sort item.
     */
    @Override
    public String getSortItem(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo)
    {
        StringBuilder number = new StringBuilder();
        StringBuilder sortItem = new StringBuilder();
        boolean isFirst = true;
        String entryValue = "";
        for (CodeRuleEntryInfo codeRuleEntry : codeRuleInfo.getRuleEntry())
        {
            entryValue = "";

            boolean isVisable = codeRuleEntry.getVisable();
            // 处理编码规则条目间的分隔符
            if (isFirst)
            {
                isFirst = false;
            }
            else if (StringUtils.isNotBlank(codeRuleEntry.getSplitSign()) && isVisable)
            {
                number.append(codeRuleEntry.getSplitSign());
            }

            CodeRuleEntryTypeEnum enums =
                    CodeRuleEntryTypeEnum.getEnums(codeRuleEntry.getAttributeType());
            // 处理编码规则条目
            switch (enums)
            {
                case TYPE_FIX_TEXT:// 固定字符
                    entryValue = codeRuleEntry.getFormat();
                    break;
                case TYPE_SEQ: // 流水号
                    String serialNumber = "0";
                    entryValue = CodeRuleSerialNumUtil.addChar(codeRuleEntry, serialNumber,
                            codeRuleInfo.getName(), codeRuleInfo.isFillWithZero(),
                            codeRuleInfo.isAutoIncrLength());
                    break;
                case TYPE_RANDOM_NUMBER:// 随机数
                    entryValue = CodeRuleSerialNumUtil.getRandomNumber(8);
                    break;
                case TYPE_SYSTEM_TIME_FIELD:// 系统时间
                    entryValue = CodeRuleSerialNumUtil.getSystemDateEntry(codeRuleEntry);
                    break;
                case TYPE_DATE_FIELD:// 业务日期
                    entryValue = CodeRuleSerialNumUtil.getDateEntry(codeRuleEntry, dataInfo);
                    break;
                case TYPE_ITEM_FIELD:// 基础资料字段
                    entryValue = CodeRuleSerialNumUtil.getItemEntry(codeRuleEntry, dataInfo);
                    break;
                case CHECK_CODE:// 校验码
                    // The check digit is taken from the visible text built up to this entry, so
                    // entries after the check code do not affect it.
                    if (CommonUtil.validateNumLen(number.toString()))
                    {
                        entryValue =
                                String.valueOf(CommonUtil.getCheckNumber(number.toString()));
                    }
                    else
                    {
                        return ResManager.loadKDString("编码长度不对，不能生成校验码",
                                "CodeRuleServiceImp_11", "bos-coderule", new Object[0]);
                    }
                    break;
                default:
                    break;
            }

            entryValue = CodeRuleSerialNumUtil.formatString(codeRuleEntry, entryValue);
            if (StringUtils.isNotBlank(entryValue) && isVisable)
            {
                number.append(entryValue);
            }

            // 排序字段
            if (codeRuleEntry.getIsSortItem())
            {
                sortItem.append(entryValue);
                sortItem.append("_split_");
            }
        }

        // Trims one trailing separator; A_split_B_split_ becomes A_split_B.
        String sortValueItem = sortItem.toString();
        if (sortValueItem.endsWith("_split_"))
        {
            sortValueItem = sortValueItem.substring(0, sortValueItem.lastIndexOf("_split_"));
        }

        return sortValueItem;
    }

    /**
     * 根据业务对象集合导出对应的编码规则
     * 
     * @param entityIDList 业务实体
     * @return 文件列表
     */
    public List<CoderuleFile> exportCodeRuleByEntityID(final List<String> entityIDList)
    {
        // Exports the enabled rules of the given entities. One query reads the rule header rows,
        // and each row becomes a DELETE plus INSERT pair kept under its rule id.
        // buildCoderuleFiles then adds the child tables and wraps each rule in its own file. An
        // empty list returns an empty result without touching the database.
        if (CollectionUtils.isEmpty(entityIDList))
        {
            return new ArrayList<CoderuleFile>(1);
        }

        // SQL语句
        StringBuilder codeRuleSqlBuild = new StringBuilder();
        /*
         * 查询编码规则基表
         */
        codeRuleSqlBuild
                .append("select ").append("FID, FNUMBER, FBIZOBJECTID, FSPLITSIGN, FCTRLMODE, "
                        + "FAPPMODE, FEXAMPLE, FEXAMPLELENGTH, FENABLE, FSTATUS, FCREATORID, FCREATETIME, "
                        + "FMODIFIERID, FMODIFYTIME, FMASTERID, FISUPDATERECOVER, FISNONBREAK, "
                        + "FISCHECKCODE, FISAPPCONDITION, FISAPPORG, FISLOG, FISSERIALNUMBER, "
                        + "FISUNIQUE, FISMODIFIABLE, FISADDVIEW, FFILTERCONDITION, FCONDITIONDESC, "
                        + "FISFAST, FISCHECKNUMBER ,FISFILLWITHZERO, FISAUTOINCRLENGTH ")
                .append("from t_cr_coderule ").append("where fenable = '1' ")
                .append("and fbizobjectid in(");
        // One placeholder and one VARCHAR parameter per entity id, so the ids are bound rather
        // than concatenated into the SQL.
        List<SqlParameter> entityParams = new ArrayList<SqlParameter>(entityIDList.size());
        for (String entityId : entityIDList)
        {
            codeRuleSqlBuild.append('?').append(',');
            entityParams.add(new SqlParameter(":fbizobjectid", Types.VARCHAR, entityId));
        }
        // Drops the last comma, so two ids give in(?,?). This relies on the earlier return for an
        // empty list; otherwise the opening parenthesis would be removed.
        codeRuleSqlBuild.deleteCharAt(codeRuleSqlBuild.length() - 1);
        codeRuleSqlBuild.append(')');

        // 存储每个编码规则的查询SQL,key为编码规则ID
        final Map<String, CodeRuleSqlExportDTO> codeRuleSqlsMap =
                new HashMap<String, CodeRuleSqlExportDTO>(entityIDList.size());

        // Runs on the basedata route. SQL errors inside the handler become KDException with the
        // sQL code and EXCEPTION_MESSAGE_FORMAT text. The handler returns null, because its
        // results go into codeRuleSqlsMap.
        DB.query(DBRoute.basedata, codeRuleSqlBuild.toString(),
                entityParams.toArray(new SqlParameter[0]), rs -> {
            String codeRuleId;
            String entityId;
            try
            {
                while (rs.next())
                {
                    List<String> codeRuleSqls = new ArrayList<String>();

                    codeRuleId = rs.getString("fid");
                    entityId = rs.getString("fbizobjectid");
                    // 将编码规则基表SQL记录于集合中
                    appendSqlByEntity(codeRuleSqls, rs, "t_cr_coderule");

                    // 将编码规则、业务对象ID、编码规则SQL列表存储至map
                    codeRuleSqlsMap.put(codeRuleId,
                            new CodeRuleSqlExportDTO(codeRuleSqls, codeRuleId, entityId));
                }
                return null;
            }
            catch (Exception e)
            {
                throw new KDException(e, BosErrorCode.sQL,
                        new Object[] {String.format(EXCEPTION_MESSAGE_FORMAT, e.getMessage())});
            }
        });
        return buildCoderuleFiles(codeRuleSqlsMap);
    }

    /**
     * 查询单个编码规则信息并导出为文件
     * 
     * @param entityId
     * @param codeRuleId 编码规则ID
     * @param codeRuleList 编码规则SQL语句集合
     * @return 文件对象
     */
    @SdkInternal
    protected CoderuleFile exportCodeRuleSql(final String entityId, final String codeRuleId,
            final List<String> codeRuleList)
    {
        // Completes one rule's script and wraps it in a file. Seven child tables are queried in a
        // fixed order: names, entries, application conditions, condition properties and their
        // names, condition values and their names. For each table, the first row with a non-blank
        // FID adds a DELETE before its INSERTs. codeRuleList is the list from the header query; it
        // is extended in place and then set as the file content.
        CoderuleFile coderuleFile = new CoderuleFile();
        // The file name is the entity id, four random characters, and a timestamp whose pattern
        // yields seventeen digits down to milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String curDateFormat = sdf.format(new Date());
        String randomWord = kd.bos.util.StringUtils.randomWord(4);
        coderuleFile.setFileName(entityId + "_" + randomWord + "_" + curDateFormat);
        String codeRuleLSql;
        String codeRuleEntrySql;

        String appConditionSql;
        String appCondProSql;

        String appCondProValueSql;
        String appCondProValueLSql;
        String appCondproLSql;

        SqlParameter[] params;

        // 编码规则多语言表
        codeRuleLSql =
                "select FPKID, FID, FLOCALEID, FNAME from t_cr_coderule_l " + "where fid = ?";
        params = new SqlParameter[1];
        params[0] = new SqlParameter(":fbizobjectid", Types.VARCHAR, codeRuleId);

        DB.query(DBRoute.basedata, codeRuleLSql, params, new ResultSetHandler<List<String>>()
        {

            @Override
            public List<String> handle(ResultSet rs)
            {
                try
                {
                    // num makes the DELETE appear once, before the first INSERT for this table.
                    int num = 0;
                    while (rs.next())
                    {
                        if (num == 0 && StringUtils.isNotBlank(rs.getString("FID")))
                        {
                            String codeRuleLDelStr =
                                    "DELETE from t_cr_coderule_l where fid = '" + escapeSqlValue(codeRuleId) + "';";
                            codeRuleList.add(codeRuleLDelStr);
                            num++;
                        }
                        appendSqlByEntity(codeRuleList, rs, "t_cr_coderule_l");
                    }
                    return null;
                }
                catch (SQLException e)
                {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] {
                            String.format(EXCEPTION_MESSAGE_FORMAT, e.getMessage())});
                }
            }
        });

        // 编码规则条目表
        codeRuleEntrySql =
                "select FENTRYID, FID, FSEQ, FATTRIBUTETYPE, "
                        + "FATTUSINGMODE, FVALUEATRIBUTE, FFORMAT, FSETTINGVALUE, FLENGTH, FINITIAL, "
                        + "FSTEP, FADDCHAR, FISSPLITSIGN, FADDSTYLE, FCUTSTYLE, FISSORTITEM, FSPLITSIGN, "
                        + "FISVISABLE from t_cr_coderuleentry where fid = ? ";
        params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", Types.VARCHAR, codeRuleId);
        DB.query(DBRoute.basedata, codeRuleEntrySql, params, new ResultSetHandler<List<String>>()
        {
            @Override
            public List<String> handle(ResultSet rs)
            {
                try
                {
                    int num = 0;
                    while (rs.next())
                    {
                        if (num == 0 && StringUtils.isNotBlank(rs.getString("FID")))
                        {
                            String codeRuleLDelStr = "DELETE from t_cr_coderuleentry where fid = '"
                                    + escapeSqlValue(codeRuleId) + "';";
                            codeRuleList.add(codeRuleLDelStr);
                            num++;
                        }
                        appendSqlByEntity(codeRuleList, rs, "t_cr_coderuleentry");
                    }
                    return null;
                }
                catch (SQLException e)
                {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] {
                            String.format(EXCEPTION_MESSAGE_FORMAT, e.getMessage())});
                }
            }
        });

        appConditionSql =
                "select FENTRYID, FID, FSEQ, FPROPERTY, FPROPERTYVALUE from t_cr_appcondition where fid = ?";
        params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", Types.VARCHAR, codeRuleId);
        DB.query(DBRoute.basedata, appConditionSql, params, new ResultSetHandler<List<String>>()
        {
            @Override
            public List<String> handle(ResultSet rs)
            {
                try
                {
                    int num = 0;
                    while (rs.next())
                    {
                        if (num == 0 && StringUtils.isNotBlank(rs.getString("FID")))
                        {
                            String codeRuleLDelStr = "DELETE from t_cr_appcondition where fid = '"
                                    + escapeSqlValue(codeRuleId) + "';";
                            codeRuleList.add(codeRuleLDelStr);
                            num++;
                        }
                        appendSqlByEntity(codeRuleList, rs, "t_cr_appcondition");
                    }
                    return null;
                }
                catch (SQLException e)
                {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] {
                            String.format(EXCEPTION_MESSAGE_FORMAT, e.getMessage())});
                }
            }
        });

        // Condition property rows are reached through the FPROPERTY column of the rule's
        // conditions, so their DELETE is keyed by the first row's own FID rather than by the rule
        // id.
        appCondProSql =
                "select FID,FBIZOBJECTID,FNUMBER from t_cr_appcondpro WHERE fid in(select FPROPERTY from t_cr_appcondition where fid = ?)";
        params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", Types.VARCHAR, codeRuleId);

        DB.query(DBRoute.basedata, appCondProSql, params, new ResultSetHandler<List<String>>()
        {

            @Override
            public List<String> handle(ResultSet rs)
            {
                try
                {
                    int num = 0;
                    while (rs.next())
                    {
                        if (num == 0 && StringUtils.isNotBlank(rs.getString("FID")))
                        {
                            String codeRuleLDelStr =
                                    "DELETE from t_cr_appcondpro WHERE fid ='" + escapeSqlValue(rs.getString("FID"))
                                            + "';";
                            codeRuleList.add(codeRuleLDelStr);
                            num++;
                        }
                        appendSqlByEntity(codeRuleList, rs, "t_cr_appcondpro");
                    }
                    return null;
                }
                catch (SQLException e)
                {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] {
                            String.format(EXCEPTION_MESSAGE_FORMAT, e.getMessage())});
                }
            }
        });

        appCondproLSql =
                "select FPKID, FID, FLOCALEID, FNAME, FDESCRIPTION from t_cr_appcondpro_l WHERE fid in(select FPROPERTY from t_cr_appcondition where fid = ?)";
        params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", Types.VARCHAR, codeRuleId);
        DB.query(DBRoute.basedata, appCondproLSql, params, new ResultSetHandler<List<String>>()
        {

            @Override
            public List<String> handle(ResultSet rs)
            {
                try
                {
                    int num = 0;
                    while (rs.next())
                    {
                        if (num == 0 && StringUtils.isNotBlank(rs.getString("FID")))
                        {
                            String codeRuleLDelStr =
                                    "DELETE from t_cr_appcondpro_l WHERE fid = '" + escapeSqlValue(rs.getString("FID"))
                                            + "';";
                            codeRuleList.add(codeRuleLDelStr);
                            num++;
                        }
                        appendSqlByEntity(codeRuleList, rs, "t_cr_appcondpro_l");
                    }
                    return null;
                }
                catch (SQLException e)
                {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] {
                            String.format(EXCEPTION_MESSAGE_FORMAT, e.getMessage())});
                }
            }
        });

        // Value rows are reached through FPropertyValue of the rule's conditions; the DELETE again
        // uses the first row's FID.
        appCondProValueSql =
                "select FID, FAPPCONDPROID, FVALUE from t_cr_appcondprovalue WHERE fid in(select FPropertyValue from t_cr_appcondition where fid = ?)";
        params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", Types.VARCHAR, codeRuleId);
        DB.query(DBRoute.basedata, appCondProValueSql, params, new ResultSetHandler<List<String>>()
        {

            @Override
            public List<String> handle(ResultSet rs)
            {
                try
                {
                    int num = 0;
                    while (rs.next())
                    {
                        if (num == 0 && StringUtils.isNotBlank(rs.getString("FID")))
                        {
                            String codeRuleLDelStr =
                                    "DELETE from t_cr_appcondprovalue WHERE fid ='"
                                            + escapeSqlValue(rs.getString("FID")) + "';";
                            codeRuleList.add(codeRuleLDelStr);
                            num++;
                        }
                        appendSqlByEntity(codeRuleList, rs, "t_cr_appcondprovalue");
                    }
                    return null;
                }
                catch (SQLException e)
                {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] {
                            String.format(EXCEPTION_MESSAGE_FORMAT, e.getMessage())});
                }
            }
        });

        appCondProValueLSql =
                "select FPKID, FID, FLOCALEID, FNAME, FDESCRIPTION from t_cr_appcondprovalue_l WHERE fid in(select FPropertyValue from t_cr_appcondition where fid = ?)";
        params = new SqlParameter[1];
        params[0] = new SqlParameter(":fid", Types.VARCHAR, codeRuleId);
        DB.query(DBRoute.basedata, appCondProValueLSql, params, new ResultSetHandler<List<String>>()
        {

            @Override
            public List<String> handle(ResultSet rs)
            {
                try
                {
                    int num = 0;
                    while (rs.next())
                    {
                        if (num == 0 && StringUtils.isNotBlank(rs.getString("FID")))
                        {
                            String codeRuleLDelStr = "DELETE from t_cr_appcondprovalue_l WHERE fid ='"
                                    + escapeSqlValue(rs.getString("FID")) + "';";
                            codeRuleList.add(codeRuleLDelStr);
                            num++;
                        }
                        appendSqlByEntity(codeRuleList, rs, "t_cr_appcondprovalue_l");
                    }
                    return null;
                }
                catch (SQLException e)
                {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] {
                            String.format(EXCEPTION_MESSAGE_FORMAT, e.getMessage())});
                }
            }
        });
        // The file content is the same list object that was passed in.
        coderuleFile.setFileContent(codeRuleList);
        return coderuleFile;
    }

    /**
     * 将查询得到的每个编码规则相关的sql合并至每个业务实体
     * 
     * @param entityStrs 合并后的sql集合
     * @param rs 得到的查询结果
     * @param tableStr 数据库表名
     * @return 合并后的sql集合
     * @throws SQLException
     */
    protected List<String> appendSqlByEntity(final List<String> entityStrs, ResultSet rs,
            final String tableStr) throws SQLException
    {
        // Turns one result-set row into SQL text for the named table, adds it to entityStrs and
        // returns that same list. Only the rule header branch adds its own DELETE; child tables
        // get theirs from exportCodeRuleSql. Text values go through emptyStrToSpaceStr, so null or
        // empty becomes a single space and quotes are doubled, turning it's into it''s. An unknown
        // table name adds nothing.
        StringBuilder entityInsStr = new StringBuilder();
        String entityDelStr = "";
        StringBuilder entityLInsStr = new StringBuilder();

        // SQL字段
        final String SQL_FIELD_FCREATETIME = "FCREATETIME";

        final String SQL_FIELD_FMODIFYTIME = "FMODIFYTIME";

        final String SQL_FIELD_FPKID = "FPKID";

        final String SQL_FIELD_FLOCALEID = "FLOCALEID";

        final String SQL_FIELD_FNAME = "FNAME";

        if ("t_cr_coderule".equals(tableStr))
        {
            String codeRuleID = rs.getString("fid");
            entityDelStr = " DELETE from t_cr_coderule where fid = '" + escapeSqlValue(codeRuleID) + "';";
            entityStrs.add(entityDelStr);
            entityInsStr.append(" INSERT INTO t_cr_coderule(FID, FNUMBER, "
                    + "FBIZOBJECTID, FSPLITSIGN, FCTRLMODE, FAPPMODE, FEXAMPLE, FEXAMPLELENGTH, "
                    + "FENABLE, FSTATUS, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME, "
                    + "FMASTERID, FISUPDATERECOVER, FISNONBREAK, FISCHECKCODE, FISAPPCONDITION, "
                    + "FISAPPORG, FISLOG, FISSERIALNUMBER, FISUNIQUE, FISMODIFIABLE, "
                    + "FISADDVIEW, FFILTERCONDITION, FCONDITIONDESC, FISFAST, FISCHECKNUMBER, FISFILLWITHZERO, FISAUTOINCRLENGTH) "
                    + "VALUES ( '");
            entityInsStr.append(emptyStrToSpaceStr(codeRuleID)).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FNUMBER"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FBIZOBJECTID"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FSPLITSIGN"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FCTRLMODE"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FAPPMODE"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FEXAMPLE"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FEXAMPLELENGTH"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FENABLE"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FSTATUS"))).append("', ");
            // The creator id is written without quotes, as a numeric value.
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FCREATORID"))).append(',');
            // Timestamps are written as JDBC escapes {ts'...'} with everything from the first dot
            // cut off, which drops fractional seconds. A blank value becomes null.
            if (StringUtils.isNotBlank(rs.getString(SQL_FIELD_FCREATETIME)))
            {
                entityInsStr.append("{ts'").append(rs.getString(SQL_FIELD_FCREATETIME).split("\\.")[0])
                        .append("'},");
            }
            else
            {
                entityInsStr.append("null,");
            }
            
            // The modifier id is only escaped, not blank-replaced, so a null value is appended as
            // the text null and becomes SQL NULL.
            entityInsStr.append(escapeSqlValue(rs.getString("FMODIFIERID"))).append(',');
            if (StringUtils.isNotBlank(rs.getString(SQL_FIELD_FMODIFYTIME)))
            {
                entityInsStr.append("{ts'").append(rs.getString(SQL_FIELD_FMODIFYTIME).split("\\.")[0])
                        .append("'},'");
            }
            else
            {
                entityInsStr.append("null,'");
            }
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FMASTERID"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISUPDATERECOVER")))
                    .append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISNONBREAK"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISCHECKCODE"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISAPPCONDITION"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISAPPORG"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISLOG"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISSERIALNUMBER"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISUNIQUE"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISMODIFIABLE"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISADDVIEW"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FFILTERCONDITION")))
                    .append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FCONDITIONDESC"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISFAST"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISCHECKNUMBER"))).append("','");
            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISFILLWITHZERO")))
                    .append("','");

            entityInsStr.append(emptyStrToSpaceStr(rs.getString("FISAUTOINCRLENGTH")))
                    .append("');");
            entityStrs.add(entityInsStr.toString());
        }
        else if ("t_cr_coderule_l".equals(tableStr))
        {
            String codeRuleID = rs.getString("fid");

            entityLInsStr.append(
                    "INSERT INTO t_cr_coderule_l(FPKID, FID, FLOCALEID, FNAME) " + "VALUES ('")
                    .append(emptyStrToSpaceStr(rs.getString(SQL_FIELD_FPKID))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(codeRuleID)).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString(SQL_FIELD_FLOCALEID)))
                    .append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString(SQL_FIELD_FNAME))).append("');");
            entityStrs.add(entityLInsStr.toString());
        }
        else if ("t_cr_coderuleentry".equals(tableStr))
        {
            String codeRuleID;

            codeRuleID = rs.getString("fid");
            entityLInsStr.append(
                    "INSERT INTO t_cr_coderuleentry(FENTRYID, FID, FSEQ, FATTRIBUTETYPE, "
                            + "FATTUSINGMODE, FVALUEATRIBUTE, FFORMAT, FSETTINGVALUE, FLENGTH, "
                            + "FINITIAL, FSTEP, FADDCHAR, FISSPLITSIGN, FADDSTYLE, FCUTSTYLE, "
                            + "FISSORTITEM, FSPLITSIGN, FISVISABLE) " + "VALUES ('")
                    .append(emptyStrToSpaceStr(rs.getString("FENTRYID"))).append("','");
            // FSEQ, FLENGTH, FINITIAL and FSTEP are numeric and stay unquoted. The quote pattern
            // of each append must match the column list above.
            entityLInsStr.append(emptyStrToSpaceStr(codeRuleID)).append("',");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FSEQ"))).append(",'");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FATTRIBUTETYPE")))
                    .append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FATTUSINGMODE"))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FVALUEATRIBUTE"))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FFORMAT"))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FSETTINGVALUE"))).append("',");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FLENGTH"))).append(',');
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FINITIAL"))).append(',');
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FSTEP"))).append(",'");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FADDCHAR"))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FISSPLITSIGN"))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FADDSTYLE"))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FCUTSTYLE"))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FISSORTITEM"))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FSPLITSIGN"))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FISVISABLE"))).append("');");
            entityStrs.add(entityLInsStr.toString());
        }
        else if ("t_cr_appcondition".equals(tableStr))
        {
            String codeRuleID = rs.getString("fid");
            entityLInsStr.append(
                    "INSERT INTO t_cr_appcondition(FENTRYID, FID, FSEQ, FPROPERTY, FPROPERTYVALUE)"
                            + " VALUES ('")
                    .append(emptyStrToSpaceStr(rs.getString("FENTRYID"))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(codeRuleID)).append("',");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FSEQ"))).append(",'");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FPROPERTY"))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FPROPERTYVALUE"))).append("');");
            entityStrs.add(entityLInsStr.toString());
        }
        else if ("t_cr_appcondpro".equals(tableStr))
        {
            entityLInsStr.append(
                    "INSERT INTO t_cr_appcondpro(FID,FBIZOBJECTID,FNUMBER) VALUES ('")
                    .append(emptyStrToSpaceStr(rs.getString("FID"))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FBIZOBJECTID")))
                    .append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FNUMBER"))).append("');");
            entityStrs.add(entityLInsStr.toString());
        }
        else if ("t_cr_appcondpro_l".equals(tableStr))
        {
            entityLInsStr
                    .append("INSERT INTO t_cr_appcondpro_l(FPKID, FID, FLOCALEID, FNAME, FDESCRIPTION) "
                            + "VALUES ('")
                    .append(emptyStrToSpaceStr(rs.getString(SQL_FIELD_FPKID))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FID"))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString(SQL_FIELD_FLOCALEID)))
                    .append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString(SQL_FIELD_FNAME))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FDESCRIPTION"))).append("');");
            entityStrs.add(entityLInsStr.toString());
        }
        else if ("t_cr_appcondprovalue".equals(tableStr))
        {
            entityLInsStr.append("INSERT INTO t_cr_appcondprovalue(FID, FAPPCONDPROID,"
                    + " FVALUE) VALUES ('").append(emptyStrToSpaceStr(rs.getString("FID")))
                    .append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FAPPCONDPROID"))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FVALUE"))).append("');");
            entityStrs.add(entityLInsStr.toString());
        }
        else if ("t_cr_appcondprovalue_l".equals(tableStr))
        {
            entityLInsStr.append(
                    "INSERT INTO t_cr_appcondprovalue_l(FPKID, FID, FLOCALEID, FNAME, FDESCRIPTION) "
                            + "VALUES ('")
                    .append(emptyStrToSpaceStr(rs.getString(SQL_FIELD_FPKID))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FID"))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString(SQL_FIELD_FLOCALEID)))
                    .append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString(SQL_FIELD_FNAME))).append("','");
            entityLInsStr.append(emptyStrToSpaceStr(rs.getString("FDESCRIPTION"))).append("');");
            entityStrs.add(entityLInsStr.toString());
        }
        return entityStrs;
    }

    /**
     * Null or empty becomes one space before escaping, so every quoted column receives a value.
     */
    private String emptyStrToSpaceStr(String str)
    {
        if (str == null || str.equals(""))
        {
            str = " ";
        }
        return escapeSqlValue(str);
    }

    /**
     * Doubles single quotes for SQL string literals; null passes through unchanged.
     */
    private String escapeSqlValue(String str)
    {
        return str == null ? null : str.replace("'", "''");
    }

    /**
     * Collects the numbers of bill and base form metadata belonging to each app. A HashSet removes
     * duplicates across apps, so the order of the returned list is not defined.
     */
    private List<String> getEntityIDByAppId(List<String> appIDList)
    {
        Set<String> entityIDSet = new HashSet<String>();

        String[] modeltypes = new String[] {"BillFormModel", "BaseFormModel"};

        for (String appID : appIDList)
        {
            DynamicObject[] entitys = BusinessDataServiceHelper.load("bos_formmeta", "id,number",
                    new QFilter[] {new QFilter("bizappid", "=", appID),
                            new QFilter("modeltype", "in", modeltypes)});
            if (null != entitys && entitys.length > 0)
            {
                for (DynamicObject entity : entitys)
                {
                    String number = entity.getString("number");
                    if (StringUtils.isNotBlank(number))
                    {
                        entityIDSet.add(entity.getString("number"));
                    }
                }
            }
        }

        return new ArrayList<String>(entityIDSet);
    }

    /**
     * Wraps a single app id in a list and uses the multi-app form.
     */
    @Override
    @SdkInternal
    @Deprecated
    public List<CodeRuleInfo> getAllCodeRuleByAppId(String appID)
    {
        List<String> appIDList = new ArrayList<String>();
        appIDList.add(appID);

        return getAllCodeRuleByAppId(appIDList);
    }

    /**
     * Concatenates the cached rules of every entity of the given apps, without checking which
     * rules apply.
     */
    @Override
    public List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appIds)
    {
        List<String> entityIDList = getEntityIDByAppId(appIds);
        List<CodeRuleInfo> codeRuleList = new ArrayList<CodeRuleInfo>();
        for (String entityID : entityIDList)
        {
            List<CodeRuleInfo> codeRules = getAllCodeRuleByEntity(entityID);
            codeRuleList.addAll(codeRules);
        }
        return codeRuleList;
    }

    /**
     * 根据应用导出对应的编码规则,若无,返回空列表
     * 
     * @param appIDList 应用的ID
     * @return 文件列表
     */
    public List<CoderuleFile> exportCodeRuleByAppID(final List<String> appIDList)
    {
        // Maps apps to entity numbers and reuses the entity export; when there are no entities the
        // result is empty.
        List<String> entityIDList = getEntityIDByAppId(appIDList);

        return exportCodeRuleByEntityID(entityIDList);
    }

    /**
     * 根据编码规则ID导出对应的编码规则
     * 
     * @param coderuleIDList 编码规则ID集合
     * @return 文件列表
     */
    public List<CoderuleFile> exportCodeRuleByCoderuleID(final List<String> coderuleIDList)
    {
        // Same export as exportCodeRuleByEntityID, but rule headers are selected by id; disabled
        // rules are left out by the fenable filter.
        if (CollectionUtils.isEmpty(coderuleIDList))
        {
            return new ArrayList<CoderuleFile>(1);
        }

        // SQL语句
        StringBuilder codeRuleSqlBuild = new StringBuilder();
        /*
         * 查询编码规则基表
         */
        codeRuleSqlBuild
                .append("select ").append("FID, FNUMBER, FBIZOBJECTID, FSPLITSIGN, FCTRLMODE, "
                        + "FAPPMODE, FEXAMPLE, FEXAMPLELENGTH, FENABLE, FSTATUS, FCREATORID, FCREATETIME, "
                        + "FMODIFIERID, FMODIFYTIME, FMASTERID, FISUPDATERECOVER, FISNONBREAK, "
                        + "FISCHECKCODE, FISAPPCONDITION, FISAPPORG, FISLOG, FISSERIALNUMBER, "
                        + "FISUNIQUE, FISMODIFIABLE, FISADDVIEW, FFILTERCONDITION, FCONDITIONDESC, "
                        + "FISFAST, FISCHECKNUMBER ,FISFILLWITHZERO, FISAUTOINCRLENGTH " + "from t_cr_coderule ")
                .append("where fenable = '1' ").append("and fid in(");

        List<SqlParameter> codeRuleParams = new ArrayList<SqlParameter>(coderuleIDList.size());
        for (String codeRuleId : coderuleIDList)
        {
            codeRuleSqlBuild.append('?').append(',');
            codeRuleParams.add(new SqlParameter(":fid", Types.VARCHAR, codeRuleId));
        }
        codeRuleSqlBuild.deleteCharAt(codeRuleSqlBuild.length() - 1);
        codeRuleSqlBuild.append(')');

        // 存储每个编码规则的查询SQL,key为编码规则ID
        final Map<String, CodeRuleSqlExportDTO> codeRuleSqlsMap =
                new HashMap<String, CodeRuleSqlExportDTO>(coderuleIDList.size());
        DB.query(DBRoute.basedata, codeRuleSqlBuild.toString(),
                codeRuleParams.toArray(new SqlParameter[0]), rs -> {
            String codeRuleId;
            String entityId;
            try
            {
                while (rs.next())
                {
                    List<String> codeRuleSqls = new ArrayList<String>();
                    codeRuleId = rs.getString("fid");
                    entityId = rs.getString("fbizobjectid");

                    // 将编码规则基表SQL记录于集合中
                    appendSqlByEntity(codeRuleSqls, rs, "t_cr_coderule");

                    // 将编码规则、业务对象ID、编码规则SQL列表存储至map
                    codeRuleSqlsMap.put(codeRuleId,
                            new CodeRuleSqlExportDTO(codeRuleSqls, codeRuleId, entityId));
                }
                return null;
            }
            catch (SQLException e)
            {
                throw new KDException(e, BosErrorCode.sQL, new Object[] {
                        String.format(EXCEPTION_MESSAGE_FORMAT, e.getMessage())});
            }
        });

        return buildCoderuleFiles(codeRuleSqlsMap);
    }

    /**
     * Produces one file per rule. HashMap iteration means the file order is not defined, and each
     * exportCodeRuleSql call runs seven more queries.
     */
    private List<CoderuleFile> buildCoderuleFiles(
            final Map<String, CodeRuleSqlExportDTO> codeRuleSqlsMap)
    {
        List<CoderuleFile> coderuleFiles = new ArrayList<CoderuleFile>(codeRuleSqlsMap.size());
        for (Map.Entry<String, CodeRuleSqlExportDTO> entry : codeRuleSqlsMap.entrySet())
        {
            CodeRuleSqlExportDTO codeRuleSqlExportDTO = entry.getValue();

            // 将编码规则SQL信息通过转为文件存在CoderuleFile对象中
            CoderuleFile coderuleFile = exportCodeRuleSql(codeRuleSqlExportDTO.getEntityId(),
                    codeRuleSqlExportDTO.getCodeRuleId(), codeRuleSqlExportDTO.getCodeRuleSqls());
            coderuleFiles.add(coderuleFile);
        }
        return coderuleFiles;
    }

    /**
     * Removes break numbers for an entity. A data object is built from the property map, the rule
     * and sort item are resolved, and under a distributed lock every number is decoded, its break
     * rows collected and its serial removed from the cached queue. The rows are then deleted and
     * the cache updated in a new transaction. The result is true only when rows were deleted,
     * except that a number which does not decode ends the method with true before anything is
     * deleted. orgID must not be null.
     */
    public boolean deleteBreakNumbers(String entityID, Map<String, Object> dataInfo, Long orgID,
            List<String> numbers)
    {
        logger.info(String.format(
                "CodeRuleServiceImp.deleteBreakNumbers(): " + "entityID: %s , orgID: %s , numbers: %s ",
                entityID, orgID, numbers));

        String seqSegmentEntryID = "";
        String sortItemValue = "";

        // The entity must be a BillEntityType, and every map key is set as a property on the new
        // instance.
        BillEntityType entityType = (BillEntityType)EntityMetadataCache.getDataEntityType(entityID);
        DynamicObject dataObj = (DynamicObject)entityType.createInstance();
        for (Map.Entry<String, Object> entry : dataInfo.entrySet())
        {
            dataObj.set(entry.getKey(), entry.getValue());
        }
        // 获取单据对应的编码规则信息
        CodeRuleInfo codeRuleInfo = getCodeRule(entityID, dataObj, orgID.toString());
        if (codeRuleInfo == null)
        {
            // 没有可用的编码规则
            return false;
        }
        sortItemValue = getSortItem(codeRuleInfo, dataObj);

        // The key is rule id, then an empty segment id, then sort item, interned. The same string
        // is the cache key later passed to updateeBreakNumberCache.
        String key = (codeRuleInfo.getId() + seqSegmentEntryID + sortItemValue).intern();
        boolean result = false;
        List<String> ids = new ArrayList<String>();
        List<String> intermitIds = new ArrayList<String>();
        DynamicObjectType intermitType = EntityMetadataCache.getDataEntityType("bos_coderule_intermitno");
        // When the key ends with a slash, all slashes are removed for the lock name, so R1a/b/
        // becomes R1ab. updateMaxserialNumbersOnDistributeLock builds its lock name the same way,
        // so both lock the same name for one rule and sort item.
        String dLockKey = key;
        if (dLockKey.endsWith("/"))
        {
            dLockKey = dLockKey.replace("/", "").intern();
        }
        // The lock is unlocked explicitly in finally and also closed by try-with-resources.
        try (DLock dLock = DLock.create("bas/coderule/" + dLockKey))
        {
            dLock.lock();

            boolean isRemoveCache = false;
            try
            {
                // 取断号信息
                String breakNumberQueue = CodeRuleCache.getBreakNumberQueue(codeRuleInfo,
                        seqSegmentEntryID, sortItemValue);
                // A blank cache or the DATA_LOADED marker means there is no queue to edit, so
                // isRemoveCache makes buildBreakNumberQueue leave it unchanged.
                if (StringUtils.isBlank(breakNumberQueue)
                        || "DATA_LOADED".equals(breakNumberQueue))
                {
                    // 没有缓存或者缓存无记录时，不需要更新缓存
                    isRemoveCache = true;
                }
                // Each number is handled in turn; the rows found for all of them are deleted
                // together afterwards.
                for (String number : numbers)
                {
                    // 编码转流水号
                    CodeRuleNumberDTO codeRuleNumberDTO =
                            getSerialNumber(codeRuleInfo, dataObj, number);
                    if ("-1".equals(codeRuleNumberDTO.getSerialNumber()))
                    {
                        // 编码格式错误不能转流水号
                        return true;
                    }
                    // 获取断号记录
                    ids = queryIntermitNumber(codeRuleInfo, seqSegmentEntryID, sortItemValue,
                            codeRuleNumberDTO.getSerialNumber());
                    if (ids != null && !ids.isEmpty())
                    {
                        intermitIds.addAll(ids);
                    }
                    // 更新需要删除的断号信息
                    breakNumberQueue = buildBreakNumberQueue(isRemoveCache, breakNumberQueue,
                            codeRuleNumberDTO);
                }
                // 删除断号信息
                TXHandle txHandle = TX.requiresNew();
                // Deletion and cache update share one new transaction. On failure the transaction
                // is marked for rollback and false is returned.
                try
                {
                    // The cache write runs even when no rows were found, so the edited queue is
                    // stored in every run that reaches this point.
                    if (CollectionUtils.isNotEmpty(intermitIds))
                    {
                        DeleteServiceHelper.delete(intermitType, intermitIds.toArray(new Object[0]));
                        result = true;
                    }
                    // 更新断号信息
                    CodeRuleCache.updateeBreakNumberCache(key, breakNumberQueue);
                }
                catch (Exception ex)
                {
                    // The exception is not rethrown: the delete is rolled back, logged and
                    // reported as not done.
                    txHandle.markRollback();
                    logger.error(ex);
                    result = false;
                }
                finally
                {
                    if (txHandle != null)
                    {
                        txHandle.close();
                    }
                }
            }
            finally
            {
                dLock.unlock();
            }
        }
        return result;
    }

    /**
     * 构建断号队列
     * 
     * @param isRemoveCache
     * @param breakNumberQueue
     * @param codeRuleNumberDTO
     * @return 断号队列
     */
    @SdkInternal
    protected String buildBreakNumberQueue(boolean isRemoveCache, String breakNumberQueue,
            CodeRuleNumberDTO codeRuleNumberDTO)
    {
        // Removes one serial from a comma-separated queue held as text. With serial 5, the queue 5
        // becomes empty and 5,7,9 becomes 7,9. With 9, 5,7,9 becomes 5,7; with 7 it becomes 5,9.
        // The serial goes through Long.parseLong, so leading zeros are dropped before matching. A
        // queue without the serial, or isRemoveCache true, is returned unchanged.
        if (!isRemoveCache)
        {
            // 从缓存的断号队列中移除该流水号
            long breakNumber = Long.parseLong(codeRuleNumberDTO.getSerialNumber());
            if (breakNumberQueue.equals("" + breakNumber))
            {
                breakNumberQueue = "";
            }
            else if (breakNumberQueue.startsWith(breakNumber + ","))
            {
                breakNumberQueue = breakNumberQueue.substring((breakNumber + ",").length());
            }
            else if (breakNumberQueue.endsWith("," + breakNumber))
            {
                // The length of N plus a comma equals that of a comma plus N, so this cuts exactly
                // the trailing ,N.
                breakNumberQueue = breakNumberQueue.substring(0,
                        breakNumberQueue.length() - (breakNumber + ",").length());
            }
            else if (breakNumberQueue.indexOf("," + breakNumber + ",") > 0)
            {
                breakNumberQueue = breakNumberQueue.replace("," + breakNumber + ",", ",");
            }
        }
        return breakNumberQueue;
    }

    /**
     * 查询断号信息
     * 
     * @param codeRuleInfo
     * @param seqSegmentEntryID
     * @param sortItemValue
     * @param serialNumber
     * @return 断号ID集合
     */
    protected List<String> queryIntermitNumber(CodeRuleInfo codeRuleInfo, String seqSegmentEntryID,
            String sortItemValue, String serialNumber)
    {
        // Loads the ids of break rows matching rule, sort item and serial; unlike
        // checkIntermitNumber, the segment id is not filtered. A blank sort item is turned into
        // _split_ first.
        List<String> ids = new ArrayList<String>();
        if (StringUtils.isBlank(sortItemValue))
        {
            sortItemValue = "_split_";
        }
        DynamicObject[] intermits =
                BusinessDataServiceHelper.load("bos_coderule_intermitno", "id",
                        new QFilter[] {new QFilter("codeRuleID", "=", codeRuleInfo.getId()),
                                new QFilter("sortitemvalue", "=", sortItemValue),
                                new QFilter("serial", "=", Long.valueOf(serialNumber))});
        if (null != intermits && intermits.length > 0)
        {
            for (DynamicObject intermit : intermits)
            {
                String id = intermit.getString("id");
                if (StringUtils.isNotBlank(id))
                {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * 判断输入的编码是否满足当前业务对象的正确并且可用的编码规则
     * 
     * @param entityID 业务实体编号
     * @param dataInfo 单据实体对象
     * @param orgID 组织ID
     * @param number 输入的编码
     * @return true: 满足，false:不满足
     */
    @Override
    public boolean checkNumber(String entityID, DynamicObject dataInfo, Long orgID, String number)
    {
        // True only when a rule applies and the number decodes to a serial under it. A null
        // organization id is passed on as null.
        boolean isMatch = false;
        // 1. 根据传入的orgID来获取编码规则
        CodeRuleInfo codeRuleInfo = getCodeRuleByEntityID(entityID, dataInfo,
                orgID == null ? null : orgID.toString());
        if (codeRuleInfo == null)
        {
            // 没有可用的编码规则
            return isMatch;
        }

        // 2. 使用此编码规则匹配传入的编码
        CodeRuleNumberDTO codeRuleNumberDTO = getSerialNumber(codeRuleInfo, dataInfo, number);

        // 3.验证失败，返回false
        if ("-1".equals(codeRuleNumberDTO.getSerialNumber()))
        {
            return isMatch;
        }
        isMatch = true;
        return isMatch;
    }

    /**
     * 判断输入的编码是否满足当前业务对象的正确并且可用的编码规则
     * 
     * @param dataInfo 单据实体对象
     * @param number 输入的编码
     * @param codeRuleInfo 编码规则
     * @return true: 满足，false:不满足
     */
    @Override
    public boolean checkNumber(DynamicObject dataInfo, String number, CodeRuleInfo codeRuleInfo)
    {

        // Uses the given rule without resolving one, and also rejects a blank number before
        // decoding.
        boolean isMatch = false;
        if (codeRuleInfo == null)
        {
            // 没有可用的编码规则
            return isMatch;
        }

        if (StringUtils.isBlank(number))
        {
            // 输入编码为空
            return isMatch;
        }

        // 使用此编码规则匹配传入的编码
        CodeRuleNumberDTO codeRuleNumberDTO = getSerialNumber(codeRuleInfo, dataInfo, number);

        // 验证失败，返回false
        if ("-1".equals(codeRuleNumberDTO.getSerialNumber()))
        {
            return isMatch;
        }
        isMatch = true;
        return isMatch;
    }

    /**
     * 记录业务对象流水号排序项内最大流水号，以便更新 构建 CodeRuleGroup 集合
     * 
     * @param updateDynamicObjs 单据集合
     * @param billNoFldKey 编码字段 key
     * @return 单据与 CodeRuleGroup 的映射
     */
    @SdkInternal
    public Map<DynamicObject, CodeRuleGroup> collectionUpdateMaximum(
            List<DynamicObject> updateDynamicObjs, String billNoFldKey)
    {
        // Maps each object whose number decodes under its rule to a CodeRuleGroup that carries the
        // rule, the sort item and the decoded serial as maximum. Grouping uses the entity name of
        // the first object, so all objects must share it. Empty input returns null rather than an
        // empty map.
        if (CollectionUtils.isEmpty(updateDynamicObjs))
        {
            return null;
        }
        Map<DynamicObject, CodeRuleGroup> codeRuleGroupMap =
                new HashMap<DynamicObject, CodeRuleGroup>(updateDynamicObjs.size());

        String entityName = updateDynamicObjs.get(0).getDataEntityType().getName();
        List<GroupHandlerDataEntity> dataEntitys =
                GroupHandlerUtil.convertToGroupHandlerDataEntitys(updateDynamicObjs);
        new GroupHandler(this, entityName, dataEntitys)
        {
            @Override
            protected void groupProcess(CodeRuleInfo codeRuleInfo, String sortItem,
                    List<GroupHandlerDataEntity> dataEntities)
            {
                List<DynamicObject> dynamicObjects =
                        GroupHandlerUtil.convertToDynamicObjects(dataEntities);
                recordMaximum(dynamicObjects, codeRuleInfo, sortItem, billNoFldKey, codeRuleGroupMap);
            }
        }.process();
        return codeRuleGroupMap;
    }

    /**
     * Objects whose number does not fit are skipped. The serial is parsed with Integer.parseInt,
     * so values outside int range throw.
     */
    private void recordMaximum(List<DynamicObject> dynamicObjects, CodeRuleInfo codeRuleInfo,
            String sortItem, String billNoFldKey, Map<DynamicObject, CodeRuleGroup> codeRuleGroupMap)
    {
        CodeRuleEntryInfo codeRuleEntryInfo = getCodeRuleEntityWithSerialNum(codeRuleInfo);
        if (codeRuleEntryInfo == null)
        {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects)
        {
            CodeRuleNumberDTO codeRuleNumberDTO =
                    CodeRuleSerialNumUtil.getSerialNumberWithoutSplitSign(codeRuleInfo,
                            dynamicObject, dynamicObject.getString(billNoFldKey));
            if ("-1".equals(codeRuleNumberDTO.getSerialNumber()))
            {
                continue;
            }
            // 流水号
            String serialNumber = codeRuleNumberDTO.getSerialNumber();
            codeRuleGroupMap.put(dynamicObject, new CodeRuleGroup(codeRuleInfo, sortItem,
                    Integer.parseInt(serialNumber)));
        }
    }

    /**
     * 更新最大流水号
     * 
     * @param codeRuleGroupList CodeRuleGroup 集合
     */
    @SdkInternal
    public void updateMaximum(List<CodeRuleGroup> codeRuleGroupList)
    {
        // Keeps the highest maximum per rule id and sort item, then makes one updateNumber call
        // per key. Example: (R1, A, 5), (R1, A, 9) and (R1, B, 3) update R1/A to 9 and R1/B to 3.
        // On equal maxima the first group seen is kept.
        if (CollectionUtils.isEmpty(codeRuleGroupList))
        {
            return;
        }
        Map<String, CodeRuleGroup> codeRuleGroupMap = new HashMap<String, CodeRuleGroup>();
        for (CodeRuleGroup codeRuleGroup : codeRuleGroupList)
        {
            // The key is the plain concatenation of rule id and sort item.
            String groupKey = codeRuleGroup.getCodeRuleInfo().getId() + codeRuleGroup.getSortItem();
            CodeRuleGroup ruleGroup = codeRuleGroupMap.get(groupKey);
            if (ruleGroup == null)
            {
                codeRuleGroupMap.put(groupKey, codeRuleGroup);
                continue;
            }
            if (codeRuleGroup.getMaximum() > ruleGroup.getMaximum())
            {
                codeRuleGroupMap.put(groupKey, codeRuleGroup);
            }
        }

        for (CodeRuleGroup value : codeRuleGroupMap.values())
        {
            updateNumber(value.getCodeRuleInfo(), value.getSortItem(), value.getMaximum());
        }

    }

    /**
     * Raises stored maximum serials to match the numbers already set on the objects. The objects
     * are grouped by rule and sort item, and each group's highest decoded serial is sent to
     * updateNumber inside a TraceHandler. Empty input does nothing.
     */
    public void updateMaxserialNumbers(List<DynamicObject> unGenerateDynamicObjs,
            String billNoFldKey)
    {
        if (CollectionUtils.isEmpty(unGenerateDynamicObjs))
        {
            return;
        }

        // Bill numbers are joined only for the log line; null values are skipped.
        String billnoStrs = unGenerateDynamicObjs.stream()
                .map(dynamicObject -> dynamicObject.get(billNoFldKey)).filter(Objects::nonNull)
                .map(Object::toString).collect(Collectors.joining(","));

        logger.info("[CodeRuleService]进入修改最大号场景,编号:[" + billnoStrs + "]");

        String entityName = unGenerateDynamicObjs.get(0).getDataEntityType().getName();
        List<GroupHandlerDataEntity> dataEntitys =
                GroupHandlerUtil.convertToGroupHandlerDataEntitys(unGenerateDynamicObjs);
        new GroupHandler(this, entityName, dataEntitys)
        {
            @Override
            protected void groupProcess(CodeRuleInfo codeRuleInfo, String sortItem,
                    List<GroupHandlerDataEntity> dataEntities)
            {
                List<DynamicObject> dynamicObjects =
                        GroupHandlerUtil.convertToDynamicObjects(dataEntities);
                new TraceHandler(codeRuleInfo, dynamicObjects)
                {
                    @Override
                    public void traceProcess()
                    {
                        logger.info("[CodeRuleService]分组进入最大号修改场景,编码规则:"
                                + codeRuleInfo.getId() + ",依据:" + sortItem);
                        updateMaxserialNumbersBySortitem(dynamicObjects, codeRuleInfo, sortItem,
                                billNoFldKey);
                    }
                }.process();
            }
        }.process();
    }

    /**
     * 更新最大号
     * 
     * @param dynamicObjects
     * @param codeRuleInfo
     * @param sortItem
     * @param billNoFldKey 编码字段key
     */
    public void updateMaxserialNumbersBySortitem(List<DynamicObject> dynamicObjects,
            CodeRuleInfo codeRuleInfo, String sortItem, String billNoFldKey)
    {

        // Finds the highest decoded serial in the group and passes it to updateNumber.
        // Integer.MIN_VALUE means nothing decoded, and then no update is made. Example: serials 3
        // and 12 plus one undecodable number give updateNumber(rule, sortItem, 12).
        CodeRuleEntryInfo codeRuleEntryInfo = getCodeRuleEntityWithSerialNum(codeRuleInfo);
        if (codeRuleEntryInfo == null)
        {
            return;
        }
        int maxNumber = Integer.MIN_VALUE;
        for (DynamicObject dynamicObject : dynamicObjects)
        {
            CodeRuleNumberDTO codeRuleNumberDTO =
                    CodeRuleSerialNumUtil.getSerialNumberWithoutSplitSign(codeRuleInfo,
                            dynamicObject, dynamicObject.getString(billNoFldKey));
            if ("-1".equals(codeRuleNumberDTO.getSerialNumber()))
            {
                continue;
            }
            String serialNumber = codeRuleNumberDTO.getSerialNumber();
            maxNumber = Math.max(maxNumber, Integer.parseInt(serialNumber));
        }

        if (maxNumber != Integer.MIN_VALUE)
        {
            updateNumber(codeRuleInfo, sortItem, maxNumber);
        }
    }

    /**
     * 更新最大号操作
     * 
     * @param codeRuleInfo 编码规则信息
     * @param sortItem 排序项
     */
    @SdkInternal
    public void updateMaxserialNumbersOnDistributeLock(CodeRuleInfo codeRuleInfo, String sortItem,
            int maxNumber, QFilter qFilter)
    {
        // Runs checkAndUpdateMaxserial under the distributed lock bas/coderule/ plus rule id and
        // sort item, so concurrent updates for the same rule and sort item run one at a time. The
        // cache key keeps slashes while the lock name may drop them. The release is logged before
        // unlocking.
        String codeRuleID = codeRuleInfo.getId();
        String codeRuleName = codeRuleInfo.getName();
        // 没有流水号段 所以 seqSegmentEntryID 是空的
        String seqSegmentEntryID = "";

        String dLockKey = (codeRuleID + seqSegmentEntryID + sortItem).intern();
        if (dLockKey.endsWith("/"))
        {
            dLockKey = dLockKey.replace("/", "").intern();
        }
        String key = (codeRuleID + seqSegmentEntryID + sortItem).intern();
        try (DLock dLock = DLock.create("bas/coderule/" + dLockKey))
        {
            dLock.lock();
            try
            {
                checkAndUpdateMaxserial(codeRuleInfo, sortItem, maxNumber, qFilter, key);
            }
            finally
            {
                logger.info(new StringBuilder().append("CodeRuleServiceImp: 编码规则: ")
                        .append(codeRuleName).append(" (").append(codeRuleID).append(") 释放锁：")
                        .append("bas/coderule/").append(dLockKey).toString());
                dLock.unlock();
            }
        }
    }

    /**
     * Raises or creates the maximum-serial row selected by qFilter. When rows exist, only the
     * first is used, and it is raised only if maxNumber is greater, so the stored maximum never
     * decreases here. When none exists, a new row is built with maxNumber. Both writes set the
     * cache under cacheKey first, save the row in the same TransactionHandler, and then add an
     * application log entry.
     */
    @SdkInternal
    public void checkAndUpdateMaxserial(CodeRuleInfo codeRuleInfo, String sortItem, int maxNumber,
            QFilter qFilter, String cacheKey)
    {
        // 1.是否需要修改最大号
        DynamicObject[] load = BusinessDataServiceHelper
                .load(ENTITYID_CODERULE_MAXSERIAL, "id, maxserial", qFilter.toArray());
        if (load != null && load.length > 0)
        {
            // 1.1 修改最大号
            DynamicObject dynamicObject = load[0];
            int oldMaxserial = dynamicObject.getInt("maxserial");
            if (maxNumber > oldMaxserial)
            {
                // 最大号修改事务
                int finalMaxNumber = maxNumber;
                new TransactionHandler(getMessageUpdateMaxserialAtImport())
                {
                    @Override
                    protected void transactionProcess()
                    {
                        CodeRuleCache.updateMaxSerialNumber(cacheKey, String.valueOf(finalMaxNumber));
                        // 持久化
                        dynamicObject.set("maxserial", finalMaxNumber);
                        SaveServiceHelper.save(load);
                        logger.info(
                                "[CodeRuleService]修改编码规则最大号, 值变更为:" + finalMaxNumber);
                        AppLogUtil.insertAppLog(dynamicObject, codeRuleInfo.getId(),
                                codeRuleInfo.getName(),
                                new MultiLangEnumBridge("导入改变最大号表",
                                        "CodeRuleServiceImp_15", "bos-coderule"),
                                AppLogUtil.noDisplayEmptySortItem(sortItem,
                                        String.valueOf(oldMaxserial),
                                        String.valueOf(finalMaxNumber)));
                    }
                }.process();
            }
            // 1.2 最大号已存在且不需要修改
            return;
        }
        // 2. 新建最大号
        int finalMaxNumber = maxNumber;
        new TransactionHandler(getMessageUpdateMaxserialAtImport())
        {
            @Override
            protected void transactionProcess()
            {
                CodeRuleCache.updateMaxSerialNumber(cacheKey, String.valueOf(finalMaxNumber));
                DynamicObject dynaObj = CodeRuleInfoBuilder.buildCodeRuleMaxSerial(
                        codeRuleInfo.getId(), sortItem, finalMaxNumber);
                SaveServiceHelper.save(EntityMetadataCache
                        .getDataEntityType(ENTITYID_CODERULE_MAXSERIAL), new DynamicObject[] {dynaObj});
                logger.info("[CodeRuleService]新增编码规则最大号, 值为:"
                        + finalMaxNumber);
                AppLogUtil.insertAppLog(dynaObj, codeRuleInfo.getId(), codeRuleInfo.getName(),
                        new MultiLangEnumBridge("导入新增最大号表", "CodeRuleServiceImp_13",
                                "bos-coderule"),
                        AppLogUtil.noDisplayEmptySortItem(sortItem, String.valueOf(finalMaxNumber)));
            }
        }.process();
    }

    /**
     * Variant for signer-backed counters. The current maximum comes from signer.signerNumber with
     * the read flag true rather than from the stored row, and updates go through signer.reset.
     * When no row exists, a new one is saved with maximum 0, while the signer is reset to
     * maxNumber.
     */
    @SdkInternal
    protected void updateMaxserialOnFast(CodeRuleSigner codeRuleSigner, CodeRuleInfo codeRuleInfo,
            CodeRuleEntryInfo codeRuleEntryInfo, String sortItem, int maxNumber, QFilter qFilter)
    {
        // 1.是否需要修改最大号
        DynamicObject[] load = BusinessDataServiceHelper
                .load(ENTITYID_CODERULE_MAXSERIAL, "id, maxserial", qFilter.toArray());
        if (load != null && load.length > 0)
        {
            // 1.1 修改最大号
            DynamicObject dynamicObject = load[0];
            long maxserial = codeRuleSigner.signerNumber(codeRuleInfo, codeRuleEntryInfo, sortItem,
                    true);
            if (maxNumber > maxserial)
            {
                // 最大号修改事务
                int finalMaxNumber = maxNumber;
                new TransactionHandler(getMessageUpdateMaxserialAtImport())
                {
                    @Override
                    protected void transactionProcess()
                    {
                        // 持久化
                        codeRuleSigner.reset(codeRuleInfo.getId(), sortItem, finalMaxNumber);
                        logger.info(
                                "[CodeRuleService][高性能]修改编码规则最大号, 值变更为:" + finalMaxNumber);
                        AppLogUtil.insertAppLog(dynamicObject, codeRuleInfo.getId(),
                                codeRuleInfo.getName(),
                                new MultiLangEnumBridge("导入改变最大号表",
                                        "CodeRuleServiceImp_15", "bos-coderule"),
                                AppLogUtil.noDisplayEmptySortItem(sortItem,
                                        String.valueOf(maxserial),
                                        String.valueOf(finalMaxNumber)));
                    }
                }.process();
            }
            // 1.2 最大号已存在且不需要修改
            return;
        }
        // 2. 新建最大号
        int finalMaxNumber = maxNumber;
        new TransactionHandler(getMessageUpdateMaxserialAtImport())
        {
            @Override
            protected void transactionProcess()
            {
                codeRuleSigner.reset(codeRuleInfo.getId(), sortItem, finalMaxNumber);
                DynamicObject dynaObj = CodeRuleInfoBuilder.buildCodeRuleMaxSerial(
                        codeRuleInfo.getId(), sortItem, 0);
                SaveServiceHelper.save(EntityMetadataCache
                        .getDataEntityType(ENTITYID_CODERULE_MAXSERIAL), new DynamicObject[] {dynaObj});
                logger.info("[CodeRuleService]新编码规则最大号, 值为:"
                        + finalMaxNumber);
                AppLogUtil.insertAppLog(dynaObj, codeRuleInfo.getId(), codeRuleInfo.getName(),
                        new MultiLangEnumBridge("导入新增最大号表", "CodeRuleServiceImp_13",
                                "bos-coderule"),
                        AppLogUtil.noDisplayEmptySortItem(sortItem, String.valueOf(finalMaxNumber)));
            }
        }.process();
    }

    /**
     * Reads break numbers through the rule's signer. It differs from consumeIntermitNumber only in
     * passing true as the last argument to getBreakNums.
     */
    @Override
    public List<Integer> readIntermitNumber(CodeRuleInfo coderule, String sortItemValue,
            int intermitNum)
    {
        return getCodeRuleSigner(coderule).getBreakNums(coderule, sortItemValue, intermitNum, true);
    }

    /**
     * Passes false as the last argument to getBreakNums.
     */
    @Override
    public List<Integer> consumeIntermitNumber(CodeRuleInfo coderule, String sortItemValue,
            int intermitNum)
    {
        return getCodeRuleSigner(coderule).getBreakNums(coderule, sortItemValue, intermitNum, false);
    }

    /**
     * Inserts the given serials as break numbers; a blank sort item becomes _split_. If any serial
     * already exists for this rule and sort item, a KDBizException listing them is thrown before
     * anything is inserted. Otherwise each serial is inserted with an empty segment id and its
     * slot set to TRUE. The getNumber error paths use this overload.
     */
    @Override
    public boolean[] recycleNumber(CodeRuleInfo coderule, String sortItemValue, int[] intermits)
    {
        if (StringUtils.isBlank(sortItemValue))
        {
            sortItemValue = "_split_";
        }

        QFilter[] filters = new QFilter[3];
        filters[0] = new QFilter("codeRuleID", "=", coderule.getId());
        filters[1] = new QFilter("sortitemvalue", "=", sortItemValue);
        filters[2] = new QFilter("serial", "in", intermits);
        DynamicObjectCollection query = QueryServiceHelper
                .query("bos_coderule_intermitno", "serial", filters);
        if (!query.isEmpty())
        {
            throw new KDBizException(new ErrorCode("CODERULE_ERROR",
                    String.format(ResManager.loadKDString("断号表中已存在断号: %s",
                            "CodeRuleServiceImp_18", "bos-coderule", new Object[] {}),
                            query.stream().map(q -> q.getString("serial"))
                                    .collect(Collectors.joining(",")))));
        }

        // 批量请求总数
        int count = intermits.length;
        boolean[] results = new boolean[count];
        for (int i = 0; i < count; i++)
        {
            results[i] = insertIntermitNumber(coderule, "", sortItemValue,
                    String.valueOf(intermits[i]));
        }
        return results;
    }

    /**
     * The rule's signer owns the maximum, so this delegates to its updateMaxNumber.
     */
    @Override
    public boolean updateNumber(CodeRuleInfo coderule, String sortItemValue, int maxserial)
    {
        return getCodeRuleSigner(coderule).updateMaxNumber(coderule, sortItemValue, maxserial);
    }

    /**
     * Delegates to CodeRuleUtils, keyed by page id.
     */
    @Override
    public void cacheBlankNumberFields(String pageId, DynamicObject dataInfo)
    {
        CodeRuleUtils.cacheBlankNumberFields(pageId, dataInfo);
    }

    /**
     * Delegates to CodeRuleUtils.convertPageCacheToOperateOption for the page id.
     */
    @Override
    public void convertFieldToOperateOption(String pageId, OperateOption operateOption)
    {
        CodeRuleUtils.convertPageCacheToOperateOption(pageId, operateOption);
    }

    /**
     * 消费断号信息
     * 
     * @param codeRuleGroupList 要消费的单据信息集合
     */
    @SdkInternal
    public void consumptionIntermitnos(List<CodeRuleGroup> codeRuleGroupList)
    {
        // Consumes break numbers that equal the serials now in use. Candidate rows are loaded
        // once, and each group takes the first row that isNeedConsumeBroken accepts. Those rows
        // are deleted by id in one batch, and the matched groups are removed from
        // codeRuleGroupList. The caller's list is therefore modified; groups left in it had no
        // matching break number. A failed delete is only logged.
        if (CollectionUtils.isEmpty(codeRuleGroupList))
        {
            return;
        }
        DynamicObject[] intermitnos = getIntermitnos(codeRuleGroupList);
        List<String> intermitnoIdList = new ArrayList<>();
        List<CodeRuleGroup> consumptionDataList = new ArrayList<>();
        // 循环遍历传入的要消费的每一条单据信息
        StringBuilder logMessage = new StringBuilder("CodeRuleServiceImp delete broken numbers:");
        for (CodeRuleGroup codeRuleGroup : codeRuleGroupList)
        {
            // 循环遍历数据库中查询出来的，与传入单据信息有重合的的断号信息，判断是否需要将传入的
            // 单据信息与断号信息匹配
            for (DynamicObject intermitno : intermitnos)
            {
                if (isNeedConsumeBroken(intermitno, codeRuleGroup))
                {
                    // 如果找到了符合条件的需要消费的断号的id，将其添加到待删除的集合中
                    intermitnoIdList.add(intermitno.getString("id"));
                    // 将需要消费的断号所对应的单据信息添加到集合中，以便之后从原先的消费集合中移除
                    consumptionDataList.add(codeRuleGroup);
                    logMessage.append("brokenId：").append(intermitno.getString("id"))
                            .append("，");
                    logMessage.append("codeRuleId：").append(intermitno.getString("coderuleid.id"))
                            .append("，");
                    logMessage.append("codeRule sortItem：")
                            .append(intermitno.getString("sortitemvalue")).append("，");
                    logMessage.append("brokenNumber：").append(intermitno.getString("serial"))
                            .append("；\n");
                    // 找到一个符合条件的断号之后就可以跳出内层循环，因为这个信息，已经将其消费了
                    break;
                }
            }
        }

        logger.info(logMessage.toString());

        // 基于id删除这些被消费的断号
        boolean isDelSuccess = deleteIntermitnoById(intermitnoIdList);

        if (!isDelSuccess)
        {
            logger.info("CodeRuleServiceImp Failed to delete the broken number.");
        }
        
        // 最后，将已消费断号对应的单据信息从原集合中移除，阻止这些单据再走消费逻辑
        codeRuleGroupList.removeAll(consumptionDataList);
    }

    /**
     * 判断是否需要消费断号，需要满足以下条件： 1、断号中的编码规则中流水号支持断号 2、断号中的编码规则id，要与传入的断号所对应的编码规则id相同 3、断号中的sortItem字段存储着单据的依据信息，循环遍历每一个
     * codeRuleGroup，要确保codeRuleGroup 中的sortItem与broken中的sortItem相同 4、断号中的serial要与当前单据所对应的编码的流水号相同
     * 
     * @param broken 数据库中存在的断号信息
     * @param codeRuleGroup 传入的要消费的单据信息
     * @return 是否需要消费该断号
     */
    private boolean isNeedConsumeBroken(DynamicObject broken, CodeRuleGroup codeRuleGroup)
    {
        // Matches a break row to a group when all of these hold: the rule disallows breaks, the
        // rule ids agree, the sort items agree (a blank group sort item matches the stored
        // _split_), and the stored serial equals the group's maximum.
        CodeRuleInfo codeRuleInfo = codeRuleGroup.getCodeRuleInfo();
        String codeRuleId = broken.getString("coderuleid.id");
        String sortItem = broken.getString("sortitemvalue");
        int serial = broken.getInt("serial");
        String groupSortItem = codeRuleGroup.getSortItem();

        if (!codeRuleInfo.getIsNonBreak() || !StringUtils.equals(codeRuleId, codeRuleInfo.getId()))
        {
            return false;
        }
        if (!StringUtils.equals(sortItem, groupSortItem) && !(StringUtils.isBlank(groupSortItem)
                && StringUtils.equals(sortItem, "_split_")))
        {
            return false;
        }
        if (serial != codeRuleGroup.getMaximum())
        {
            return false;
        }
        return true;
    }

    /**
     * Loads break rows for every rule that disallows breaks and all their sort items in one query.
     * The filter is the cross product of ids and sort items, so a row may pair one group's rule
     * with another group's sort item; isNeedConsumeBroken checks each pair again.
     */
    private DynamicObject[] getIntermitnos(List<CodeRuleGroup> codeRuleGroupList)
    {
        Set<String> codeRuleIds = new HashSet<>(4);
        Set<String> sortItems = new HashSet<>(4);
        for (CodeRuleGroup codeRuleGroup : codeRuleGroupList)
        {
            CodeRuleInfo codeRuleInfo = codeRuleGroup.getCodeRuleInfo();
            if (Boolean.FALSE.equals(codeRuleInfo.getIsNonBreak()))
            {
                continue;
            }
            codeRuleIds.add(codeRuleInfo.getId());
            String sortItem = codeRuleGroup.getSortItem();
            if (StringUtils.isBlank(sortItem))
            {
                sortItem = "_split_";
            }
            sortItems.add(sortItem);
        }
        QFilter filter = new QFilter("coderuleid", "in", codeRuleIds)
                .and(new QFilter("sortitemvalue", "in", sortItems));
        return BusinessDataServiceHelper.load("bos_coderule_intermitno",
                "id,coderuleid,sortitemvalue,serial", new QFilter[] {filter});
    }

    /**
     * Deletes break rows by FID with one batch statement in a new transaction. The update counts
     * are turned into text such as [1, 1]. The method returns false when that text contains the
     * character 0, as in [1, 0], and true otherwise. An exception marks the transaction for
     * rollback, is logged with the ids, and yields false.
     */
    private boolean deleteIntermitnoById(List<String> intermitnoIdList)
    {
        String sql = "delete from T_CR_IntermitNO where FID = ?";
        List<Object[]> deleteParamsList = new ArrayList<>(intermitnoIdList.size());
        for (String fid : intermitnoIdList)
        {
            Object[] params = {fid};
            deleteParamsList.add(params);
        }
        // 先开启一个新事务，如果这个新事务发生报错了还能回滚
        TXHandle txHandle = TX.requiresNew();
        try
        {
            int[] delResult = DB.executeBatch(DBRoute.basedata, sql, deleteParamsList);
            String delResultStr = Arrays.toString(delResult);
            logger.info("删除断号的结果是：" + delResultStr);
            if (delResultStr.isEmpty() || delResultStr.contains("0"))
            {
                return false;
            }
            return true;
        }
        catch (Exception ex)
        {
            logger.error("deleteBrokenById#删除断号发生异常，要删除的断号集合为：" + intermitnoIdList);
            txHandle.markRollback();
        }
        finally
        {
            if (txHandle != null)
            {
                txHandle.close();
            }
        }
        return false;
    }

    @SdkInternal
    public void testJUnit()
    {

    }

}
