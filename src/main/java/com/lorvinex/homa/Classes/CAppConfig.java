/*
 * SQLite column-definition lists for the app's local tables, kept as string constants, plus
 * name-only lists for two of those tables. Where the key carries ON CONFLICT REPLACE, inserting an
 * existing key deletes the old row and writes the new one. Columns written without a type get no
 * declared type, so SQLite stores values as they are given.
 */
package com.lorvinex.homa.Classes;

public class CAppConfig {

    //DataBese Definitions---------------------------------------
    public static final String TblTraceColumns = "TraceId INTEGER PRIMARY KEY AUTOINCREMENT" +
            ", OnCallId INTEGER" +
            ",TraceDT" +
            ",GpsX" +
            ",GpsY" +
            ",IsValid BOOLEAN" +
            ",JobId";

    /**
     * JobId is the row key (an INTEGER PRIMARY KEY aliases the rowid), so writing a job again
     * overwrites its earlier row instead of adding a duplicate.
     */
    public static final String Tbl_MyJobsColumns = "JobId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE" +
            ",OutageTypeId INTEGER" +
            ",RequestId INTEGER" +
            ",ErjaRequestId INTEGER" +
            ",AreaId INTEGER" +
            ",ReferToId INTEGER" +
            ",JobStatusId INTEGER" +
            ",DataEntryDT" +
            ",DataEntryDatePersian" +
            ",DataEntryTime" +
            ",IsDuplicate BOOLEAN" +
            ",DuplicatedRequestId INTEGER" +
            ",OutageType" +
            ",JobStatus" +
            ",ReferTo" +
            ",RequestNumber INTEGER" +
            ",SubscriberName" +
            ",Telephone" +
            ",Mobile" +
            ",IsTamir" +
            ",Score INTEGER" +
            ",MPFeederId INTEGER" +
            ",LPPostId INTEGER" +
            ",LPFeederId INTEGER" +
            ",IsRemoved BOOLEAN" +
            ",RequestInfo TEXT" +
            ",DisconnectDT" +
            ",DisconnectDatePersian" +
            ",DisconnectTime" +
            ",SpecialInfo TEXT" +
            ",SpecialInfoColor TEXT" +
            ",Priority INTEGER" +
            ",IsSendFromControlCenter BOOLEAN" +
            ",NetworkTypeId INTEGER" +
            ",ErjaReasonId INTEGER";
    /**
     * Lists every column of Tbl_MyJobsColumns in the same order, except IsRemoved. A column added
     * to one list needs a matching decision in the other.
     */
    public static final String Tbl_MyJobsColumnsOnly = "JobId"
            + ",OutageTypeId"
            + ",RequestId"
            + ",ErjaRequestId"
            + ",AreaId"
            + ",ReferToId"
            + ",JobStatusId"
            + ",DataEntryDT"
            + ",DataEntryDatePersian"
            + ",DataEntryTime"
            + ",IsDuplicate"
            + ",DuplicatedRequestId"
            + ",OutageType"
            + ",JobStatus"
            + ",ReferTo"
            + ",RequestNumber"
            + ",SubscriberName"
            + ",Telephone"
            + ",Mobile"
            + ",IsTamir"
            + ",Score"
            + ",MPFeederId"
            + ",LPPostId"
            + ",LPFeederId"
            + ",RequestInfo"
            + ",DisconnectDT"
            + ",DisconnectDatePersian"
            + ",DisconnectTime"
            + ",SpecialInfo"
            + ",SpecialInfoColor"
            + ",Priority"
            + ",IsSendFromControlCenter"
            + ",NetworkTypeId"
            + ",ErjaReasonId";

    /**
     * Holds one status row per job, replaced whenever the same JobId is written again.
     */
    public static final String Tbl_MyJobStatusColumns = "JobId INTEGER PRIMARY KEY ON CONFLICT REPLACE"
            + ",JobStatusId INTEGER"
            + ", JobStatus TEXT";

    /**
     * Keyed by a GUID string, so one JobId can own many part rows. Writing the same GUID again
     * replaces that part.
     */
    public static final String TblJobPartsColumns = "JobPartGuid TEXT PRIMARY KEY ON CONFLICT REPLACE" +
            ",JobId INTEGER" +
            ",GenericPartId INTEGER" +
            ",Mansubeh_Used_Draft INTEGER" +
            ",Mansubeh_Used_NoDraft INTEGER" +
            ",Mansubeh_New_Draft INTEGER" +
            ",Mansubeh_New_NoDraft INTEGER" +
            ",Masrafi INTEGER" +
            ",Barkenar INTEGER" +
            ",Zayeaat INTEGER" +
            ",Serghat INTEGER" +
            ",Comments"+
            ",FactoryId INTEGER"+
            ",BuildYear INTEGER" +
            ",PartPrice INTEGER";

    /**
     * GpsX and GpsY are declared REAL here, while the trace table leaves its coordinates untyped.
     */
    public static final String TblEkipArriveColumns = "EkipArriveId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE" +
            ",OnCallId INTEGER" +
            ",JobId INTEGER" +
            ",ArriveDT" +
            ",ArriveDatePersian" +
            ",ArriveTime" +
            ",EstimatedConnectDT" +
            ",OutageTypeId INTEGER" +
            ",DisconnectGroupId INTEGER" +
            ",DisconnectGroupSetId INTEGER" +
            ",GpsX REAL" +
            ",GpsY REAL" +
            ",ErjaNetworkTypeId INTEGER" +
            ",ErjaReasonId INTEGER" +
            ",IsDisconnectMPFeeder BOOLEAN" +
            ",IsAbilityOK BOOLEAN";

    /**
     * Stores a master id and four member ids for each start-move record, the same five slots that
     * CAppStatus holds.
     */
    public static final String TblEkipStartMoveColumns = "EkipStartMoveId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE" +
            ",OnCallId INTEGER" +
            ",JobId INTEGER" +
            ",StartMoveDT" +
            ",StartMoveDatePersian" +
            ",StartMoveTime" +
            ",CallStatusId INTEGER" +
            ",Comment" +
            ",IsEndWork BOOLEAN" +
            ",EndWorkReason" +
            ",MasterId INTEGER" +
            ",Member1Id INTEGER" +
            ",Member2Id INTEGER" +
            ",Member3Id INTEGER" +
            ",Member4Id INTEGER";

    public static final String TblEkipUndoneWorkColumns = "EkipUndoneWorkId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE" +
            ",OnCallId INTEGER" +
            ",JobId INTEGER" +
            ",DataEntryDT" +
            ",DataEntryDatePersian" +
            ",DataEntryTime" +
            ",UndoneWorkReasonId INTEGER" +
            ",Comment";

    /**
     * Uses the same key name as TblEkipUndoneWorkColumns, allowing at most one info row per
     * EkipUndoneWorkId.
     */
    public static final String TblEkipUndoneWorkInfoColumns = "EkipUndoneWorkId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE" +
            ",UndoneRadioId INTEGER" +
            ", UndoneWorkReasonTypeId INTEGER" +
            ", RelatedAreaId INTEGER" +
            ",DuplicateRequestId INTEGER" +
            ",DuplicateRequestInfo TEXT" +
            ",UndoneReasonId INTEGER" +
            ",ReferToId INTEGER" +
            ", NetworkTypeId INTEGER" +
            ", ErjaReasonId INTEGER" +
            ",SubscriptionCode" +
            ",SubscriberFileNo" +
            ",SubscriberRamz" +
            ",SerialNo_Contor" +
            ",SerialNo_Polomb" +
            ",SerialNo_Polomb_New";

    /**
     * A GUID key plus StepNumber lets a job hold several key rows across its steps.
     */
    public static final String TblJobKeysColumns = "JobKeyGuid TEXT PRIMARY KEY ON CONFLICT REPLACE" +
            ",JobId INTEGER" +
            ",StepNumber INTEGER" +
            ",MPFeederKeyId INTEGER" +
            ",KeyStatus TEXT" +
            ",KeyInfo TEXT";
    /**
     * OffTransCount and OnTransCount are declared together in one fragment; the leading comma of
     * the next fragment keeps the list valid.
     */
    public static final String TblMPMultiStepColumns = "MPMultiStepGuid TEXT PRIMARY KEY ON CONFLICT REPLACE" +
            ",JobId INTEGER" +
            ",StepNumber INTEGER" +
            ",ConnectDatePersian" +
            ",ConnectTime" +
            ",CurrentValue FLOAT" +
            ",IsNotConnect BOOLEAN" +
            ",IsManovr BOOLEAN" +
            ",MPPostId INTEGER" +
            ",MPFeederId INTEGER" +
            ",OffTransCount INTEGER, OnTransCount INTEGER" +
            ",Comments"+
            ",OCEFRelayActionId INTEGER";

    public static final String TblJobOperationColumns = "JobOperationGuid TEXT PRIMARY KEY ON CONFLICT REPLACE" +
            ",JobId INTEGER" +
            ",ErjaOperationId INTEGER";

    /**
     * Holds one allow-status row per job. TblRequestAllowColumnsOnly names the same two columns in
     * the same order.
     */
    public static final String TblRequestAllowColumns = "JobId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE" +
            ",AllowStatusId INTEGER";
    public static final String TblRequestAllowColumnsOnly = "JobId"
            + ",AllowStatusId";

}
