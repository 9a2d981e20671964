/*
 * Upgrade step that registers plan entities for DTS sync. For each t_cvp_plan row with a non-empty
 * fbusinessobject, DtsManage.getEntityNames supplies entity numbers. For each number, a link row
 * is inserted into t_cvp_plan_syn_business in aidb. Then the sys database is checked for a
 * t_dts_datasyncconfig row for that entity in region "cvpsearch", and one is inserted if absent.
 * Because the check runs before each insert, an entity listed by two plans gets two link rows but
 * only one sync config; the second plan finds the config inserted for the first.
 */
package kd.ai.cvp.mservice.upgrade;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Set;

import kd.ai.cvp.utils.DtsManage;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

public class DtsPlanInitUpgrade implements IUpgradeService {

	private static Log log = LogFactory.getLog(DtsPlanInitUpgrade.class);

	private static final String DB_KEY = "aidb";

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
		log.info(String.format("视觉识别，关联方案基础资料 DTS 同步 版本号：%s,迭代器：%s, 数据库：%s, sql文件名：%s, start ", ver,
				iteration, dbKey, sqlFileName));
		DB.query(DBRoute.of(DB_KEY), "select fid, fbusinessobject from t_cvp_plan", t -> {
			while (t.next()) {
				operateData(t);
			}
			return null;
		});
		log.info("视觉识别，关联方案基础资料 DTS 同步 end");
		return null;
	}

	public void operateData(ResultSet t) throws SQLException {
		String	 businessobject = t.getString("fbusinessobject");
		if(StringUtils.isNotEmpty(businessobject)){
			// The plan's fid is stored as fplannumber in each link row.
			long planId = t.getLong("fid");
			Set<String> entityNumbers = DtsManage.getEntityNames(businessobject);
			entityNumbers.forEach(key -> {
				operateOneData(planId, key);
			});
		}
	}

	public void operateOneData(long planId, String entityNumber) {
		// A fresh id for every link row; the creator is recorded as 0 and the creation date is the
		// current time.
		long businessId = DB.genLongId("cvp_plan_syn_business");
		DB.update(DBRoute.of(DB_KEY),
				"insert into t_cvp_plan_syn_business (fid, fplannumber, fentitynumber, fcreatorid, fcreatedate) values(?,?,?,?,?)",
				new Object[] { businessId, planId, entityNumber, 0l, new Date() });
		DB.query(DBRoute.of("sys"),
				"select fentitynumber from t_dts_datasyncconfig where fentitynumber =? and fregion=? ",
				new Object[] { entityNumber, "cvpsearch"}, r -> {
					// A config is created only when no row matches both the entity number and the
					// "cvpsearch" region.
					if (!r.next()) {
						operateSysData(entityNumber);
					}
					return null;
				});
	}

	public void operateSysData(String entityNumber) {
		long syncId = DB.genLongId("data_sync_config");
		// The new config is fixed: status "working", destination "fulltext", fields
		// ",id,number,name,", enabled "1", region and business type "cvpsearch".
		DB.update(DBRoute.of("sys"),
				"insert into t_dts_datasyncconfig (fid,fentitynumber,fstatus,fdestinationtype,fentityfields,fregion,fenable,fbusinesstype) values(?,?,?,?,?,?,?,?)",
				new Object[] { syncId, entityNumber, "working", "fulltext", ",id,number,name,", "cvpsearch", "1", "cvpsearch"});
	}
}
