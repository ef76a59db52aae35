-- scm route: the tables and columns that the project's SQL uses.
CREATE TABLE IF NOT EXISTS t_pmbd_ep_hm_res_po (fid BIGINT NOT NULL PRIMARY KEY, fnumber VARCHAR(80));
CREATE TABLE IF NOT EXISTS t_fmm_license (fid BIGINT NOT NULL PRIMARY KEY, femployeeid BIGINT DEFAULT 0, femployeesys BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_fmm_prochanges (fid BIGINT NOT NULL PRIMARY KEY, fapplicantid BIGINT DEFAULT 0, fratifierid BIGINT DEFAULT 0,
    fapplicantsys BIGINT DEFAULT 0, fratifiersys BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_pmbd_orgprosentry (fentryid BIGINT NOT NULL PRIMARY KEY, fpnumber BIGINT DEFAULT 0, fpnumbersys BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_pmts_task_hs (fentryid BIGINT NOT NULL PRIMARY KEY, fhsuser BIGINT DEFAULT 0, fhsusersys BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_pmts_wbs (fid BIGINT NOT NULL PRIMARY KEY, fresponspersonid BIGINT DEFAULT 0, fresponspersonsys BIGINT DEFAULT 0,
    fsyswbsid BIGINT DEFAULT 0, fsyncsucess CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_pmts_orgprosentry (fentryid BIGINT NOT NULL PRIMARY KEY, fjobnumberid BIGINT DEFAULT 0, fjobnumbersys BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_pmts_plan_model (fid BIGINT NOT NULL PRIMARY KEY, fpreparedby BIGINT DEFAULT 0, fresponspersonid BIGINT DEFAULT 0,
    fpreparedbysys BIGINT DEFAULT 0, fresponspersonsys BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_pmts_tasktpentryentitys (fentryid BIGINT NOT NULL PRIMARY KEY, ftresponsperson BIGINT DEFAULT 0,
    ftresponspersonsys BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_pmts_wbsmtype (fid BIGINT NOT NULL PRIMARY KEY, fcreateorgid BIGINT DEFAULT 0, fnumber VARCHAR(80), fname VARCHAR(255),
    fcontent VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_pmts_wbsmtype_L (fid BIGINT NOT NULL, flocaleid VARCHAR(20) NOT NULL, fname VARCHAR(255), PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_pmpd_project_mcc (fid BIGINT NOT NULL PRIMARY KEY, fpjmanagerid BIGINT DEFAULT 0, fpjmanagersys BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_pmpd_asspjmginfo (fid BIGINT NOT NULL PRIMARY KEY, fpjmguserid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_pmts_task (fid BIGINT NOT NULL PRIMARY KEY, fresponspersonid BIGINT DEFAULT 0, fresponspersonsys BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_mpdm_calendarentry (fid BIGINT NOT NULL, fentryid BIGINT NOT NULL PRIMARY KEY, fseq INT, fworkdate TIMESTAMP,
    fdatetype VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_fmm_tasktypedefine (fid BIGINT NOT NULL PRIMARY KEY);
