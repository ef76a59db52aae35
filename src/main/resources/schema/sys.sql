-- sys route: the tables and columns that the project's SQL uses.
CREATE TABLE IF NOT EXISTS t_SEC_User (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(80));
CREATE TABLE IF NOT EXISTS t_bas_assistantdataentry (fentryid BIGINT NOT NULL PRIMARY KEY, fmasterid BIGINT DEFAULT 0, fcreateorgid BIGINT DEFAULT 0,
    fgroupid BIGINT DEFAULT 0, fmodifierid BIGINT DEFAULT 0, fcreatorid BIGINT DEFAULT 0, fctrlstrategy CHAR(1), fisleaf CHAR(1),
    ffullname VARCHAR(255), flongnumber VARCHAR(255), flevel INT, fdescription VARCHAR(255), fseq INT, fmodifydate TIMESTAMP,
    fcreatedate TIMESTAMP, fenable CHAR(1), fstatus CHAR(1), fname VARCHAR(255), fnumber VARCHAR(80));
CREATE TABLE IF NOT EXISTS t_bas_assistantdataentry_L (fpkid VARCHAR(36) NOT NULL, fentryid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL,
    ffullname VARCHAR(255), fdescription VARCHAR(255), fname VARCHAR(255), PRIMARY KEY (fentryid, flocaleid));
