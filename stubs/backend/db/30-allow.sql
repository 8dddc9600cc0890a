-- Back-end replacement store: work permits of planned jobs, one row per job (see AllowProcs).
CREATE TABLE Allow (AllowId BIGINT AUTO_INCREMENT PRIMARY KEY, JobId BIGINT UNIQUE, OnCallId BIGINT, OutageTypeId INT,
  DisconnectGroupId INT, DisconnectGroupSetId INT, AllowStatusId INT, AllowInfo VARCHAR(200) DEFAULT '', UpdateDT TIMESTAMP(3));
ALTER TABLE Allow ALTER COLUMN AllowId RESTART WITH 3001;
