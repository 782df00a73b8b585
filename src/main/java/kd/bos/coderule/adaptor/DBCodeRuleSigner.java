/*
 * Issues serial numbers for a code rule, counted separately for each code rule id and sort item
 * value, while holding a distributed lock named after that pair. The current maximum comes from
 * CodeRuleCache, or from table T_CR_MaxSerial when the cache is blank or holds the "DATA_LOADED"
 * marker, and a zero row is saved on first use. The maximum advances by the entry's step, is
 * written to the cache, and is re-read until it matches. Only then is the table updated, so cache
 * and table both end at the last number issued.
 */
package kd.bos.coderule.adaptor;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Types;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.constant.CodeRuleConstant;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.util.CodeRuleInfoBuilder;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DBCodeRuleSigner extends AbstractCodeRuleSigner implements CodeRuleConstant {

	private static final Log logger = LogFactory.getLog(DBCodeRuleSigner.class);

	@Override
	public long signerNumber(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry,
			String sortItem, boolean isReadNumber) {
		String codeRuleID = codeRuleInfo.getId();
		String codeRuleName = codeRuleInfo.getName();
		// The interned id plus sort item is the cache key; signerNumbers and
		// updateMaxNumber(CodeRuleInfo, ...) build the same string, so they share one counter.
		String key = (codeRuleID + sortItem).intern();
		String dLockKey = key;
		// Only when the key ends with "/" are all slashes stripped, and only from the lock name,
		// not the cache key. For example, "R1a/b/" locks as "R1ab" but is cached as "R1a/b/".
		if (dLockKey.endsWith("/")) {
			dLockKey = dLockKey.replace("/", "").intern();
		}
		long number;
		// The lock is unlocked in the finally block below and is also closed by try-with-resources
		// when the block exits.
		try (DLock dl = DLock.create("bas/coderule/" + dLockKey)) {
			dl.lock();
			try {
				logger.info("CodeRuleServiceImp: 编码规则 " + codeRuleName + " (" + codeRuleID
						+ ") 获得锁 " + "bas/coderule/" + dLockKey);
				long maxNumber = 0;
				String maxSerialNumber = CodeRuleCache.getMaxSerialNumber(key);
				logger.info("CodeRuleServiceImp.getMaxSerialNumber 当前缓存最大号:(" + maxSerialNumber
						+ "), codeRuleID=(" + codeRuleID + ")");
				// A blank value or the "DATA_LOADED" marker means the cache holds no number, so
				// the table row is read or created instead.
				if (StringUtils.isBlank(maxSerialNumber) || "DATA_LOADED".equals(maxSerialNumber)) {
					// 缓存为空，从数据库取最大流水号
					maxNumber = this.getMaxNumber(codeRuleInfo.getId(), sortItem);
				} else {
					maxNumber = Long.parseLong(maxSerialNumber);
				}
				// This lifts the counter to the entry's initial value. With initial 100, step 5
				// and a stored maximum of 0, maxNumber becomes 95, and adding the step gives 100.
				if (maxNumber < codeRuleEntry.getInitial()) {
					// 起始号，大于序列化当前号
					maxNumber = codeRuleEntry.getInitial() - codeRuleEntry.getStep();
				}
				maxNumber += codeRuleEntry.getStep();

				String serialNumber = String.valueOf(maxNumber);
				number = maxNumber;
				// In read mode the next number is only returned, with no write to cache or table,
				// so a later call yields the same number again.
				if (!isReadNumber) {
					logger.info(String.format(
							"CodeRuleServiceImp 编码规则 (%s, %s, %s) 消耗了流水号 (%s)", codeRuleID,
							codeRuleName, sortItem, serialNumber));

					// 尝试更新缓存最大号
					CodeRuleCache.updateMaxSerialNumber(key, serialNumber);
					// 取缓存的最大号， 和 serialNumber 比较
					maxSerialNumber = CodeRuleCache.getMaxSerialNumber(key);
					String errorInfo = String
							.format(ResManager
									.loadKDString(
											"本次比对发现:编码规则 (%1$s，%2$s)的最大号缓存没有更新成功。 newNum:%3$s，oldNum:%4$s",
											"DBCodeRuleSigner_0", "bos-coderule", new Object[0]),
									codeRuleID, codeRuleName, serialNumber, maxSerialNumber);
					// The cache is re-read at most twice, 500 ms apart. On the third mismatch the
					// loop breaks and the check below throws while the lock is still held.
					int loopCount = 0;
					while (!serialNumber.equals(maxSerialNumber)) {
						loopCount++;
						logger.error(errorInfo);
						if (loopCount > 2) {
							break;
						}

						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							logger.error(e);
							// The interrupt flag is restored, and the loop still re-reads the
							// cache.
							Thread.currentThread().interrupt();
						}
						maxSerialNumber = CodeRuleCache.getMaxSerialNumber(key);
					}

					if (!serialNumber.equals(maxSerialNumber)) {
						logger.error(errorInfo);
						throw new KDException(new ErrorCode("ErrCode_CodeRule", errorInfo));
					}
					logger.info(String
							.format("CodeRuleServiceImp 编码规则最大号缓存更新成功 (%s, %s, %s), 最大号 (%s)",
									codeRuleID, codeRuleName, sortItem, serialNumber));

					// The table is written only after the cache confirms the new maximum.
					updateMaxNumber(codeRuleInfo.getId(), sortItem, maxNumber);
				}
				return number;
			} finally {
				logger.info("CodeRuleServiceImp: 编码规则: " + codeRuleName + " (" + codeRuleID
						+ ") 释放锁：" + "bas/coderule/" + dLockKey);
				dl.unlock();
			}
		}
	}

	/**
	 * Returns the stored maximum for the rule and sort item, converted through BigDecimal to long.
	 * If no row exists, it saves a bos_coderule_maxserial object with 0 and returns 0.
	 */
	private long getMaxNumber(String ruleId, String sortItem) {
		final SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter(":FCodeRuleID", Types.VARCHAR, ruleId);
		// A blank sort item is stored as a single space, matching the key that updateMaxNumber
		// uses.
		if (StringUtils.isBlank(sortItem)) {
			sortItem = " ";
		}
		params[1] = new SqlParameter(":FSortItemValue", Types.VARCHAR, sortItem);
		String sql = "SELECT FMaxSerial FROM T_CR_MaxSerial WHERE FCodeRuleID = ? and FSortItemValue = ?";
		final String fnummax = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws Exception {
				if (rs.next()) {
					return rs.getString(1);
				}
				return null;
			}
		});

		// A null result means the query found no row.
		if (fnummax != null) {
			BigDecimal max = new BigDecimal(fnummax);
			logger.info(String.format(
					"CodeRuleServiceImp: 编码规则（%s, %s）从最大号表获取到最大号 %s,", ruleId, sortItem, max));
			return max.longValue();
		}
		// 最大号表不存在数据
		// 首次生成，从0变成第1号
		int initMaxNumber = 0;

		// 构建代码规则最大号TO
		DynamicObject dynaObj = CodeRuleInfoBuilder.buildCodeRuleMaxSerial(ruleId, sortItem,
				initMaxNumber);
		// 首次插入， 同步插入
		SaveServiceHelper.save(
				EntityMetadataCache
						.getDataEntityType("bos_coderule_maxserial"),
				new DynamicObject[] { dynaObj });

		logger.info(String.format("CodeRuleServiceImp: 编码规则（%s, %s）第一次插入最大号表", ruleId, sortItem));

		return initMaxNumber;
	}

	/*
	 * 将编码规则的最大号写入最大号表 T_CR_MaxSerial，更新成功返回 true。
	 */
	@Override
	public boolean updateMaxNumber(String ruleId, String sortItem, long maxNumber) {
		// This method only updates and never inserts, so it relies on the row that getMaxNumber
		// created. It returns true when at least one row changed.
		BigDecimal max = new BigDecimal(maxNumber);
		SqlParameter[] updateParam = new SqlParameter[3];
		updateParam[0] = new SqlParameter(":FMaxSerial", Types.NUMERIC, max);
		updateParam[1] = new SqlParameter(":FCodeRuleID", Types.VARCHAR, ruleId);
		if (StringUtils.isBlank(sortItem)) {
			sortItem = " ";
		}
		updateParam[2] = new SqlParameter(":FSortItemValue", Types.VARCHAR, sortItem);
		String strSQL = "update T_CR_MaxSerial set FMaxSerial = ? where FCodeRuleID = ? and FSortItemValue = ? ";
		int count = DB.update(DBRoute.basedata, strSQL, updateParam);
		if (count >= 1) {
			logger.info("CodeRuleServiceImp.updateMaxNumber Sucess:ruleId=(" + ruleId
					+ "),maxNumber=(" + maxNumber + "),sortItem=(" + sortItem + ")");
			return true;
		} else {
			logger.info("CodeRuleServiceImp.updateMaxNumber Fail:ruleId=(" + ruleId
					+ "),maxNumber=(" + maxNumber + "),sortItem=(" + sortItem + ")");
			return false;
		}
	}

	@Override
	public boolean updateMaxNumber(CodeRuleInfo codeRuleInfo, String sortItem, long maxNumber) {
		// The cache is refreshed only when a row was updated, and under the raw sort item, not the
		// single-space form.
		boolean updated = updateMaxNumber(codeRuleInfo.getId(), sortItem, maxNumber);
		if (updated) {
			CodeRuleCache.updateMaxSerialNumber(codeRuleInfo.getId() + sortItem, String.valueOf(maxNumber));
		}
		return updated;
	}

	@Override
	public void signerNumbers(CodeRuleInfo codeRuleInfo, CodeRuleEntryInfo codeRuleEntry,
			String sortItem, String[] serialNumbers, int start) {
		String codeRuleID = codeRuleInfo.getId();
		String codeRuleName = codeRuleInfo.getName();
		// With the segment id empty, the key equals the one signerNumber builds, so both methods
		// share a lock and a cache entry.
		String seqSegmentEntryID = "";
		String key = (codeRuleID + seqSegmentEntryID + sortItem).intern();

		String dLockKey = key;
		if (dLockKey.endsWith("/")) {
			dLockKey = dLockKey.replace("/", "").intern();
		}

		try (DLock dl = DLock.create("bas/coderule/" + dLockKey)) {
			dl.lock();
			try {
				long maxNumber = 0;

				String maxSerialNumber = CodeRuleCache.getMaxSerialNumber(key);
				if (StringUtils.isBlank(maxSerialNumber) || "DATA_LOADED".equals(maxSerialNumber)) {
					maxNumber = this.getMaxNumber(codeRuleInfo.getId(), sortItem);
				} else {
					maxNumber = Long.parseLong(maxSerialNumber);
				}
				if (maxNumber < codeRuleEntry.getInitial()) {
					maxNumber = codeRuleEntry.getInitial() - codeRuleEntry.getStep();
				}

				// This fills slots from start to the end and leaves earlier slots untouched. With
				// maxNumber 10, step 2, start 1 and length 4, slots 1 to 3 become 12, 14 and 16.
				for (int i = start; i < serialNumbers.length; i++) {
					serialNumbers[i] = String
							.valueOf(maxNumber + codeRuleEntry.getStep() * (i - start + 1));
				}

				// The new maximum is the last number filled; if start equals the array length it
				// stays unchanged.
				maxNumber = maxNumber + codeRuleEntry.getStep()
						* (serialNumbers.length - start);
				String strMaxNum = String.valueOf(maxNumber);

				// 更新最大号
				CodeRuleCache.updateMaxSerialNumber(key, strMaxNum);
				maxSerialNumber = CodeRuleCache.getMaxSerialNumber(key);
				String errorInfo = String
						.format(ResManager
								.loadKDString(
										"本次比对发现:更新编码规则 %1$s(%2$s) 最大号缓存没有成功。newNum:%3$s，oldNum:%4$s",
										"DBCodeRuleSigner_1", "bos-coderule", new Object[0]),
								codeRuleName, codeRuleID, strMaxNum, maxSerialNumber);

				// This uses the same bounded re-read as signerNumber: at most two 500 ms waits
				// before giving up.
				int loopCount = 0;
				while (!strMaxNum.equals(maxSerialNumber)) {
					loopCount++;
					logger.error(errorInfo);
					if (loopCount > 2) {
						break;
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						logger.error(e);
						Thread.currentThread().interrupt();
					}
					maxSerialNumber = CodeRuleCache.getMaxSerialNumber(key);
				}

				if (!strMaxNum.equals(maxSerialNumber)) {
					// This throws while still locked, so neither the table is updated nor the
					// filled numbers confirmed.
					throw new KDException(new ErrorCode("", errorInfo));
				}

				logger.info(String
						.format("CodeRuleServiceImp: 编码规则最大号缓存更新成功 (%s, %s, %s), 最大号 (%s)",
								codeRuleID, codeRuleName, sortItem, strMaxNum));
				// The table is written last, after the cache matches strMaxNum.
				updateMaxNumber(codeRuleInfo.getId(), sortItem, maxNumber);
			} finally {
				dl.unlock();
			}
		}
	}

}
