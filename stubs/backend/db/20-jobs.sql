-- Back-end replacement store: on-call sessions, jobs (outage requests handed to crews) and what
-- crews report on them. Job holds every column spGetMonitoring sends; OnCallId is the crew holding it.

CREATE TABLE OnCall (OnCallId BIGINT AUTO_INCREMENT PRIMARY KEY, TabletUserId BIGINT, TabletId BIGINT, AreaId INT,
  StartDT TIMESTAMP(3), EndDT TIMESTAMP(3), GpsX DOUBLE, GpsY DOUBLE);
ALTER TABLE OnCall ALTER COLUMN OnCallId RESTART WITH 57;

-- JobStatusId as CAppEnums.JobStatus
CREATE TABLE JobStatus (JobStatusId INT PRIMARY KEY, JobStatus VARCHAR(100));
INSERT INTO JobStatus VALUES (1, 'جدید'), (2, 'دریافت در تبلت اتفاقات'), (3, 'توسط اکیپ اتفاقات مشاهده گردید'),
  (4, 'پذیرش توسط کاربر تبلت'), (5, 'عدم پذیرش در تبلت'), (6, 'شروع حرکت به محل حادثه'), (7, 'رسیدن به محل حادثه'),
  (8, 'عدم انجام کار'), (9, 'در حال کار'), (10, 'پایان کار(اقدام شد)'), (11, 'پایان کار(موقتا اقدام شد)');

CREATE TABLE Job (JobId BIGINT AUTO_INCREMENT PRIMARY KEY, OutageTypeId INT, RequestId BIGINT, ErjaRequestId BIGINT, AreaId INT,
  ReferToId INT, JobStatusId INT DEFAULT 1, DataEntryDT VARCHAR(20), DataEntryDatePersian VARCHAR(10), DataEntryTime VARCHAR(5),
  IsDuplicate INT DEFAULT 0, DuplicatedRequestId BIGINT, RequestNumber BIGINT, SubscriberName VARCHAR(100), Telephone VARCHAR(20),
  Mobile VARCHAR(20), IsTamir INT DEFAULT 0, Score INT DEFAULT 0, MPFeederId INT, LPPostId INT, LPFeederId INT, RequestInfo VARCHAR(1000),
  DisconnectDT VARCHAR(20), DisconnectDatePersian VARCHAR(10), DisconnectTime VARCHAR(5), SpecialInfo VARCHAR(200),
  SpecialInfoColor VARCHAR(7) DEFAULT '', Priority INT DEFAULT 1, IsSendFromControlCenter INT DEFAULT 0, NetworkTypeId INT,
  ErjaReasonId INT, OnCallId BIGINT, SubscriberCode VARCHAR(20), RamzCode VARCHAR(20), FileNo VARCHAR(20), BillingID VARCHAR(20),
  GpsX DOUBLE, GpsY DOUBLE, UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3));
INSERT INTO Job (JobId, OutageTypeId, RequestId, AreaId, DataEntryDT, DataEntryDatePersian, DataEntryTime, RequestNumber,
  SubscriberName, Telephone, Mobile, IsTamir, Score, MPFeederId, LPPostId, LPFeederId, RequestInfo, DisconnectDT,
  DisconnectDatePersian, DisconnectTime, SpecialInfo, Priority, NetworkTypeId, SubscriberCode, RamzCode, FileNo, BillingID, GpsX, GpsY) VALUES
  (1001, 3, 5001, 1, '2024/04/03 10:30:00', '1403/01/15', '10:30', 900001, 'محمد صادقی', '02155550001', '09120000001', 0, 10,
   21, 31, 51, 'قطعی برق کوچه گلها', '2024/04/03 10:20:00', '1403/01/15', '10:20', '', 2, 3, 'S-1001', 'R-1001', 'F-1001', 'B-1001', 35.701, 51.401),
  (1002, 5, 5002, 1, '2024/04/03 11:00:00', '1403/01/15', '11:00', 900002, 'کارخانه نان', '02155550002', '09120000002', 1, 20,
   21, 32, 53, 'خاموشی برنامه ریزی شده فیدر بهار', '2024/04/03 11:00:00', '1403/01/15', '11:00', 'خاموشی با برنامه', 3, 1, 'S-1002', 'R-1002', 'F-1002', 'B-1002', 35.705, 51.405),
  (1003, 6, 5003, 1, '2024/04/03 11:30:00', '1403/01/15', '11:30', 900003, 'زهرا موسوی', '02155550003', '09120000003', 0, 5,
   22, 32, 53, 'کنتور سوخته', '', '', '', '', 1, 6, 'S-1003', 'R-1003', 'F-1003', 'B-1003', 35.709, 51.409),
  (1004, 3, 5004, 2, '2024/04/03 12:00:00', '1403/01/15', '12:00', 900004, 'رضا عباسی', '02155550004', '09120000004', 0, 10,
   23, 33, 54, 'قطعی برق خیابان سوم', '2024/04/03 11:50:00', '1403/01/15', '11:50', '', 2, 3, 'S-1004', 'R-1004', 'F-1004', 'B-1004', 35.801, 51.501);
UPDATE Job SET ErjaRequestId = 6003, ReferToId = 2, ErjaReasonId = 1 WHERE JobId = 1003;
ALTER TABLE Job ALTER COLUMN JobId RESTART WITH 2001;

-- What crews send about a job (start move, arrival, report parts, undone work...), one row per
-- argument: Report is the procedure, ItemKey tells apart the items of one job (a part, a key, a step).
CREATE TABLE JobReport (JobId BIGINT, Report VARCHAR(50), ItemKey VARCHAR(50), ArgName VARCHAR(50), ArgValue VARCHAR(4000),
  OnCallId BIGINT, UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), PRIMARY KEY (JobId, Report, ItemKey, ArgName));

CREATE TABLE Trace (TraceId BIGINT AUTO_INCREMENT PRIMARY KEY, OnCallId BIGINT, JobId BIGINT, TraceDateTime VARCHAR(20),
  GpsX DOUBLE, GpsY DOUBLE, IsValid INT);
