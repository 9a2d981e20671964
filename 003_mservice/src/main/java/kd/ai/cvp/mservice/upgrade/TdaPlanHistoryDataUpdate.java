/*
 * Upgrade step that copies each comparison task's plan name and business object from its plan onto
 * the task row. It reads tasks with a nonzero fid, left-joined to t_cvp_tda_plan on fid.
 * operateData then writes fplanname and fbusinessobj for each row's fentryid. Rows with incomplete
 * data are logged and left unchanged.
 */
package kd.ai.cvp.mservice.upgrade;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

public class TdaPlanHistoryDataUpdate implements IUpgradeService {

	private static Log logger = LogFactory.getLog(TdaPlanHistoryDataUpdate.class);
	private static final String DB_KEY = "aidb";
	private static final String EntityName = "cvp_tda_task_history";

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		logger.info(String.format("视觉识别，文档差异分析历史记录 新增字段后更新 版本号：%s,迭代器：%s, 数据库：%s, sql文件名：%s, start ", ver, iteration,
				dbKey, sqlFileName));

		DB.query(DBRoute.of(DB_KEY),
				"select task.fid as fid,task.fentryid as fentryid,p.fname as fname,p.fbusinessobject as fbusinessobject from t_cvp_tda_comparison_task task left join t_cvp_tda_plan p on p.fid = task.fid "
						+ "where task.fid <> 0",
				t -> {
					while (t.next()) {
						operateData(t);
					}
					return null;
				});

		logger.info("视觉识别，文档差异分析历史记录 执行 end");

		return null;
	}

	public static void operateData(ResultSet t) throws SQLException {

		String businessObject = t.getString("fbusinessobject");
		String planName = t.getString("fname");
		long id = t.getLong("fid");
		long fentryid = t.getLong("fentryid");

		// Through the left join, a task whose fid has no plan row gets null name and business
		// object, so it lands in this skip branch.
		if (id == 0 || StringUtils.isEmpty(planName) || StringUtils.isEmpty(businessObject)) {
			logger.info("不更新的数据：id:{},entryid:{},planName:{},businessObject:{}", id, fentryid, planName,
					businessObject);
			return;
		}
		logger.info("进入执行。。。planname:{},entryid:{}", planName, fentryid);

		Object[] param = { planName, businessObject, fentryid };
		// Keyed on fentryid, so every task row sharing the entry id takes this plan's values.
		String updateStatement = "update t_cvp_tda_comparison_task set fplanname = ?,fbusinessobj = ? where fentryid = ?";

		int i = DB.update(DBRoute.of(DB_KEY), updateStatement, param);
		logger.info("更新成功：entryid:{},更新数据：{}", fentryid, i);

	}

}
