/*
 * Groups the program's enumerations, each tying a constant to a fixed integer id so that stored or
 * received ids can be turned back into constants. Most carry Persian display text returned by
 * getMessage; TabletStatus builds its text in a switch and SipState has none. Every lookup scans
 * values() in declaration order and returns the first match; unknown ids give None, except in
 * SipState, which gives null.
 */
package com.lorvinex.taclibrary.Classes;

public class CEnums {


    /**
     * Ids run from 0 to 6 in declaration order, but from(int) matches on the stored id rather than
     * on ordinal(), so lookups stay correct if constants are reordered.
     */
    public enum NetworkTypes {
        None(0, ""),
        MPFH(1, "خطوط فشار متوسط هوايي"),
        MPFZ(2, "خطوط فشار متوسط زميني"),
        LPFH(3, "خطوط فشار ضعيف هوايي"),
        LPFZ(4, "خطوط فشار ضعيف زميني"),
        LPP(5, "پست توزيع"),
        SUBS(6, "مشتركين");

        private  int mNetworkTypeId;
        private  String mNetworkType;

        NetworkTypes (int aNetworkTypeId, String aNetworkType){
            this.mNetworkTypeId = aNetworkTypeId;
            this.mNetworkType = aNetworkType;
        }

        public int getValue() {  return this.mNetworkTypeId;   }

        public String getMessage() {  return this.mNetworkType;   }

        /**
         * Linear scan over values(): from(4) returns LPFZ, while from(9) or any negative id falls
         * through to None.
         */
        public static NetworkTypes from(int aNetworkTypeId) {
            for (NetworkTypes lNetworkType : NetworkTypes.values()) {
                if (lNetworkType.getValue() == aNetworkTypeId) {
                    return lNetworkType;
                }
            }
            return None;
        }
    }



    public enum OutageListTypes {
        None(0, ""),
        /**
         * HomaDuplicates and OPRDuplicates have identical message text, so getMessage() cannot
         * tell them apart; compare constants or ids instead.
         */
        HomaDuplicates(1, "خاموشی‌های تکراری"),
        TamirOutages(2, "خاموشی‌های بابرنامه"),
        OPRDuplicates(3, "خاموشی‌های تکراری"),
        PopupCallHistory(4, "سابقه تماس");

        private  int mOutageListTypeId;
        private  String mOutageListType;

        OutageListTypes (int aOutageListTypeId, String aOutageListType){
            this.mOutageListTypeId = aOutageListTypeId;
            this.mOutageListType = aOutageListType;
        }

        public int getValue() {  return this.mOutageListTypeId;   }

        public String getMessage() {  return this.mOutageListType;   }

        public static OutageListTypes from(int aOutageListTypeId) {

            for (OutageListTypes lOutageListType : OutageListTypes.values()) {
                if (lOutageListType.getValue() == aOutageListTypeId) {
                    return lOutageListType;
                }
            }
            return None;
        }
    }

    public enum CallStatus {
        /**
         * None is -1 because 0 belongs to ReadyToCall; from(int) returns None both for -1 and for
         * any id outside -1..8.
         */
        None(-1, "غیر فعال"),

        ReadyToCall(0,"آماده برای تماس"),
        CallEstablished(1, "تماس برقرار شد"),
        CallEnded(2, "پایان تماس"),
        Calling(3, "در حال برقراری تماس"),

        Ringing(4, "در حال زنگ خوردن"),
        RingingBack(5, "در حال بوق خوردن"),
        CallBusy(6, "خط اشغال بود"),
        Error(7, "خطای تماس"),
        Waiting(8, "در انتظار پاسخ ..."),

        ;

        private  int mCallStatusId=-1;
        private  String mCallStatus;

        CallStatus (int aCallStatusId, String aMessage){
            mCallStatusId = aCallStatusId;
            mCallStatus = aMessage;
        }

        public int getValue() {

            return mCallStatusId;
        }

        public String getMessage() {

            return mCallStatus;
        }

        public static CallStatus from(int aCallStatusId) {

            for (CallStatus lStatus : CallStatus.values()) {

                if (lStatus.getValue() == aCallStatusId) {

                    return lStatus;
                }
            }
            return None;
        }

    }


    /**
     * Holds only an id, with no message; ids jump from 10 to 101 and 200, and NONE is -1 at
     * ordinal 0, so getValue() and ordinal() differ throughout.
     */
    public enum SipState{
        NONE(-1),
        READY_TO_CALL(0),

        REGISTERING(1),
        DEREGISTERING(2),

        INCOMING_CALL(3),
        INCOMING_CALL_ANSWERING(4),
        OUTGOING_CALL(5),
        OUTGOING_CALL_RING_BACK(6),
        OUTGOING_CALL_CANCELING(7),
        IN_CALL(8),
        RINGING(9),
        ENDING_CALL(10),

        NOT_DEFINED(101),
        REGISTERING_FAILED(200),
        ;


        private final int value;

        private SipState(int newValue){
            value = newValue;
        }

        public int getValue(){
            return value;
        }

        /**
         * Unknown ids such as 11 or 150 return null rather than a fallback constant, so callers
         * must null-check before calling getValue() or switching on the result.
         */
        public static SipState fromInt(int id)
        {
            for(SipState type : SipState.values())
            {
                if(type.getValue() == id) return type;
            }
            return null;
        }
    }





    public enum FileTypes {
        None(0, ""),
        Voice(1, "صدا"),
        Picture(2, "تصویر"),
        Video(3,"فیلم"),
        TabletDB(4, "دیتابیس تبلت"),
        ;

        private  int mFileTypeId=0;
        private  String mFileType="";

        FileTypes (int aFileTypeId, String aFileType){
            mFileTypeId = aFileTypeId;
            mFileType = aFileType;
        }

        public int getValue() { return mFileTypeId; }

        public String getMessage() {  return mFileType; }

        public static FileTypes from(int aFileTypeId) {
            for (FileTypes lFileType : FileTypes.values()) {
                if (lFileType.getValue() == aFileTypeId) {
                    return lFileType;
                }
            }
            return None;
        }

        /**
         * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
         * static type is FileTypes; it compares ids and throws NullPointerException for a null
         * argument.
         */
        public Boolean equals(FileTypes aFileType) {
            return this.getValue() == aFileType.getValue();
        }
    }



    // وضعیت تایید تبلت
    public  enum TabletStatus{
        None(0),
        New(1),  // جدید
        Checking(2),  //در حال بررسی
        NotConfirm(3),  // رد شده
        Confirmed(4); // تأیید شده

        private  int mTabletStatusId;

        TabletStatus (int aTabletStatusId){
            this.mTabletStatusId = aTabletStatusId;
        }

        public int getValue() {  return this.mTabletStatusId;   }

        /**
         * New, Checking and NotConfirm give Persian explanations, Confirmed gives the literal
         * "OK", and None (0) falls to default and yields an empty string.
         */
        public String getMessage(){
            String lMsg = "";
            switch (mTabletStatusId){
                case 1:
                    lMsg = "تبلت شما مجاز به استفاده از این نرم افزار نمی‌باشد";
                    break;
                case 2:
                    lMsg = "امکان دسترسی تبلت شما به نرم افزار در حال بررسی بوده و هنوز تأیید نشده است";
                    break;
                case 3:
                    lMsg = "تبلت شما برای استفاده از این نرم افزار مورد تأیید قرار نگرفته است";
                    break;
                case 4:
                    lMsg = "OK";
                    break;
                default:
                    break;

            }
            return lMsg;
        }

        /**
         * An unknown id such as 7 gives None, so it is indistinguishable from an explicit 0.
         */
        public static TabletStatus from(int aTabletStatusId) {
            for (TabletStatus lStatus : TabletStatus.values()) {
                if (lStatus.getValue() == aTabletStatusId) {
                    return lStatus;
                }
            }
            return None;


        }
    }


}
