/*
 * Upgrade step that encrypts stored result text in two aidb tables. It reads every row of the
 * document-difference comparison task table, then every row of the information-extraction history
 * table, in that order. Each row is handled inside its query callback and written back with its
 * own UPDATE. Column values are passed through CommonUtil.encryptString unless they are empty or
 * already begin with PREFIX. Values that begin with PREFIX are left unchanged, so running the step
 * again does not change them.
 */
package kd.ai.cvp.mservice.upgrade;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.ai.cvp.utils.CommonUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

public class CustomHistoryDataHandler implements IUpgradeService {

	private static Log logger = LogFactory.getLog(TdaPlanHistoryDataUpdate.class);
	private static final String DB_KEY = "aidb";
	/**
	 * Marker checked with startsWith by both row handlers; a column value beginning with it is not
	 * encrypted.
	 */
	private static final String PREFIX = "d@f*g:SGVsbG8";

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
		logger.info(String.format("视觉识别，文档差异分析历史记录 加密差异分析、信息提取结果 版本号：%s,迭代器：%s, 数据库：%s, sql文件名：%s, start ", ver, iteration, dbKey, sqlFileName));
		// No filter, so the whole table is scanned and each row gets its own separate UPDATE.
		DB.query(DBRoute.of(DB_KEY), "select fid,fentryid,fbilltdaresult from t_cvp_tda_comparison_task where 1=1", t -> {
			while (t.next()) {
				operateTDAData(t);
			}
			return null;
		});
		logger.info("视觉识别，文档差异分析历史记录 执行 end");

		logger.info(String.format("信息提取历史记录 加密处理 版本号：%s,迭代器：%s, 数据库：%s, sql文件名：%s, start ", ver, iteration, dbKey, sqlFileName));
		DB.query(DBRoute.of(DB_KEY), "select fid,fbillieresult,fupdatedata from t_cvp_ie_history where 1=1", t -> {
			while (t.next()) {
				operateTIEData(t);
			}
			return null;
		});
		logger.info("信息提取历史记录 加密处理 执行 end");
		return null;
	}

	private void operateTIEData(ResultSet t) throws SQLException {

		String billieresult = t.getString("fbillieresult");
		String updatedata = t.getString("fupdatedata");
		long id = t.getLong("fid");
		// The UPDATE below is keyed on fid, so a zero id is logged and skipped rather than
		// written.
		if (id == 0) {
			logger.info("不更新的数据：id:{}", id);
			return;
		}
		// ie 历史数据加密
		if (StringUtils.isNotEmpty(billieresult) && !billieresult.startsWith(PREFIX)) {
			billieresult = CommonUtil.encryptString(billieresult);
		}
		if (StringUtils.isNotEmpty(updatedata) && !updatedata.startsWith(PREFIX)) {
			updatedata = CommonUtil.encryptString(updatedata);
		}

		// The row is written even when neither column changed, so a fully prefixed row is
		// rewritten with the same values.
		Object[] param = { billieresult,updatedata, id };
		String updateStatement = "update t_cvp_ie_history set fbillieresult = ?,fupdatedata = ? where fid = ?";

		int i = DB.update(DBRoute.of(DB_KEY), updateStatement, param);
		logger.info("tie数据更新成功：id:{},更新数据：{}", id, i);

	}

	/**
	 * 文档差异分析加密处理
	 *
	 * @param t
	 * @throws SQLException
	 */
	public void operateTDAData(ResultSet t) throws SQLException {

		String result = t.getString("fbilltdaresult");
		long entryId = t.getLong("fentryid");
		// An empty result does nothing and is not logged; only non-empty results reach the
		// entry-id and prefix checks.
		if (StringUtils.isNotEmpty(result)) {
			if (entryId == 0) {
				logger.info("不更新的数据：fentryid:{}", entryId);
				return;
			}
			// Already-prefixed results are logged and skipped, so a rerun leaves them unchanged.
			if (result.startsWith(PREFIX)) {
				logger.info("fentryid:{},不是json特征数据，不进行加密。", entryId);
				return;
			}
			logger.info("进入执行。。。fentryid:{}", entryId);
			String enResult = CommonUtil.encryptString(result);
			Object[] param = { enResult, entryId };
			// Keyed on fentryid, so every task row sharing this entry id receives the same
			// encrypted value.
			String updateStatement = "update t_cvp_tda_comparison_task set fbilltdaresult = ? where fentryid = ?";
			int i = DB.update(DBRoute.of(DB_KEY), updateStatement, param);
			logger.info("tda数据更新成功：fentryid:{},更新数据：{}", entryId, i);
		}

	}

}
