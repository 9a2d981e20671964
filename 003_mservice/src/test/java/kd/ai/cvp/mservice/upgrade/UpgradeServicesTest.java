/*
 * Runs three upgrade services through the stub host's call command with the arguments an upgrade
 * SQL run passes. Rows are first inserted with plain SQL on the aidb and sys routes, and columns
 * are read back afterwards. CustomHistoryDataHandler encrypts stored results, and
 * DtsPlanInitUpgrade links plans to business entities and creates search sync configs.
 * TdaPlanHistoryDataUpdate copies the plan name and business object onto comparison task entries.
 * Each service must print only a null return.
 */
package kd.ai.cvp.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.cvp.utils.CommonUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import stub.host.HostRunner;

/**
 * The three upgrade services, run as the host runs them after an upgrade SQL file, on rows inserted here.
 */
class UpgradeServicesTest {

    private static final DBRoute AIDB = DBRoute.of("aidb");
    private static final DBRoute SYS = DBRoute.of("sys");
    /**
     * Prefix that encrypted values start with; a value already carrying it is left as it is by the
     * history handler.
     */
    private static final String MARK = "d@f*g:SGVsbG8";

    private final HostRunner runner = new HostRunner(System.out);

    /**
     * Calls afterExecuteSqlWithResult with fixed arguments naming the aidb route and a SQL file,
     * and requires the output to be exactly the one line "return: null".
     */
    private void upgrade(Class<?> service) {
        List<String> lines = runner.exec("call " + service.getName() + " afterExecuteSqlWithResult [\"1.0\",\"1\",\"aidb\",\"upgrade.sql\"]");
        assertEquals(List.of("return: null"), lines);
    }

    private static void insert(DBRoute route, String sql, Object... params) {
        DB.update(route, sql, params);
    }

    /**
     * Runs the query and collects the first column of each row as strings, in result order.
     */
    private static List<String> column(DBRoute route, String sql, Object... params) {
        return DB.query(route, sql, params, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        });
    }

    @Test
    void historyResultsAreEncryptedOnceAndSkippedRowsStay() {
        // The rows cover a plain result with empty update data, a marked result with plain update
        // data, and a row with id 0. The comparison table gets one entry with a real entry id and
        // one with entry id 0.
        insert(AIDB, "insert into t_cvp_ie_history (fid, fbillieresult, fupdatedata) values (?,?,?)", 9101L, "{\"a\":1}", "");
        insert(AIDB, "insert into t_cvp_ie_history (fid, fbillieresult, fupdatedata) values (?,?,?)", 9102L, MARK + ":kept", "{\"u\":2}");
        insert(AIDB, "insert into t_cvp_ie_history (fid, fbillieresult, fupdatedata) values (?,?,?)", 0L, "{\"zero\":1}", null);
        insert(AIDB, "insert into t_cvp_tda_comparison_task (fid, fentryid, fbilltdaresult) values (?,?,?)", 1L, 9201L, "{\"t\":1}");
        insert(AIDB, "insert into t_cvp_tda_comparison_task (fid, fentryid, fbilltdaresult) values (?,?,?)", 1L, 0L, "{\"t0\":1}");

        upgrade(CustomHistoryDataHandler.class);

        String ie = column(AIDB, "select fbillieresult from t_cvp_ie_history where fid = ?", 9101L).get(0);
        // The plain result is now marked and decrypts back to the original, while the empty update
        // data stays empty.
        assertTrue(ie.startsWith(MARK));
        assertEquals("{\"a\":1}", CommonUtil.decryptString(ie));
        assertEquals(List.of(""), column(AIDB, "select fupdatedata from t_cvp_ie_history where fid = ?", 9101L));
        // The marked result keeps its text while the same row's plain update data is encrypted, so
        // each column is judged on its own.
        assertEquals(List.of(MARK + ":kept"), column(AIDB, "select fbillieresult from t_cvp_ie_history where fid = ?", 9102L));
        assertEquals("{\"u\":2}", CommonUtil.decryptString(column(AIDB, "select fupdatedata from t_cvp_ie_history where fid = ?", 9102L).get(0)));
        // Rows with id 0, and the entry with entry id 0, stay unencrypted.
        assertEquals(List.of("{\"zero\":1}"), column(AIDB, "select fbillieresult from t_cvp_ie_history where fid = ?", 0L));
        String tda = column(AIDB, "select fbilltdaresult from t_cvp_tda_comparison_task where fentryid = ?", 9201L).get(0);
        assertEquals("{\"t\":1}", CommonUtil.decryptString(tda));
        assertEquals(List.of("{\"t0\":1}"), column(AIDB, "select fbilltdaresult from t_cvp_tda_comparison_task where fentryid = ?", 0L));

        // a second run finds every value marked and changes nothing
        List<String> before = column(AIDB, "select concat(fid, '|', fbillieresult, '|', fupdatedata) from t_cvp_ie_history order by fid");
        upgrade(CustomHistoryDataHandler.class);
        assertEquals(before, column(AIDB, "select concat(fid, '|', fbillieresult, '|', fupdatedata) from t_cvp_ie_history order by fid"));
        // The comparison entry also keeps the ciphertext from the first run instead of being
        // encrypted a second time.
        assertEquals(List.of(tda), column(AIDB, "select fbilltdaresult from t_cvp_tda_comparison_task where fentryid = ?", 9201L));
    }

    @Test
    void planEntitiesAreLinkedAndGetOneSyncConfig() {
        // dts_c already has a cvpsearch config with status old before the upgrade.
        insert(SYS, "insert into t_dts_datasyncconfig (fid, fentitynumber, fstatus, fregion) values (?,?,?,?)", 9399L, "dts_c", "old", "cvpsearch");
        // Plan 9301 lists two entities with an empty item between them, and dts_b appears in two
        // plans.
        insert(AIDB, "insert into t_cvp_plan (fid, fbusinessobject) values (?,?)", 9301L, "dts_a,,dts_b");
        insert(AIDB, "insert into t_cvp_plan (fid, fbusinessobject) values (?,?)", 9302L, "dts_b");
        insert(AIDB, "insert into t_cvp_plan (fid, fbusinessobject) values (?,?)", 9303L, "dts_c");

        upgrade(DtsPlanInitUpgrade.class);

        List<String> links = column(AIDB, "select concat(fplannumber, ':', fentitynumber) from t_cvp_plan_syn_business"
                + " where fplannumber in ('9301', '9302', '9303') order by fplannumber, fentitynumber");
        // Empty items are dropped, and each plan gets one link per entity, with the plan id used
        // as the plan number.
        assertEquals(List.of("9301:dts_a", "9301:dts_b", "9302:dts_b", "9303:dts_c"), links);
        String select = "select concat(fstatus, ',', fdestinationtype, ',', fentityfields, ',', fenable, ',', fbusinesstype)"
                + " from t_dts_datasyncconfig where fentitynumber = ? and fregion = 'cvpsearch'";
        // A new config is working, fulltext, with entity fields ",id,number,name," including the
        // outer commas, enabled as 1, and business type cvpsearch. dts_b, named by two plans, gets
        // exactly one.
        assertEquals(List.of("working,fulltext,,id,number,name,,1,cvpsearch"), column(SYS, select, "dts_a"));
        assertEquals(1, column(SYS, select, "dts_b").size());
        // The existing dts_c config is not overwritten.
        assertEquals(List.of("old"), column(SYS, "select fstatus from t_dts_datasyncconfig where fentitynumber = ?", "dts_c"));
    }

    @Test
    void taskEntriesTakeTheirPlanNameAndBusinessObject() {
        // Plan 9401 has two entries; entry 9421 belongs to plan 9402, which has no plan row.
        insert(AIDB, "insert into t_cvp_tda_plan (fid, fname, fbusinessobject) values (?,?,?)", 9401L, "合同比对", "demo_bill");
        insert(AIDB, "insert into t_cvp_tda_comparison_task (fid, fentryid) values (?,?)", 9401L, 9411L);
        insert(AIDB, "insert into t_cvp_tda_comparison_task (fid, fentryid) values (?,?)", 9401L, 9412L);
        insert(AIDB, "insert into t_cvp_tda_comparison_task (fid, fentryid) values (?,?)", 9402L, 9421L);

        upgrade(TdaPlanHistoryDataUpdate.class);

        String select = "select concat(fplanname, '/', fbusinessobj) from t_cvp_tda_comparison_task where fentryid = ?";
        assertEquals(List.of("合同比对/demo_bill"), column(AIDB, select, 9411L));
        assertEquals(List.of("合同比对/demo_bill"), column(AIDB, select, 9412L));
        // An entry whose plan row is missing keeps a null plan name.
        assertNull(column(AIDB, "select fplanname from t_cvp_tda_comparison_task where fentryid = ?", 9421L).get(0));
    }
}
