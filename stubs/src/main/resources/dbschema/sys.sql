-- Stand-in of the host platform: the host's own sys table that DtsPlanInitUpgrade writes (DTS data-sync configuration)
CREATE TABLE IF NOT EXISTS t_dts_datasyncconfig (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR(100),
    fstatus VARCHAR(50),
    fdestinationtype VARCHAR(50),
    fentityfields VARCHAR(2000),
    fregion VARCHAR(50),
    fenable CHAR(1),
    fbusinesstype VARCHAR(50)
);
