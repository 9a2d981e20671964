-- aidb 库中升级服务读写的表（文档差异分析任务、差异分析方案、信息提取历史、关联方案及其同步业务对象）
CREATE TABLE IF NOT EXISTS t_cvp_tda_plan (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR(255),
    fbusinessobject VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS t_cvp_tda_comparison_task (
    fid BIGINT NOT NULL DEFAULT 0,
    fentryid BIGINT NOT NULL DEFAULT 0,
    fbilltdaresult CLOB,
    fplanname VARCHAR(255),
    fbusinessobj VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS t_cvp_ie_history (
    fid BIGINT NOT NULL DEFAULT 0,
    fbillieresult CLOB,
    fupdatedata CLOB
);

CREATE TABLE IF NOT EXISTS t_cvp_plan (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbusinessobject VARCHAR(2000)
);

CREATE TABLE IF NOT EXISTS t_cvp_plan_syn_business (
    fid BIGINT NOT NULL PRIMARY KEY,
    fplannumber VARCHAR(50),
    fentitynumber VARCHAR(100),
    fcreatorid BIGINT,
    fcreatedate TIMESTAMP
);
