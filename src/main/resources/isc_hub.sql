CREATE TABLE T_ISC_HUB_SERVER (
	fid VARCHAR(36),
	fierp_server_url VARCHAR(255),
	fisc_access_key VARCHAR(2000),
	fpermission_mode VARCHAR(20),
	fisc_hub VARCHAR(100),
	fdeployed_time TIMESTAMP,
	fmodified_time TIMESTAMP
);

CREATE TABLE T_ISC_HUB_PERMIT (
	fid VARCHAR(36) PRIMARY KEY,
	fname VARCHAR(255),
	fpermit VARCHAR(255),
	ftime TIMESTAMP,
	fisc_hub VARCHAR(100)
);

CREATE TABLE T_ISC_EVENT_BIND (
	fid VARCHAR(36),
	fisc_hub VARCHAR(100)
);

CREATE TABLE T_ISC_EVENT_QUE (
	fid VARCHAR(36),
	fisc_hub VARCHAR(100)
);
