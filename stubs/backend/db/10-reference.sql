-- Back-end replacement store (stands in for the back-end's database): tablets, users, config,
-- app versions and the reference lists the login sync downloads (spGetTajhiz and friends).
-- Tables the app downloads carry its own local table name and columns, key column first, plus
-- UpdateDT (changed rows are sent again) and IsDeleted. Area 1 is the crews' area.

CREATE ALIAS AesEncrypt FOR 'com.lorvinex.taclibrary.Classes.CEncrypt.AesEncrypt';

CREATE TABLE Tbl_Tablet (TabletId INT PRIMARY KEY, HardwareId VARCHAR(100) UNIQUE, TabletStatusId INT, AreaId INT,
  GetDBStatusId INT DEFAULT 0, SipNumber VARCHAR(20) DEFAULT '', SipPassword VARCHAR(50) DEFAULT '',
  UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
-- TabletStatusId: 1 New, 2 Checking, 3 NotConfirm, 4 Confirmed
INSERT INTO Tbl_Tablet (TabletId, HardwareId, TabletStatusId, AreaId) VALUES (3, 'TAB-0001', 4, 1), (4, 'TAB-0002', 2, 1);

CREATE TABLE Tbl_Master (MasterId INT PRIMARY KEY, Name VARCHAR(100), ApplicationId INT, AreaId INT,
  UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_Master (MasterId, Name, ApplicationId, AreaId) VALUES
  (101, 'علی رضایی', 1, 1), (102, 'حسن کریمی', 1, 1), (103, 'رضا احمدی', 1, 1), (104, 'مهدی نوری', 1, 1);

-- EnPassword is stored as LoginActivity checks it: CEncrypt.AesEncrypt of the password.
CREATE TABLE Tbl_TabletUser (TabletUserId INT PRIMARY KEY, MasterId INT, UserName VARCHAR(50), EnPassword VARCHAR(200),
  AreaUserId INT, SipNumber VARCHAR(20) DEFAULT '', SipPassword VARCHAR(50) DEFAULT '', IsActive INT DEFAULT 1, BaseAreaId INT,
  UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_TabletUser (TabletUserId, MasterId, UserName, EnPassword, AreaUserId, BaseAreaId) VALUES
  (12, 101, 'user1', AesEncrypt('1234'), 44, 1), (13, 102, 'user2', AesEncrypt('5678'), 45, 1);

-- AbilityId 1..8 as CAppEnums.Abilities
CREATE TABLE Tbl_TabletUserAbility (TabletUserAbilityId INT PRIMARY KEY, TabletUserId INT, AbilityId INT, IsActive INT DEFAULT 1,
  AreaId INT, IsTamir INT DEFAULT 1, IsNotTamir INT DEFAULT 1, UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_TabletUserAbility (TabletUserAbilityId, TabletUserId, AbilityId, AreaId)
  SELECT 100 * u.TabletUserId + x, u.TabletUserId, x, 1 FROM Tbl_TabletUser u, SYSTEM_RANGE(1, 8);

-- Never ConfigId 1 or 2: the app keeps its server addresses under those ids. SIP stays off.
CREATE TABLE Tbl_Config (ConfigId INT PRIMARY KEY, ConfigName VARCHAR(100), ConfigValue VARCHAR(200), ConfigText VARCHAR(200));
INSERT INTO Tbl_Config VALUES (10, 'HomaSipAddress', '', ''), (11, 'HomaSipIsUDP', 'True', ''), (12, 'HomaSipPrefix', '9', ''),
  (13, 'Homa_DelayForDecline', '5', ''), (14, 'Homa_IsGetTimeFromServer', 'True', ''), (15, 'Homa_IsSummerTime', 'False', ''),
  (16, 'Homa_IsNotForceLPFeeder', 'False', ''), (17, 'IsForceMPRequestKey', 'False', ''), (18, 'IsOnlyBeforeConnect', 'False', '');

-- AppId 20 this app, 21 the map app; chunk i of app a is AppChunk (a, i), sent as RowId a*100000+i.
CREATE TABLE Tbl_Version (AppId VARCHAR(10) PRIMARY KEY, Version VARCHAR(20), ChunkNo INT);
INSERT INTO Tbl_Version VALUES ('20', '0.0.0.0', 2);
CREATE TABLE AppChunk (AppNo INT, ChunkNo INT, Version VARCHAR(20), Data CLOB, PRIMARY KEY (AppNo, ChunkNo));
INSERT INTO AppChunk VALUES (20, 1, '0.0.0.0', '504B0304'), (20, 2, '0.0.0.0', '504B0506');

CREATE TABLE Tbl_SQLScript (SQLScriptId INT PRIMARY KEY, IsBefore INT, SQLScript VARCHAR(4000), HardwareId VARCHAR(100),
  UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);

CREATE TABLE Tbl_Area (AreaId INT PRIMARY KEY, Area VARCHAR(100), IsCenter INT, Server121Id INT,
  UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_Area (AreaId, Area, IsCenter, Server121Id) VALUES (1, 'ناحیه یک', 0, 1), (2, 'ناحیه دو', 0, 1), (9, 'مرکز', 1, 1);

CREATE TABLE Tbl_City (CityId INT PRIMARY KEY, City VARCHAR(100), UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_City (CityId, City) VALUES (1, 'شهر');

CREATE TABLE Tbl_MPPost (MPPostId INT PRIMARY KEY, MPPostName VARCHAR(100), AreaId INT,
  UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_MPPost (MPPostId, MPPostName, AreaId) VALUES (11, 'پست فوق توزیع شمال', 1), (12, 'پست فوق توزیع جنوب', 2);

CREATE TABLE Tbl_MPPostTrans (MPPostTransId INT PRIMARY KEY, MPPostTrans VARCHAR(100), MPPostId INT,
  UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_MPPostTrans (MPPostTransId, MPPostTrans, MPPostId) VALUES (15, 'ترانس 1', 11), (16, 'ترانس 2', 12);

-- OwnershipId 1 Private
CREATE TABLE Tbl_MPFeeder (MPFeederId INT PRIMARY KEY, MPFeederName VARCHAR(100), MPPostId INT, AreaId INT, OwnershipId INT DEFAULT 0,
  UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_MPFeeder (MPFeederId, MPFeederName, MPPostId, AreaId) VALUES (21, 'فیدر بهار', 11, 1), (22, 'فیدر پاییز', 11, 1), (23, 'فیدر زمستان', 12, 2);

CREATE TABLE Tbl_MPFeederKey (MPFeederKeyId INT PRIMARY KEY, MPFeederId INT, ManovrMPFeederId INT, KeyName VARCHAR(100),
  KeyCode VARCHAR(20), GISCode VARCHAR(20), MPCloserTypeId INT, IsActive INT DEFAULT 1, UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_MPFeederKey (MPFeederKeyId, MPFeederId, ManovrMPFeederId, KeyName, KeyCode, GISCode, MPCloserTypeId) VALUES
  (61, 21, 22, 'سکسیونر 1', 'K1', 'G61', 1), (62, 21, 0, 'سکسیونر 2', 'K2', 'G62', 1), (63, 22, 21, 'سکسیونر 3', 'K3', 'G63', 2);

CREATE TABLE Tbl_LPPost (LPPostId INT PRIMARY KEY, LPPostName VARCHAR(100), LPPostCode VARCHAR(20), Address VARCHAR(200),
  MPFeederId INT, AreaId INT, PostPeakCurrent INT, OwnershipId INT DEFAULT 0, LocalCode VARCHAR(20),
  UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_LPPost (LPPostId, LPPostName, LPPostCode, Address, MPFeederId, AreaId, PostPeakCurrent, LocalCode) VALUES
  (31, 'پست میدان', '1-101', 'خیابان اول', 21, 1, 250, 'L31'), (32, 'پست بازار', '1-102', 'خیابان دوم', 22, 1, 400, 'L32'),
  (33, 'پست ایستگاه', '2-201', 'خیابان سوم', 23, 2, 250, 'L33');

-- The LP and light forms read the name as TransName (their query renames LPTransName to it).
CREATE TABLE Tbl_LPTrans (LPTransId INT PRIMARY KEY, TransName VARCHAR(100), LPPostId INT,
  UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_LPTrans (LPTransId, TransName, LPPostId) VALUES (41, 'ترانس 400', 31), (42, 'ترانس 630', 32), (43, 'ترانس 250', 33);

CREATE TABLE Tbl_LPFeeder (LPFeederId INT PRIMARY KEY, LPFeederName VARCHAR(100), LPPostId INT, AreaId INT, IsLightFeeder INT DEFAULT 0,
  FeederPeakCurrent INT, UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_LPFeeder (LPFeederId, LPFeederName, LPPostId, AreaId, IsLightFeeder, FeederPeakCurrent) VALUES
  (51, 'فیدر 1', 31, 1, 0, 120), (52, 'روشنایی 1', 31, 1, 1, 40), (53, 'فیدر 2', 32, 1, 0, 150), (54, 'فیدر 3', 33, 2, 0, 100);

-- PartScopeId 1 MP, 2 LP, 3 Light, 4 Erja, 5 Service
CREATE TABLE Tbl_GenericPart (GenericPartRelationId INT PRIMARY KEY, GenericPartId INT, PartName VARCHAR(100), PartScopeId INT,
  IsActive INT DEFAULT 1, PartPrice DECIMAL(18, 2), UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_GenericPart (GenericPartRelationId, GenericPartId, PartName, PartScopeId, PartPrice) VALUES
  (1, 201, 'فیوز کاردی', 2, 150000), (2, 202, 'کابل خودنگهدار', 2, 900000), (3, 203, 'مقره', 1, 300000),
  (4, 204, 'لامپ 150 وات', 3, 450000), (5, 205, 'کنتور تکفاز', 4, 1200000);

CREATE TABLE Tbl_Factory (FactoryId INT PRIMARY KEY, Factory VARCHAR(100), UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_Factory (FactoryId, Factory) VALUES (301, 'سازنده یک'), (302, 'سازنده دو');

CREATE TABLE Tbl_PartFactory (HomaPartFactoryId INT PRIMARY KEY, FactoryId INT, GenericPartId INT,
  UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_PartFactory (HomaPartFactoryId, FactoryId, GenericPartId) VALUES (1, 301, 201), (2, 302, 201), (3, 301, 204);

-- Plain id/name lists
CREATE TABLE Tbl_UndoneReason (UndoneReasonId INT PRIMARY KEY, UndoneReason VARCHAR(100), UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_UndoneReason (UndoneReasonId, UndoneReason) VALUES (1, 'عدم دسترسی به محل'), (2, 'مشترک حضور نداشت');
CREATE TABLE Tbl_MPCloserType (MPCloserTypeId INT PRIMARY KEY, MPCloserType VARCHAR(100), UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_MPCloserType (MPCloserTypeId, MPCloserType) VALUES (1, 'دژنکتور'), (2, 'ریکلوزر');
CREATE TABLE Tbl_OCEFRelayAction (OCEFRelayActionId INT PRIMARY KEY, OCEFRelayAction VARCHAR(100), UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_OCEFRelayAction (OCEFRelayActionId, OCEFRelayAction) VALUES (1, 'OC'), (2, 'EF');
CREATE TABLE Tbl_RecloserAction (RecloserActionId INT PRIMARY KEY, RecloserAction VARCHAR(100), UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_RecloserAction (RecloserActionId, RecloserAction) VALUES (1, 'وصل موفق'), (2, 'قفل شد');
CREATE TABLE Tbl_Weather (WeatherId INT PRIMARY KEY, Weather VARCHAR(100), UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_Weather (WeatherId, Weather) VALUES (1, 'آفتابی'), (2, 'بارانی'), (3, 'طوفانی');
CREATE TABLE Tbl_Shalter (ShalterId INT PRIMARY KEY, Shalter VARCHAR(100), UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_Shalter (ShalterId, Shalter) VALUES (1, 'شالتر 1');
CREATE TABLE Tbl_OutageType (OutageTypeId INT PRIMARY KEY, OutageType VARCHAR(100), UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_OutageType (OutageTypeId, OutageType) VALUES (1, 'خاموشی تک مشترک'), (2, 'خاموشی چند مشترک'), (3, 'فشار ضعیف'),
  (4, 'پست توزيع'), (5, 'فشار متوسط'), (6, 'ارجاعات'), (7, 'روشنانی معابر');
CREATE TABLE Tbl_ReferTo (ReferToId INT PRIMARY KEY, ReferTo VARCHAR(100), UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_ReferTo (ReferToId, ReferTo) VALUES (1, 'واحد بهره برداری'), (2, 'واحد خدمات مشترکین');
CREATE TABLE Tbl_NetworkType (NetworkTypeId INT PRIMARY KEY, NetworkType VARCHAR(100), UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_NetworkType (NetworkTypeId, NetworkType) VALUES (1, 'فشار متوسط هوایی'), (2, 'فشار متوسط زمینی'), (3, 'فشار ضعیف هوایی'),
  (4, 'فشار ضعیف زمینی'), (5, 'پست توزیع'), (6, 'مشترکین');
CREATE TABLE Tbl_ErjaReason (ErjaReasonId INT PRIMARY KEY, ErjaReason VARCHAR(100), NetworkTypeId INT, UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_ErjaReason (ErjaReasonId, ErjaReason, NetworkTypeId) VALUES (1, 'تعویض کنتور', 6), (2, 'اصلاح شبکه', 3);
CREATE TABLE Tbl_ErjaCause (ErjaCauseId INT PRIMARY KEY, ErjaCause VARCHAR(100), ErjaReasonId INT, UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_ErjaCause (ErjaCauseId, ErjaCause, ErjaReasonId) VALUES (1, 'کنتور سوخته', 1), (2, 'سیم فرسوده', 2);
-- NetworkTypeId 0: every network
CREATE TABLE Tbl_ErjaOperation (ErjaOperationId INT PRIMARY KEY, ErjaOperation VARCHAR(100), NetworkTypeId INT, UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_ErjaOperation (ErjaOperationId, ErjaOperation, NetworkTypeId) VALUES (1, 'تعویض کنتور', 6), (2, 'بازدید', 0);
CREATE TABLE TblSpec (SpecId INT PRIMARY KEY, SpecValue VARCHAR(100), SpecTypeId INT, UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO TblSpec (SpecId, SpecValue, SpecTypeId) VALUES (1, 'تکفاز', 105), (2, 'سه فاز', 105);
CREATE TABLE Tbl_ThreePhaseType (AmperId INT PRIMARY KEY, AmperName VARCHAR(100), AmperValue INT, UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_ThreePhaseType (AmperId, AmperName, AmperValue) VALUES (1, '25 آمپر', 25), (2, '32 آمپر', 32);
CREATE TABLE Tbl_CallStatus (CallStatusId INT PRIMARY KEY, CallStatus VARCHAR(100), UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_CallStatus (CallStatusId, CallStatus) VALUES (1, 'تماس برقرار نشد'), (2, 'با مشترک صحبت شد');
CREATE TABLE Tbl_UndoneWorkReason (UndoneWorkReasonId INT PRIMARY KEY, UndoneWorkReason VARCHAR(100), EquipId VARCHAR(20),
  UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_UndoneWorkReason (UndoneWorkReasonId, UndoneWorkReason, EquipId) VALUES (1, 'نیاز به جرثقیل', '7'), (2, 'نیاز به کابل', '8');

-- DisconnectGroupId as CAppEnums.DisconnectGroups; IsWanted 1 = planned (tamir)
CREATE TABLE Tbl_DisconnectGroup (DisconnectGroupId INT PRIMARY KEY, DisconnectGroup VARCHAR(100), UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_DisconnectGroup (DisconnectGroupId, DisconnectGroup) VALUES (1, 'خطوط هوايي فشار ضعيف'), (2, 'خطوط زميني فشار ضعيف'),
  (3, 'طرف فشار ضعيف پست توزيع'), (4, 'مشتركان'), (1002, 'خطوط زميني فشار متوسط'), (1003, 'خطوط هوايي فشار متوسط'),
  (1004, 'طرف فشار متوسط پست توزيع زميني'), (1005, 'طرف فشار متوسط پست توزيع هوايي'), (5000, 'شبكه فشار ضعيف روشنايي معابر');
CREATE TABLE Tbl_DisconnectGroupSet (DisconnectGroupSetId INT PRIMARY KEY, DisconnectGroupSet VARCHAR(100), DisconnectGroupId INT, IsWanted INT,
  UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_DisconnectGroupSet (DisconnectGroupSetId, DisconnectGroupSet, DisconnectGroupId, IsWanted) VALUES
  (71, 'پارگی سیم', 1, 0), (72, 'سوختن فیوز', 4, 0), (77, 'اتصالی فیدر', 1003, 0), (78, 'تعمیرات برنامه ریزی شده', 1003, 1), (79, 'لامپ سوخته', 5000, 0);
CREATE TABLE Tbl_DisconnectReason (DisconnectReasonId INT PRIMARY KEY, Description VARCHAR(100), DisconnectGroupSetId INT,
  EnsheabCurrentValue INT, EnsheabFazCount INT, UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_DisconnectReason (DisconnectReasonId, Description, DisconnectGroupSetId, EnsheabCurrentValue, EnsheabFazCount) VALUES
  (81, 'برخورد شاخه درخت', 71, 0, 0), (82, 'اضافه بار', 72, 25, 1), (83, 'صاعقه', 77, 0, 0), (84, 'تعمیر دوره ای', 78, 0, 0);
CREATE TABLE Tbl_DisconnectReasonReason (DisconnectReasonReasonId INT PRIMARY KEY, Description VARCHAR(100), DisconnectGroupSetId INT,
  UpdateDT TIMESTAMP(3) DEFAULT LOCALTIMESTAMP(3), IsDeleted INT DEFAULT 0);
INSERT INTO Tbl_DisconnectReasonReason (DisconnectReasonReasonId, Description, DisconnectGroupSetId) VALUES (91, 'باد شدید', 71), (92, 'فرسودگی', 77);
