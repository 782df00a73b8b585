/*
 * Works out the serial-number part of code-rule numbers and builds the pieces around it.
 * getValueStrings walks a rule's entries in order and renders each one from the business data. It
 * returns three strings: the segment (sort-item) key, the visible text before the serial entry,
 * and the visible text after it. getRecycleNumber cuts that prefix and suffix off an existing
 * number, then checks the remainder against the serial entry's length and the rule's
 * fill-with-zero and auto-increase flags. It returns the remainder, or "-1" when the number does
 * not fit the rule. Other helpers pad or cut entry values, pad new serials, build lock keys and
 * read the main organization.
 */
package kd.bos.coderule.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.UUID;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CodeRuleSerialNumUtil {
	/**
	 * Attribute-type codes, compared as strings with each entry's getAttributeType. They choose
	 * how getValueStrings renders an entry and whether formatString may pad or cut it.
	 */
	private static final String TYPE_FIX_TEXT = "1";                                                        //自定义文本
	private static final String TYPE_DATE_FIELD = "2";                                                      //日期字段
	private static final String TYPE_ITEM_FIELD = "8";                                                      //自定义字段
	private static final String TYPE_SYSTEM_TIME_FIELD = "9";                                               //系统日期
	private static final String TYPE_RANDOM_NUMBER = "10";                                                  //随机数
	private static final String TYPE_SEQ = "16";                                                            //流水号
	private static final String TYPE_LIST_FIELD = "64";                                                     //列表字段
	private static final String CHECK_CODE = "128";                                                         //校验码
	/**
	 * Only entries whose usage mode equals this value are padded or truncated by formatString.
	 */
	private static final String ATT_USING_MODE_CUT = "4";                                                   //截断
	private static final String ERRCODE_CODERULE = "ErrCode_CodeRule";                                      //错误代码
	/**
	 * Prefix put in front of every key returned by getDLockKey.
	 */
	private static final String BAS_CODERULE = "bas/coderule/";
	private static final Log logger = LogFactory.getLog(CodeRuleSerialNumUtil.class);

	/**
	 * Rebuilds the prefix, suffix and segment key from the rule and the current data, then strips
	 * them from number. The DTO carries either the serial part or "-1", together with the segment
	 * key.
	 */
	public static CodeRuleNumberDTO getSerialNumberWithoutSplitSign(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo, String number) {
		String[] valueStrings = getValueStrings(codeRuleInfo, dataInfo, number);
		String sortItemValue = getStringFromArray(valueStrings, 0);
		String beforeSNNumber = getStringFromArray(valueStrings, 1);
		String afterSNNumber = getStringFromArray(valueStrings, 2);

		logger.info("[CodeRule]获取流水号编码规则：" + codeRuleInfo.getId()
				+ "，依据：" + sortItemValue
				+ "，编号前半段：" + beforeSNNumber
				+ "，编号后半段：" + afterSNNumber);

		String serialNumber = getRecycleNumber(number, beforeSNNumber, afterSNNumber, codeRuleInfo, dataInfo.getDataEntityType().getName());
		return new CodeRuleNumberDTO(serialNumber, sortItemValue);
	}

	/**
	 * getValueStrings always returns three elements, so this yields null only for an out-of-range
	 * index. getRecycleNumber turns a null prefix or suffix into "".
	 */
	private static String getStringFromArray(String[] valueStrings, int index) {
		if (index < valueStrings.length) {
			return valueStrings[index];
		}
		return null;
	}

	public static String getRecycleNumber(String number, String beforeSNNumber, String afterSNNumber, CodeRuleInfo codeRuleInfo, String entityNum) {
		logger.info("[CodeRule]解析的编号：" + number
				+ "，编号前半段：" + beforeSNNumber
				+ "，编号后半段：" + afterSNNumber);

		// "-1" is the sentinel for "number does not belong to this rule"; every early return gives
		// it back.
		String serialNumber = "-1";
		boolean dateIsBefore = false;
		boolean dateIsAfter = false;

		// Both values are entry seq numbers, or -1 when no such entry exists. Only TYPE_DATE_FIELD
		// counts as a date here; system-time entries do not.
		int creIndex = getSerialNumberIndex(codeRuleInfo);
		int dateIndex = getDateIndex(codeRuleInfo);
		beforeSNNumber = beforeSNNumber == null ? "" : beforeSNNumber;
		afterSNNumber = afterSNNumber == null ? "" : afterSNNumber;

		// The date-aware path is taken only when the serial entry's seq is above 0 and a
		// date-field entry exists. A serial seq of 0 falls through to the plain value match in the
		// else branch.
		if (creIndex > 0 && dateIndex >= 0) {
			try {
				// A serial entry after the date means the date text sits in the prefix; otherwise
				// it sits in the suffix.
				if (creIndex > dateIndex) {
					dateIsBefore = true;
				} else {
					dateIsAfter = true;
				}

				String modelNumber = null;

				if (dateIsBefore) {
					// The number must be strictly longer than the prefix, or else nothing is left
					// for the serial, and "-1" is returned.
					if (number.length() <= beforeSNNumber.length()) {
						return serialNumber;
					}
					modelNumber = number.substring(beforeSNNumber.length());
				}

				if (dateIsAfter) {
					if (number.length() <= afterSNNumber.length()) {
						return serialNumber;
					}
					modelNumber = number.substring(number.length() - afterSNNumber.length());
				}

				if (!number.contains(modelNumber)) {
					return serialNumber;
				}
			} catch (StringIndexOutOfBoundsException e) {
				return serialNumber;
			}

			// The prefix and suffix were built from today's data, so without this bill parameter
			// the date path compares lengths only. Numbers from another date still yield a serial.
			// When the parameter is present and true, the components must also match by value.
			Optional<Object> daterecycletype = CodeRuleSystemParam.getBillParam(entityNum, "daterecycletype");
			if (daterecycletype.isPresent() && (Boolean) daterecycletype.get()) {
				logger.info("[CodeRule]单据参数已开启编码回收时日期字段按值匹配：" + entityNum);
				boolean match = CodeRuleNumberCheckUtil.checkNumberComponents(number, beforeSNNumber, afterSNNumber);
				if (!match) {
					return serialNumber;
				}
			}
		} else {
			// With no usable date entry, the prefix and suffix must match the number by value
			// before any cutting.
			boolean match = CodeRuleNumberCheckUtil.checkNumberComponents(number, beforeSNNumber, afterSNNumber);
			if (!match) {
				return serialNumber;
			}
		}

		// replaceAll with the regex "\\\\" removes each single backslash character. Lengths are
		// therefore counted without them; for example, a prefix AB\- becomes AB- (3 characters).
		if (number.indexOf('\\') != -1) {
			number = number.replaceAll("\\\\", "");
		}

		if (beforeSNNumber.indexOf('\\') != -1) {
			beforeSNNumber = beforeSNNumber.replaceAll("\\\\", "");
		}

		if (afterSNNumber.indexOf('\\') != -1) {
			afterSNNumber = afterSNNumber.replaceAll("\\\\", "");
		}

		// Both orders strip the same text by length. The try turns a number shorter than prefix
		// plus suffix into "-1".
		if (dateIsBefore || dateIsAfter) {
			try {
				// Example: prefix "PO-", suffix "" and number "PO-0007" leave "0007".
				if (dateIsBefore) {
					number = number.substring(beforeSNNumber.length());
					if (afterSNNumber.length() > 0) {
						number = number.substring(0, number.length() - afterSNNumber.length());
					}
				}
				if (dateIsAfter) {
					number = number.substring(0, number.length() - afterSNNumber.length());
					if (beforeSNNumber.length() > 0) {
						number = number.substring(beforeSNNumber.length());
					}
				}
			} catch (StringIndexOutOfBoundsException e) {
				return serialNumber;
			}
		} else {// 前后都没有“日期类型
			// These cuts sit outside any try; they are reached only after checkNumberComponents
			// accepted the number.
			number = number.substring(beforeSNNumber.length());
			number = number.substring(0, number.length() - afterSNNumber.length());
		}

		logger.info("[CodeRule]编号截取前后部分后的流水号部分：" + number);

		// Each TYPE_SEQ entry's length is checked against the cut text. Text that is not numeric
		// or overflows a long gives "-1" through the NumberFormatException catch.
		for (int i = 0; i < codeRuleInfo.getRuleEntry().size(); i++) {
			if (TYPE_SEQ.equals(codeRuleInfo.getRuleEntry().get(i).getAttributeType())) {
				int length = codeRuleInfo.getRuleEntry().get(i).getLength();
				try {
					long longNumber = Long.parseLong(number);
					int longNumberLength = String.valueOf(longNumber).length();
					// With zero fill, the text must equal the configured length. Example with
					// length 4: "0007" passes and "007" fails. With auto-increase on and the text
					// longer than the length, it must have no leading zeros, so "10000" passes and
					// "010000" fails.
					if (codeRuleInfo.isFillWithZero()) {
						boolean isCheckAutoIncrLength = codeRuleInfo.getAutoIncrLength() && number.length() > length;
						if ((isCheckAutoIncrLength && number.length() != longNumberLength) || (!isCheckAutoIncrLength && length != number.length())) {
							logger.info("[CodeRule]流水号不符合编码规则流水号长度：" + length + "，流水号：" + number + "，自动补位：" + codeRuleInfo.getAutoIncrLength());
							return "-1";
						}
					} else {
						// Without zero fill, the text must have no leading zeros and be at most
						// length characters, unless auto-increase lifts the length limit. With
						// length 4, "7" passes, "0007" fails, and "12345" fails unless
						// auto-increase is on.
						if (!(number.length() == longNumberLength &&
								(number.length() <= length || codeRuleInfo.getAutoIncrLength()))) {
							logger.info("[CodeRule]编码规则已关闭用0补位，流水号格式不符合：" + number + "，转换后流水号：" + longNumber + "，自动补位：" + codeRuleInfo.getAutoIncrLength());
							return "-1";
						}
					}
				} catch (NumberFormatException e) {
					logger.info("[CodeRule]流水号转换异常：" + number);
					return "-1";
				}
			}
		}

		serialNumber = number;
		return serialNumber;
	}

	/**
	 * Variant with no bill-parameter check. In the date case the prefix and suffix are never
	 * matched by value. Otherwise they only need to occur somewhere in number (indexOf), not at
	 * its ends.
	 */
	public static String getRecycleNumber(String number, String beforeSNNumber, String afterSNNumber, CodeRuleInfo codeRuleInfo) {
		String serialNumber = "-1";
		boolean dateIsBefore = false;
		boolean dateIsAfter = false;

		int creIndex = getSerialNumberIndex(codeRuleInfo);
		int dateIndex = getDateIndex(codeRuleInfo);

		// Same placement rule as the other overload: a serial seq above 0 and a date-field entry
		// select the date path.
		if (creIndex > 0 && dateIndex >= 0) {
			try {
				if (creIndex > dateIndex) {
					dateIsBefore = true;
				} else {
					dateIsAfter = true;
				}
				if (dateIsBefore || dateIsAfter) {
					String modelnumber = null;
					if (dateIsBefore) {
						if (number.length() <= beforeSNNumber.length()) {
							return serialNumber;
						}
						modelnumber = number.substring(beforeSNNumber.length(), number.length());
					}
					if (dateIsAfter) {
						if (number.length() <= afterSNNumber.length()) {
							return serialNumber;
						}
						modelnumber = number.substring(number.length() - afterSNNumber.length(), number.length());
					}
					if (number.indexOf(modelnumber) < 0) {
						return serialNumber;
					}
				}
			} catch (StringIndexOutOfBoundsException e) {
				return serialNumber;
			}
			// Null prefix and suffix become "" here, after the date checks above have already used
			// them.
			beforeSNNumber = beforeSNNumber == null ? "" : beforeSNNumber;
			afterSNNumber = afterSNNumber == null ? "" : afterSNNumber;
		} else {
			beforeSNNumber = beforeSNNumber == null ? "" : beforeSNNumber;
			afterSNNumber = afterSNNumber == null ? "" : afterSNNumber;
			// An empty prefix or suffix always passes, since indexOf("") is 0.
			if (number.indexOf(beforeSNNumber) < 0) {
				return serialNumber;
			}
			if (number.indexOf(afterSNNumber) < 0) {
				return serialNumber;
			}
		}
		if (number.indexOf('\\') != -1) {
			number = number.replaceAll("\\\\", "");
		}
		if (beforeSNNumber.indexOf('\\') != -1) {
			beforeSNNumber = beforeSNNumber.replaceAll("\\\\", "");
		}
		if (afterSNNumber.indexOf('\\') != -1) {
			afterSNNumber = afterSNNumber.replaceAll("\\\\", "");
		}
		// Cuts by length exactly as in the other overload. A number too short for the prefix and
		// suffix gives "-1".
		if (dateIsBefore || dateIsAfter) {
			try {
				if (dateIsBefore) {
					logger.info("CodeRuleServiceImp: dateIsBefore: " +
							"beforeSNNumber is:" + beforeSNNumber + " number is:" + number);
					number = number.substring(beforeSNNumber.length(), number.length());
					if (afterSNNumber != null && afterSNNumber.length() > 0) {
						logger.info("CodeRuleServiceImp: number is:" + number
								+ " afterSNNumber is:" + afterSNNumber);
						number = number.substring(0, number.length() - afterSNNumber.length());
					}
				}
				if (dateIsAfter) {
					logger.info("CodeRuleServiceImp: dateIsAfter: " +
							"number is:" + number + " afterSNNumber is:" + afterSNNumber);
					number = number.substring(0, number.length() - afterSNNumber.length());
					if (beforeSNNumber != null && beforeSNNumber.length() > 0) {
						logger.info("CodeRuleServiceImp: number is:" + number + " beforeSNNumber is:" + beforeSNNumber);
						number = number.substring(beforeSNNumber.length());
					}
				}
			} catch (StringIndexOutOfBoundsException e) {
				return serialNumber;
			}
		} else {
			logger.info("CodeRuleServiceImp: else beforeSNNumber is:" + beforeSNNumber);
			// These cuts sit outside any try, and the indexOf checks above do not fix where the
			// prefix and suffix lie.
			number = number.substring(beforeSNNumber.length());
			logger.info("CodeRuleServiceImp: else number is: " + number +
					" else afterSNNumber is:" + afterSNNumber);
			number = number.substring(0, number.length() - afterSNNumber.length());
		}
		// Applies the same length and leading-zero rules as the other overload.
		for (int i = 0; i < codeRuleInfo.getRuleEntry().size(); i++) {
			if (TYPE_SEQ.equals(codeRuleInfo.getRuleEntry().get(i).getAttributeType())) {
				int length = codeRuleInfo.getRuleEntry().get(i).getLength();
				try {
					long longNumber = Long.parseLong(number);
					int longNumberLength = String.valueOf(longNumber).length();
					if (codeRuleInfo.isFillWithZero()) {
						boolean isCheckAutoIncrLength = codeRuleInfo.getAutoIncrLength() && number.length() > length;
						if ((isCheckAutoIncrLength && number.length() != longNumberLength) || (!isCheckAutoIncrLength && length != number.length())) {
							logger.info("[CodeRule.getRecycleNumber]流水号不符合编码规则流水号长度：" + length + "，流水号：" + number + "，自动补位：" + codeRuleInfo.getAutoIncrLength());
							return "-1";
						}
					} else {
						if (!(number.length() == longNumberLength &&
								(number.length() <= length || codeRuleInfo.getAutoIncrLength()))) {
							logger.info("[CodeRule.getRecycleNumber]编码规则已关闭用0补位，流水号格式不符合：" + number + "，转换后流水号：" + longNumber + "，自动补位：" + codeRuleInfo.getAutoIncrLength());
							return "-1";
						}
					}
				} catch (NumberFormatException e) {
					logger.info("getRecycleNumber.NumberFormatException:number -> " + number);
					return "-1";
				}
			}
		}
		serialNumber = number;
		return serialNumber;
	}

	/**
	 * Seq number of the first serial entry in list order, or -1 if the rule has none.
	 */
	private static int getSerialNumberIndex(CodeRuleInfo codeRuleInfo) {
		int index = -1;
		for (CodeRuleEntryInfo entry : codeRuleInfo.getRuleEntry()) {
			if (TYPE_SEQ.equals(entry.getAttributeType())) {
				index = entry.getSeq();
				break;
			}
		}
		return index;
	}

	/**
	 * Seq number of the first date-field entry in list order, or -1 if the rule has none.
	 */
	private static int getDateIndex(CodeRuleInfo codeRuleInfo) {
		int index = -1;
		for (CodeRuleEntryInfo entry : codeRuleInfo.getRuleEntry()) {
			if (TYPE_DATE_FIELD.equals(entry.getAttributeType())) {
				index = entry.getSeq();
				break;
			}
		}
		return index;
	}

	/**
	 * Renders all entries but returns only the segment key, the text that separates serial
	 * sequences.
	 */
	public static String getSortItemValue(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo, String number) {
		String[] valueStrings = getValueStrings(codeRuleInfo, dataInfo, number);
		return getStringFromArray(valueStrings, 0);
	}

	/**
	 * Entries before the first serial entry build the prefix; the serial entry and later ones
	 * build the suffix. The serial entry's own split sign is appended while before is still true,
	 * so it ends up in the prefix. Invisible entries add nothing to either side but may still add
	 * to the segment key.
	 */
	private static String[] getValueStrings(CodeRuleInfo codeRuleInfo, DynamicObject dataInfo, String number) {
		StringBuilder sortValue = new StringBuilder();
		StringBuilder sbCodeRuleBefore = new StringBuilder();
		StringBuilder sbCodeRuleAfter = new StringBuilder();
		boolean before = true;
		String entryValue = "";
		for (CodeRuleEntryInfo codeRuleEntry : codeRuleInfo.getRuleEntry()) {
			boolean isVisable = codeRuleEntry.getVisable();
			// Links each entry back to its rule as a side effect on the passed entries.
			codeRuleEntry.setCodeRuleInfo(codeRuleInfo);
			if (isVisable) {
				if (before) {
					if (codeRuleEntry.getIsSplitSign()) {
						sbCodeRuleBefore.append(codeRuleEntry.getSplitSign());
					}
				} else {
					if (codeRuleEntry.getIsSplitSign()) {
						sbCodeRuleAfter.append(codeRuleEntry.getSplitSign());
					}
				}
			}
			// Random-number and list-field entries render as "" here, so they add nothing to the
			// prefix, suffix or key.
			entryValue = "";
			switch (codeRuleEntry.getAttributeType()) {
				case TYPE_FIX_TEXT:
					entryValue = codeRuleEntry.getFormat();
					break;
				case TYPE_SYSTEM_TIME_FIELD:
					entryValue = getSystemDateEntry(codeRuleEntry);
					break;
				case TYPE_SEQ:
					entryValue = "";
					before = false;
					break;
				case TYPE_DATE_FIELD:
					entryValue = getDateEntry(codeRuleEntry, dataInfo);
					break;
				case TYPE_ITEM_FIELD:
					entryValue = getItemEntry(codeRuleEntry, dataInfo);
					break;
				// A check-code entry takes the last character of the given number; with a blank
				// number it renders "".
				case CHECK_CODE:
					if (StringUtils.isNotBlank(number)) {
						entryValue = number.substring(number.length() - 1);
					}
					break;
				case TYPE_LIST_FIELD:
				default:
					break;
			}
			entryValue = formatString(codeRuleEntry, entryValue);
			// Sort-item values are joined with "_split_"; for example, items rendering "A" and "B"
			// give "A_split_B".
			if (!TYPE_SEQ.equals(codeRuleEntry.getAttributeType())) {
				if (codeRuleEntry.getIsSortItem()) {
					sortValue.append(entryValue);
					sortValue.append("_split_");
				}
			}

			if (isVisable) {
				if (before) {
					sbCodeRuleBefore.append(entryValue);
				} else {
					sbCodeRuleAfter.append(entryValue);
				}
			}
		}
		String sortValueItem = sortValue.toString();
		// Removes the one trailing separator left by the loop.
		if (sortValueItem.endsWith("_split_")) {
			sortValueItem = sortValueItem.substring(0, sortValueItem.lastIndexOf("_split_"));
		}
		return new String[]{sortValueItem, sbCodeRuleBefore.toString(), sbCodeRuleAfter.toString()};
	}

	/**
	 * Formats the entry's date field with the entry's pattern. When getDate returns null,
	 * Long.valueOf throws. Any failure, including that one, falls back to formatting the current
	 * time.
	 */
	public static String getDateEntry(CodeRuleEntryInfo codeRuleEntry, DynamicObject dataInfo) {
		String dateTimeFormat = codeRuleEntry.getFormat();
		SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat);
		try {
			String date = getDate(codeRuleEntry, dataInfo);
			return formatter.format(Long.valueOf(date));
		} catch (Exception e) {
			logger.info("[编码规则]传入的业务日期有误, 检查是否正确传入. " + e.getMessage());
			return formatter.format(new Date());
		}
	}

	public static String getSystemDateEntry(CodeRuleEntryInfo codeRuleEntry) {
		String dateTimeFormat = codeRuleEntry.getFormat();
		SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat);
		return formatter.format(new Date());
	}

	/**
	 * Any failure, such as a length above the 32 hex digits of a UUID, is wrapped in a KDException
	 * with the code-rule error code.
	 */
	public static String getRandomNumber(int length) {
		try {
			return getSimpleRandomString(length);
		} catch (Exception e) {
			logger.info("[CodeRuleUtil][getRandomNumber]随机码生成异常");
			throw new KDException(new ErrorCode(ERRCODE_CODERULE, e.getMessage()));
		}
	}

	private static String getSimpleRandomString(int length) {
		// Takes the first length hex digits of a random UUID with the dashes removed, in upper
		// case.
		String str = UUID.randomUUID().toString().replaceAll("-", "");
		str = str.substring(0, length).toUpperCase();
		return str;
	}

	/**
	 * Returns the date as epoch milliseconds in text form, or null. For a dotted path, only the
	 * first two parts are read, and the first must resolve to a DynamicObject. A second part of
	 * "name" returns the localized name in the current language instead of a time.
	 */
	private static String getDate(CodeRuleEntryInfo codeRuleEntry, DynamicObject dataInfo) {
		String propertyName = codeRuleEntry.getValueAtribute();
		if (propertyName.contains(".")) { // 一对一字段
			String basedataName = codeRuleEntry.getValueAtribute().split("\\.")[0];
			DynamicObject baseDataInfo;
			Object baseDataInfoObj = getAttributeObject(dataInfo, basedataName);
			if (baseDataInfoObj instanceof DynamicObject) {
				baseDataInfo = (DynamicObject) baseDataInfoObj;
			} else {
				return null;
			}
			String baseDataString = null;
			String subBasedataName = codeRuleEntry.getValueAtribute().split("\\.")[1];
			if ("name".equals(subBasedataName)) {
				ILocaleString name = (ILocaleString) baseDataInfo.get(subBasedataName);
				baseDataString = name.get(Lang.get().toString());
			} else {
				Object subBaseDataInfoObj = getAttributeObject(baseDataInfo, subBasedataName);
				if (subBaseDataInfoObj instanceof Date) {
					baseDataString = String.valueOf(((Date) subBaseDataInfoObj).getTime());
				} else {
					logger.info("CodeRuleUtil[subBaseDataInfoObj]基础资料类型为空,或获取到的不是日期对象");
					return null;
				}
			}
			return baseDataString;
		}
		Object baseDataObj = getAttributeObject(dataInfo, propertyName);
		if (baseDataObj instanceof Date) {
			return String.valueOf(((Date) baseDataObj).getTime());
		}
		logger.info("CodeRuleUtil[baseDataObj]基础资料类型为空,或获取到的不是日期对象");
		return null;
	}

	/**
	 * Renders a one-part or two-part field path as text. Localized strings use the current
	 * language, dates use yyyyMMdd, and any other value uses toString. Any exception, including
	 * the one thrown for paths of three or more parts, is logged and yields "".
	 */
	public static String getItemEntry(CodeRuleEntryInfo codeRuleEntry, DynamicObject dataInfo) {
		if (dataInfo == null) {
			return "";
		}
		String baseDataString = null;
		String[] arrAttributeKey;
		String valueAttribute = codeRuleEntry.getValueAtribute();
		try {
			arrAttributeKey = valueAttribute.split("\\.");
			if (arrAttributeKey.length == 1) {
				String basedataName = valueAttribute;
				Object attributeObject = getAttributeObject(dataInfo, basedataName);
				if (attributeObject != null) {
					if (attributeObject instanceof ILocaleString) {//以语言为优先
						ILocaleString name = (ILocaleString) attributeObject;
						baseDataString = name.get(Lang.get().toString());
					} else if (attributeObject instanceof Date) {
						Date date = (Date) attributeObject;
						SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMdd");
						baseDataString = sdf.format(date);
					} else {
						baseDataString = attributeObject.toString();
					}
				}
			} else if (arrAttributeKey.length == 2) {
				// If the first part holds a DynamicObject, the second part is read from it.
				// Otherwise the value is taken as a primary key, and the base-data entity named by
				// the BasedataProp is loaded with only that field.
				String basedataName = valueAttribute.split("\\.")[0];
				DynamicObject baseDataInfo = null;
				Object attributeObject = getAttributeObject(dataInfo, basedataName);
				Object pkId = null;
				if (attributeObject == null) {
					return "";
				} else if (attributeObject instanceof DynamicObject) {
					baseDataInfo = (DynamicObject) attributeObject;
				} else {
					pkId = attributeObject;
				}
				String subBasedataName = valueAttribute.split("\\.")[1];
				Object subAttributeObject = null;
				if (baseDataInfo != null) {
					subAttributeObject = getAttributeObject(baseDataInfo, subBasedataName);
				} else {
					IDataEntityProperty iDataEntityProperty = dataInfo.getDataEntityType().getProperties().get(basedataName);
					// A plain value on a property that is not a base-data reference has no entity
					// to load from, so the result is "".
					if (!(iDataEntityProperty instanceof BasedataProp)) {
						return "";
					}
					String entityNum = ((BasedataProp) iDataEntityProperty).getBaseEntityId();
					DynamicObject dot = BusinessDataServiceHelper.loadSingle(pkId, entityNum, subBasedataName);
					subAttributeObject = dot.get(subBasedataName);
				}

				if (subAttributeObject == null) {

				} else if (subAttributeObject instanceof ILocaleString) {//以语言为优先
					ILocaleString name = (ILocaleString) subAttributeObject;
					baseDataString = name.get(Lang.get().toString());
				} else if (subAttributeObject instanceof Date) {
					Date date = (Date) subAttributeObject;
					SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMdd");
					baseDataString = sdf.format(date);
				} else {
					baseDataString = subAttributeObject.toString();
				}
			} else {
				throw new KDException(new ErrorCode(ERRCODE_CODERULE, ResManager.loadKDString("判断逻辑存在问题...", "CodeRuleSerialNumUtil_0", "bos-coderule", new Object[0])));
			}
		} catch (Exception e) {
			logger.info("getItemEntry 发生异常:", e);
		}

		if (baseDataString == null) {
			return "";
		} else {
			return baseDataString;
		}
	}

	/**
	 * Only entry types outside the listed ones, such as custom and list fields, and only in cut
	 * mode, are padded or truncated. Padding needs a non-empty fill string; it repeats whole
	 * copies, then adds a leading piece of it. Example with length 7, value "AB" and fill "xy": 5
	 * characters are needed, giving "ABxyxyx" when addstyle is true and "xxyxyAB" when false.
	 */
	public static String formatString(CodeRuleEntryInfo codeRuleEntry, String initStr) {
		if (TYPE_FIX_TEXT.equals(codeRuleEntry.getAttributeType()) ||
				TYPE_DATE_FIELD.equals(codeRuleEntry.getAttributeType()) ||
				TYPE_SEQ.equals(codeRuleEntry.getAttributeType()) ||
				CHECK_CODE.equals(codeRuleEntry.getAttributeType()) ||
				TYPE_SYSTEM_TIME_FIELD.equals(codeRuleEntry.getAttributeType()) ||
				TYPE_RANDOM_NUMBER.equals(codeRuleEntry.getAttributeType())) {
			return initStr;
		}
		if (!ATT_USING_MODE_CUT.equals(codeRuleEntry.getAttUsingMode())) {
			return initStr;
		}
		if (StringUtils.isBlank(initStr)) {
			initStr = "";
		}
		if (codeRuleEntry.getLength() > 0 && codeRuleEntry.getLength() > initStr.length()) {
			if (codeRuleEntry.getAddchar() != null && codeRuleEntry.getAddchar().length() > 0) {
				int fillNumber = codeRuleEntry.getLength() - initStr.length();

				if (codeRuleEntry.getAddstyle()) {
					int fillSignLength = codeRuleEntry.getAddchar().length();
					StringBuilder sbInitStr = new StringBuilder(initStr);
					for (int i = 0; i < fillNumber / fillSignLength; i++) {
						sbInitStr.append(codeRuleEntry.getAddchar());
					}
					initStr = sbInitStr.toString();
					if (fillNumber % fillSignLength > 0) {
						initStr += codeRuleEntry.getAddchar().substring(0, fillNumber % fillSignLength);
					}
				} else {
					int fillSignLength = codeRuleEntry.getAddchar().length();
					int fillCount = fillNumber / fillSignLength;
					StringBuilder sbInitStr = new StringBuilder(fillCount);
					for (int i = 0; i < fillCount; i++) {
						sbInitStr.append(codeRuleEntry.getAddchar());
					}
					initStr = sbInitStr.append(initStr).toString();
					if (fillNumber % fillSignLength > 0) {
						initStr = codeRuleEntry.getAddchar().substring(0, fillNumber % fillSignLength) + initStr;
					}
				}
			}
		} else if (codeRuleEntry.getLength() > 0 && codeRuleEntry.getLength() < initStr.length()) {
			if (codeRuleEntry.getAddchar() != null && codeRuleEntry.getAddchar().length() > 0) {
				if (codeRuleEntry.getCutstyle()) {
					initStr = initStr.substring(0, codeRuleEntry.getLength());
				} else {
					initStr = initStr.substring(initStr.length() - codeRuleEntry.getLength(), initStr.length());
				}
			}
		}
		return initStr;
	}

	/**
	 * Reads a field from the object when its type declares the property. Otherwise it loads the
	 * record by primary key with only that field and reads it from the result. A null object gives
	 * null.
	 */
	public static Object getAttributeObject(DynamicObject dataInfo, String basedataFieldKey) {
		if (dataInfo == null) {
			return null;
		}
		String entityNum = dataInfo.getDataEntityType().getName();
		Object attribute = null;
		if (dataInfo.getDataEntityType().getProperties().get(basedataFieldKey) == null) {
			DynamicObject dot = BusinessDataServiceHelper.loadSingle(dataInfo.getPkValue(), entityNum, basedataFieldKey);
			attribute = dot.get(basedataFieldKey);
		} else if (dataInfo.get(basedataFieldKey) != null) {
			attribute = dataInfo.get(basedataFieldKey);
		}
		return attribute;
	}

	/**
	 * Defaults: zero fill on, auto-increase off.
	 */
	public static String addChar(CodeRuleEntryInfo codeRuleEntry, String serialNumber, String name) {
		return addChar(codeRuleEntry, serialNumber, name, true);
	}

	public static String addChar(CodeRuleEntryInfo codeRuleEntry, String serialNumber, String name, boolean isFillWithZero) {
		return addChar(codeRuleEntry, serialNumber, name, isFillWithZero, false);
	}

	/**
	 * Pads a new serial to the entry length. The fill string is repeated addLength times, before
	 * the serial when addstyle is true and after it when false. A blank fill string means "0"; for
	 * example, length 4, serial "7" and addstyle true give "0007". A serial longer than the length
	 * throws unless auto-increase is on, in which case it is returned unchanged.
	 */
	public static String addChar(CodeRuleEntryInfo codeRuleEntry, String serialNumber, String name, boolean isFillWithZero, boolean isAutoIncrLength) {
		int addLength = codeRuleEntry.getLength() - serialNumber.length();
		//当设置流水号超过设置长度时抛异常提示可修改编码规则的流水号长度且开启超过设置长度自动升位。
		if (addLength < 0 && !isAutoIncrLength) {
			throw new KDException(new ErrorCode(ERRCODE_CODERULE,
					String.format(ResManager.loadKDString("当前规则“%s”的流水号已经用完，请前往编码规则修改流水号长度或者开启流水号的“超过设置长度时自动升位”参数。",
							"CodeRuleSerialNumUtil_1", "bos-coderule", new Object[0]), name)));
		}
		if (addLength > 0 && isFillWithZero) {
			String addChar = "";
			// 未配置补位符时，默认用0补位
			if (codeRuleEntry.getAddchar().trim().length() == 0) {
				addChar = "0";
			} else {
				addChar = codeRuleEntry.getAddchar();
			}
			StringBuilder sb = new StringBuilder();
			if (codeRuleEntry.getAddstyle()) {
				for (int i = 0; i < addLength; i++) {
					sb.append(addChar);
				}
				sb.append(serialNumber);
			} else {
				sb.append(serialNumber);
				for (int i = 0; i < addLength; i++) {
					sb.append(addChar);
				}
			}
			return sb.toString();
		} else {
			return serialNumber;
		}
	}


	/*
	 * 生成示例（第一次编号）
	 */
	public static String generateExampleSerialNumber(final CodeRuleInfo codeRuleInfo, final String serialNumber) {
		// Pads the given serial using the first serial entry and the rule's fill and auto-increase
		// flags. Returns "" for a null rule or a rule without a serial entry.
		String exampleSerialNumber = "";
		if (null == codeRuleInfo) {
			return exampleSerialNumber;
		}
		for (CodeRuleEntryInfo codeRuleEntryInfo : codeRuleInfo.getRuleEntry()) {
			if (CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr().equals(codeRuleEntryInfo.getAttributeType())) {
				return CodeRuleSerialNumUtil.addChar(codeRuleEntryInfo, serialNumber, codeRuleInfo.getName(), codeRuleInfo.isFillWithZero(), codeRuleInfo.isAutoIncrLength());
			}
		}
		return exampleSerialNumber;
	}

	/**
	 * 获取分布式锁业务主键，由编码规则和分段依据组成
	 *
	 * @param codeRuleInfo  编码规则
	 * @param sortItemValue 分段依据
	 * @return 分布式锁业务主键
	 */
	public static String getDLockKey(final CodeRuleInfo codeRuleInfo, final String sortItemValue) {
		// The key is the rule id followed by the segment key. If it ends with "/", every "/" is
		// removed, not only the last one. Example: id "R1" and segment "A/B/" give
		// "bas/coderule/R1AB".
		String codeRuleID = codeRuleInfo.getId();
		String seqSegmentEntryID = "";
		String dLockKey = (codeRuleID + seqSegmentEntryID + sortItemValue).intern();
		if (dLockKey.endsWith("/")) {
			dLockKey = dLockKey.replace("/", "").intern();
		}
		dLockKey = BAS_CODERULE + dLockKey;
		return dLockKey;
	}


	/**
	 * Strips one trailing "_split_" separator, the same trimming getValueStrings applies to the
	 * key.
	 */
	public static String fillSortItem(String sortItem) {
		String newSortItem = sortItem;
		if (sortItem.endsWith("_split_")) {
			newSortItem = sortItem.substring(0, sortItem.lastIndexOf("_split_"));
		}
		return newSortItem;
	}

	/**
	 * Only bill entity types with a main-org field yield a value: the primary key of a referenced
	 * object, or a Long as text. Any other value type gives null, and read errors are logged and
	 * also give null.
	 */
	public static String getMainOrgId(DynamicObject obj) {
		String orgId = null;
		IDataEntityType dataEntityType = obj.getDataEntityType();
		if (dataEntityType instanceof BillEntityType) {
			String mainOrg = ((BillEntityType) dataEntityType).getMainOrg();
			if (mainOrg == null) {
				return orgId;
			}
			try {
				Object orgObj = obj.get(mainOrg);
				if (orgObj != null) {
					if (orgObj instanceof DynamicObject) {
						orgId = String.valueOf(((DynamicObject) orgObj).getPkValue());
					} else if (orgObj instanceof Long) {
						orgId = String.valueOf(orgObj);
					}
				}
			} catch (Exception e) {
				logger.info(e.getMessage());
			}
		}
		return orgId;
	}

	public void testJUnit() {
	}
}
