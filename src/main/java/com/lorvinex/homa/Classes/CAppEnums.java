/*
 * Holds integer-coded lookup tables as nested enums. Each one pairs a numeric id with a label
 * string, read through getValue and getMessage. Each has a static from(int) that scans values() in
 * declaration order and returns the constant with the matching id, or that enum's None constant
 * when no id matches, so unknown ids never throw. OutageTypes also maps a DisconnectGroups
 * constant to an outage type, and SerghatGroupSets adds a contains check built on its own from.
 */
package com.lorvinex.homa.Classes;

public class CAppEnums {

    /**
     * Job progress states, numbered 0 to 11 in declaration order, so getValue equals ordinal()
     * here; other enums in this class do not keep that property.
     */
    public enum JobStatus
    {
        /**
         * None (id 0) is the fallback that from returns for any id outside 1 to 11; for example
         * from(12) or from(-3) yields None.
         */
        None ( 0 , ""),
        New (1 ,"جدید"),
        ReceivedInCarPC (2 ,"دریافت در تبلت اتفاقات"),
        ViewInCarPC (3 ,"توسط اکیپ اتفاقات مشاهده گردید"),
        Accepted (4 ,"پذیرش توسط کاربر تبلت"),
        Rejected(5,"عدم پذیرش در تبلت"),
        StartMove(6,"شروع حرکت به محل حادثه"),
        Arrived(7,"رسیدن به محل حادثه"),
        Undone(8,"عدم انجام کار"),
        Working(9,"در حال کار"),
        Done(10,"پایان کار(اقدام شد)"),
        TempDone(11,"پایان کار(موقتا اقدام شد)");


        /**
         * The id and label are assigned only in the constructor, and no shown code changes them
         * afterwards.
         */
        private int mJobStatusId;
        private String mJobStatus;
        JobStatus(int aJobStatusId,String aMessage){
            mJobStatusId = aJobStatusId;
            mJobStatus = aMessage;
        }

        public int getValue(){return  mJobStatusId;}
        public String getMessage(){return  mJobStatus;}

        /**
         * Linear search over values(), which returns a fresh array on each call, so each lookup
         * costs one pass over the twelve constants. Ids are unique here; if two constants shared
         * an id, the one declared first would win.
         */
        public static JobStatus from(int findValue) {
            for (JobStatus val : JobStatus.values()) {
                if (val.getValue()== findValue) {
                    return val;
                }
            }
            return None;
        }
    }

    /**
     * Outage categories with ids 0 to 7, looked up either by raw id or derived from a
     * DisconnectGroups constant.
     */
    public enum OutageTypes
    {
        None (0 ,""),
        SingleSubscriber (1 ,"خاموشی تک مشترک"),
        MultipleSubscriber (2 ,"خاموشی چند مشترک"),
        LP (3 ,"فشار ضعیف"),
        Post (4 ,"پست توزيع"),
        MP (5 ,"فشار متوسط"),
        Erja(6,"ارجاعات"),
        Light(7,"روشنانی معابر");

        private int mOutageTypeId;
        private String mOutageType;
        OutageTypes(int aOutageTypeId,String aOutageType){
            mOutageTypeId = aOutageTypeId;
            mOutageType = aOutageType;
        }

        public int getValue(){return  mOutageTypeId;}
        public String getMessage(){return  mOutageType;}

        /**
         * Same scan-and-fallback lookup as the other enums: from(5) returns MP, and from(8)
         * returns None.
         */
        public static OutageTypes from(int findValue) {
            for (OutageTypes val : OutageTypes.values()) {
                if (val.getValue()== findValue) {
                    return val;
                }
            }
            return None;
        }

        /**
         * Collapses the finer disconnect groups into outage categories. For example, MPFZ (1002)
         * and MPFH (1003) both give MP, and LPPMZ, LPPMH and LPPL all give Post.
         * MultipleSubscriber and Erja are never produced by this mapping. Switching on a null
         * argument throws NullPointerException, as with any enum switch, so callers must pass a
         * constant, even if only DisconnectGroups.None.
         */
        public static OutageTypes from(DisconnectGroups aDisconnectGroupId) {
            OutageTypes lOT ;
            switch (aDisconnectGroupId) {
                case MPFH:
                case MPFZ:
                    lOT = MP;
                    break;
                // All four lighting groups map to Light, including LightMP, which is not treated
                // as MP even though it describes a medium-voltage network.
                case LightMP:
                case LightLP:
                case LightLPPL:
                case LightLPPM:
                    lOT = Light;
                    break;
                case LPFH:
                case LPFZ:
                    lOT = LP;
                    break;
                case LPPMH:
                case LPPMZ:
                case LPPL:
                    lOT = Post;
                    break;
                case Subs:
                    lOT = SingleSubscriber;
                    break;
                // Reached by DisconnectGroups.None and by any group not listed above, including
                // constants added to DisconnectGroups later without updating this switch.
                default:
                    lOT = None;
                    break;
            }
            return lOT;
        }
    }

    /**
     * Ids fall in three separate ranges: 0 to 4, 1002 to 1005, and 5000 to 5003. For example,
     * from(1001) or from(5) falls through to None.
     */
    public enum DisconnectGroups
    {
        None (0 ,""),
        LPFH (1 ,"خطوط هوايي فشار ضعيف"),
        LPFZ (2 ,"خطوط زميني فشار ضعيف"),
        LPPL (3 ,"طرف فشار ضعيف پست توزيع"),
        Subs (4 ,"مشتركان"),
        MPFZ(1002,"خطوط زميني فشار متوسط"),
        MPFH(1003,"خطوط هوايي فشار متوسط"),
        LPPMZ(1004,"طرف فشار متوسط پست توزيع زميني"),
        LPPMH(1005,"طرف فشار متوسط پست توزيع هوايي"),
        LightLP(5000,"شبكه فشار ضعيف روشنايي معابر"),
        LightMP(5001,"شبكه فشار متوسط هوايي"),
        LightLPPM(5002,"طرف فشار متوسط پست توزيع هوايي"),
        LightLPPL(5003,"طرف فشار ضعيف پست هاي توزيع");

        private int mDisconnectGroupId;
        private String mDisconnectGroup;
        DisconnectGroups(int aDisconnectGroupId,String aDisconnectGroup){
            mDisconnectGroupId = aDisconnectGroupId;
            mDisconnectGroup = aDisconnectGroup;
        }

        public int getValue(){return  mDisconnectGroupId;}
        public String getMessage(){return  mDisconnectGroup;}

        /**
         * A miss returns None rather than null, so the result can be passed straight to
         * OutageTypes.from(DisconnectGroups), which then also yields None.
         */
        public static DisconnectGroups from(int findValue) {
            for (DisconnectGroups val : DisconnectGroups.values()) {
                if (val.getValue()== findValue) {
                    return val;
                }
            }
            return None;
        }
    }

    /**
     * Work-permit request states. Ids run from -1 to 14, with the Invalidation_ constants from 8
     * onward mirroring the issue flow from New through Manual.
     */
    public enum AllowStatus
    {
        /**
         * Invalidation_None uses id -1, below the None constant's 0, so it is reachable through
         * from(-1) but is never the fallback.
         */
        Invalidation_None(-1,"نیاز به ابطال اجازه کار"),
        None(0,"نیاز به صدور اجازه کار"),
        New(1,"درخواست ارسال شده"),
        Processing(2,"در حال پردازش"),
        DisplayInCC(3,"نمایش در مرکز کنترل"),
        Checking(4,"در حال بررسی در مرکز کنترل"),
        Rejected(5,"عدم تأیید اجازه کار"),
        Accepted(6,"اجازه کار صادر شده است"),
        Manual(7,"ثبت دستی شماره اجازه کار"),
        Invalidation_New(8,"درخواست ابطال جدید"),
        Invalidation_Processing(9,"در حال پردازش ابطال اجازه کار"),
        Invalidation_DisplayInCC(10,"نمایش ابطال در مرکز کنترل"),
        Invalidation_Checking(11,"در حال بررسی ابطال در مرکز کنترل"),
        Invalidation_Rejected(12,"عدم تأیید ابطال اجازه کار"),
        Invalidation_Accepted(13,"اجازه کار ابطال شد"),
        Invalidation_Manual(14,"ثبت دستي ابطال اجازه کار");

        private int mAllowStatusId;
        private String mAllowStatus;
        AllowStatus(int aAllowStatusId,String aMessage){
            mAllowStatusId = aAllowStatusId;
            mAllowStatus = aMessage;
        }


        public int getValue(){return  mAllowStatusId;}
        public String getMessage(){return  mAllowStatus;}

        /**
         * Unknown ids fall back to None (id 0), not Invalidation_None. For example, from(15)
         * returns None.
         */
        public static AllowStatus from(int findValue) {
            for (AllowStatus val : AllowStatus.values()) {
                if (val.getValue()== findValue) { return val; }
            }
            return None;
        }
    }

    /**
     * Declares only the None constant, so every lookup resolves to it.
     */
    public enum SpecialReasons {
        None(0, "");

        private int mSpecialReasonId;
        private String mSpecialReason;
        SpecialReasons(int aSpecialReasonId, String aMessage){
            mSpecialReasonId = aSpecialReasonId;
            mSpecialReason = aMessage;
        }

        public int getValue(){return  mSpecialReasonId;}
        public String getMessage(){return  mSpecialReason;}

        /**
         * With None as the only constant, from(0) matches and every other id reaches the fallback;
         * either way None is returned.
         */
        public static SpecialReasons from(int findValue) {
            for (SpecialReasons val : SpecialReasons.values()) {
                if (val.getValue()== findValue) {
                    return val;
                }
            }
            return None;
        }
    }

    /**
     * Ids are declared out of numeric order (59, 27, 90, 26, 38). The scan compares ids directly,
     * so order does not affect the result: from(26) returns LPFZNT_BranchBoxDefection.
     */
    public enum SpecialGroupSets
    {
        None (0 ,""),
        MPSubMeasures(59,"اشكال در لوازم اندازه گيري مشتركان ديماندي فشار متوسط"),
        ShalterBoxDefection(27,"خطوط زميني فشار ضعيف ـ اشكال در جعبه شالتر"),
        LPFHNT_BranchBoxDefection(90,"خطوط هوايي فشار ضعيف ـ اشكال در جعبه انشعاب هوايي"),
        LPFZNT_BranchBoxDefection(26,"خطوط زميني فشار ضعيف ـ اشكال در جعبه انشعاب زميني يا هوايي"),
        LPFZT_BranchBoxDefection(38,"خطوط زميني فشار ضعيف ـ جهت تعويض يا تعمير جعبه انشعاب زميني يا هوايي");

        private int mSpecialGroupSetId;
        private String mSpecialGroupSet;
        SpecialGroupSets(int aSpecialGroupSetId,String aMessage){
            mSpecialGroupSetId = aSpecialGroupSetId;
            mSpecialGroupSet = aMessage;
        }

        public int getValue(){return  mSpecialGroupSetId;}
        public String getMessage(){return  mSpecialGroupSet;}

        /**
         * Unmatched ids such as 27 plus one (28) yield None.
         */
        public static SpecialGroupSets from(int findValue) {
            for (SpecialGroupSets val : SpecialGroupSets.values()) {
                if (val.getValue()== findValue) { return val; }
            }
            return None;
        }
    }

    /**
     * The two non-None ids, 1004 and 1005, are the same numbers used by DisconnectGroups.LPPMZ and
     * LPPMH, so one raw id can be resolved through either enum.
     */
    public enum SpecialGroups
    {
        None (0 ,""),
        Group_MPSideLPPZ(1004,"طرف فشار متوسط پست توزيع زميني"),
        Group_MPSideLPPH (1005 ,"طرف فشار متوسط پست توزيع هوايي");

        private int mSpecialGroupId;
        private String mSpecialGroup;
        SpecialGroups(int aSpecialGroupId,String aMessage){
            mSpecialGroupId = aSpecialGroupId;
            mSpecialGroup = aMessage;
        }

        public int getValue(){return  mSpecialGroupId;}
        public String getMessage(){return  mSpecialGroup;}

        public static SpecialGroups from(int findValue) {
            for (SpecialGroups val : SpecialGroups.values()) {
                if (val.getValue()== findValue) { return val; }
            }
            return None;
        }
    }

    /**
     * Work-scope categories with contiguous ids 0 to 5; from(6) and higher return None.
     */
    public enum PartScopes {
        None (0 ,""),
        MP (1,"فشار متوسط"),
        LP (2,"فشار ضعيف"),
        Light (3,"روشنايي معابر"),
        Erja(4,"ارجاعات"),
        Service(5,"سرويس");

        private int mPartScopeId;
        private String mPartScope;
        PartScopes(int aPartScopeId,String aMessage){
            mPartScopeId = aPartScopeId;
            mPartScope = aMessage;
        }

        public int getValue(){return  mPartScopeId;}
        public String getMessage(){return  mPartScope;}

        public static PartScopes from(int findValue) {
            for (PartScopes val : PartScopes.values()) {
                if (val.getValue()== findValue) {
                    return val;
                }
            }
            return None;
        }
    }

    /**
     * Reasons recorded when a job is not carried out, ids 0 to 6; from returns None for anything
     * else.
     */
    public enum UndoneWorkReasonTypes
    {
        None (0 ,""),
        NeedForTajhiz (1 ,"نیاز به تجهیزات دارد"),
        AnotherArea (2 ,"مربوط به ناحیه دیگری می‌باشد"),
        MPOutage (3 ,"خاموشی فشار متوسط می‌باشد"),
        Erja(4,"ارجاع به واحدهای اجرایی"),
        Duplicate (5 ,"درخواست تکراری می‌باشد"),
        Undone (6 ,"عدم انجام کار");

        private int mUndoneWorkReasonTypeId;
        private String mUndoneWorkReasonType;
        UndoneWorkReasonTypes(int aUndoneWorkReasonTypeId,String aMessage){
            mUndoneWorkReasonTypeId = aUndoneWorkReasonTypeId;
            mUndoneWorkReasonType = aMessage;
        }

        public int getValue(){return  mUndoneWorkReasonTypeId;}
        public String getMessage(){return  mUndoneWorkReasonType;}

        public static UndoneWorkReasonTypes from(int findValue) {
            for (UndoneWorkReasonTypes val : UndoneWorkReasonTypes.values()) {
                if (val.getValue()== findValue) {
                    return val;
                }
            }
            return None;
        }
    }

    /**
     * Ability categories with contiguous ids 0 to 8, resolved by the same lookup pattern.
     */
    public enum Abilities
    {
        None (0 ,""),
        MPTotalFeeder (1 ,"شبکه فشار متوسط منجر به قطع فیدر"),
        MPPartialFeeder (2 ,"شبکه فشار متوسط قطع کننده مسیر خط"),
        LPPostMP (3 ,"طرف فشار متوسط پست توزیع"),
        LPPostLP (4,"طرف فشار ضعیف پست توزیع"),
        LP (5 ,"شبکه فشار ضعیف"),
        SingleSubscriber (6 ,"تک مشترک"),
        Light (7,"روشنایی معابر"),
        Erja(8,"ارجاعات");

        private int mAbilityId;
        private String mAbility;
        Abilities(int aAbilityId,String aAbility){
            mAbilityId = aAbilityId;
            mAbility = aAbility;
        }

        public int getValue(){return  mAbilityId;}
        public String getMessage(){return  mAbility;}

        public static Abilities from(int findValue) {
            for (Abilities val : Abilities.values()) {
                if (val.getValue()== findValue) {
                    return val;
                }
            }
            return None;
        }
    }

    /**
     * Several constants carry identical label text, so getMessage cannot tell them apart and only
     * the id distinguishes them. Ids are spread between 11 and 2054.
     */
    public enum SerghatGroupSets
    {
        None (0 ,""),
        LPH (11 ,"سرقت شبكه"),
        LPPL (49 ,"سرقت تجهيزات"),
        Subs (63 ,"سرقت تجهيزات"),
        LPZ (85 ,"سرقت تجهيزات"),
        MPZ (1005 ,"سرقت تجهيزات"),
        MPH (1024 ,"سرقت تجهيزات شبكه"),
        LPPZM(1057 ,"سرقت تجهيزات پست"),
        LPPHM (1105 ,"سرقت تجهيزات پست"),
        LightLP (2022 ,"سرقت تجهيزات روشنايي معابر"),
        LightMP(2035 ,"سرقت تجهيزات"),
        LightLPPH(2054 ,"سرقت تجهيزات پست");

        private int mSerghatGroupSetId;
        private String mSerghatGroupSet;
        SerghatGroupSets(int aSerghatGroupSetId,String aMessage){
            mSerghatGroupSetId = aSerghatGroupSetId;
            mSerghatGroupSet = aMessage;
        }

        public int getValue(){return  mSerghatGroupSetId;}
        public String getMessage(){return  mSerghatGroupSet;}

        /**
         * Exact id match only: from(1024) returns MPH, while from(1023) returns None.
         */
        public static SerghatGroupSets from(int findValue) {
            for (SerghatGroupSets val : SerghatGroupSets.values()) {
                if (val.getValue()== findValue) { return val; }
            }
            return None;
        }

        /**
         * True exactly when from finds a non-None constant. Because None has id 0, contains(0) is
         * false, contains(63) is true, and contains(64) is false.
         */
        public static boolean contains(int findValue) {
            return from(findValue)==None ? false : true ;
        }
    }

    /**
     * Ownership kinds with ids 0 to 3.
     */
    public enum OwnerShips
    {
        None (0 ,""),
        Private (1 ,"خصوصی"),
        Public (2 ,"عمومی"),
        PublicPrivate (3 ,"عمومی اختصاصی");

        private int mOwnershipId;
        private String mOwnership;
        OwnerShips(int aOwnershipId, String aOwnership){
            mOwnershipId = aOwnershipId;
            mOwnership = aOwnership;
        }

        public int getValue(){return  mOwnershipId;}
        public String getMessage(){return  mOwnership;}

        /**
         * Ids outside 1 to 3 fall back to None, the same as an explicit 0.
         */
        public static OwnerShips from(int findValue) {
            for (OwnerShips val : OwnerShips.values()) {
                if (val.getValue()== findValue) {
                    return val;
                }
            }
            return None;
        }
    }

}
