/*
 * Loads the current tablet user's active abilities for the current area from the local database
 * once, when the object is built, and answers permission questions against that cached set. Each
 * ability row carries two flags, and every query picks one of them by a tamir switch: true reads
 * IsTamir and false reads IsNotTamir, so a row with both flags counts in either mode. Being sent
 * from the control center makes the HasAbility checks pass without looking at the rows. An outage
 * type can also be mapped to a comma-separated list of group ids.
 */
package com.lorvinex.homa.Classes;

import android.database.Cursor;
import android.util.Log;

import com.lorvinex.homa.Classes.CAppEnums.Abilities;
import com.lorvinex.homa.Classes.CAppEnums.OutageTypes;
import com.lorvinex.taclibrary.Classes.CStatus;
import com.lorvinex.taclibrary.DataHelpers.DatabaseHelper;

import java.util.HashSet;

public class CAbility {

    /**
     * Holds one database row. Because equals and hashCode are not overridden, the set keeps each
     * row as a separate entry, even when two rows repeat the same ability.
     */
    private class AbilityInfo {
        public Abilities Ability;
        public boolean IsTamir;
        public boolean IsNotTamir;
    }

    private static String TAG = "CAbility";
    /**
     * Filled by the constructor from a single query; the other methods in this class only read it.
     */
    HashSet<AbilityInfo> mAbilities = null;
    /**
     * Boxed so it can stay null when the one-argument constructor is used. The overloads that take
     * no flag unbox it, so it must be set before they are called.
     */
    Boolean mIsTamir = null;
    boolean mIsSentFromControlCenter = false;

    public CAbility(boolean aIsSentFromControlCenter, Boolean aIsTamir) {
        mAbilities = GetAbilities();
        mIsSentFromControlCenter = aIsSentFromControlCenter;
        mIsTamir = aIsTamir;
    }

    public CAbility(boolean aIsSentFromControlCenter) {
        this(aIsSentFromControlCenter, null);
    }

    //---------------------------------------------------------------
    private HashSet<AbilityInfo> GetAbilities() {
        HashSet<AbilityInfo> lAbilities = new HashSet<>();
        Cursor lCr_Ability = null;
        try {
            // Reads CStatus.TabletUserId and CStatus.AreaId at call time, so both must already be
            // set before a CAbility is constructed.
            String lSQL = String.format("SELECT * FROM Tbl_TabletUserAbility WHERE TabletUserId = '%1$s' AND IsActive = '1' AND AreaId = '%2$s' ",
                    CStatus.TabletUserId, CStatus.AreaId);
            lCr_Ability = DatabaseHelper.ExecSQl(lSQL);

            // Reads the row the cursor is on before advancing, so it relies on ExecSQl returning a
            // cursor already on its first row. The loop ends once moveToNext passes the last row.
            // Any exception is logged, and the rows read so far are kept.
            while (true) {
                int lAbilityId = DatabaseHelper.GetInt(lCr_Ability, "AbilityId");
                boolean lIsTamir = DatabaseHelper.GetBoolean(lCr_Ability, "IsTamir", false);
                boolean lIsNotTamir = DatabaseHelper.GetBoolean(lCr_Ability, "IsNotTamir", false);

                AbilityInfo lAi = new AbilityInfo();
                lAi.Ability = Abilities.from(lAbilityId);
                lAi.IsTamir = lIsTamir;
                lAi.IsNotTamir = lIsNotTamir;

                lAbilities.add(lAi);

                lCr_Ability.moveToNext();
                if (lCr_Ability.isAfterLast()) break;
            }
        } catch (Exception ex) {
            Log.e(TAG, "GetAbilities: Error:" + ex.getMessage());
        } finally {
            // Closing in finally releases the cursor on both the normal path and the error path.
            if (lCr_Ability != null)
                lCr_Ability.close();
        }
        return lAbilities;
    }
    //---------------------------------------------------------------
    public HashSet<Abilities> getAbilities() {
        // Unboxes mIsTamir, which throws NullPointerException when it is null. Call setIsTamir or
        // use the two-argument constructor first; the same rule holds for HasAbility(Abilities)
        // and GetAbilityGroupIDs(OutageTypes).
        return getAbilities(mIsTamir);
    }

    public HashSet<Abilities> getAbilities(boolean aIsTamir) {
        HashSet<Abilities> lAbilities = new HashSet<>();
        for (AbilityInfo lAi : mAbilities) {
            // Example: with rows {LP: IsTamir=1, IsNotTamir=0} and {Light: IsTamir=0,
            // IsNotTamir=1}, true returns {LP} and false returns {Light}.
            if ((aIsTamir && lAi.IsTamir) || (!aIsTamir && lAi.IsNotTamir))
                lAbilities.add(lAi.Ability);
        }
        return lAbilities;
    }
    //---------------------------------------------------------------
    public void setIsTamir(boolean aIsTamir) {
        mIsTamir = aIsTamir;
    }

    //---------------------------------------------------------------
    public boolean HasAbility(Abilities aNeedAbility) {
        return HasAbility(aNeedAbility, mIsTamir);
    }

    public boolean HasAbility(Abilities aNeedAbility, boolean aIsTamir) {
        // Starting from mIsSentFromControlCenter lets a control-center job pass every check
        // without looking at mAbilities.
        boolean lIsAbilityOK = mIsSentFromControlCenter;

        if (!lIsAbilityOK) {
            try {
                for (AbilityInfo lAi : mAbilities) {
                    if (lAi.Ability == aNeedAbility &&
                            ((aIsTamir && lAi.IsTamir) || (!aIsTamir && lAi.IsNotTamir))) {
                        lIsAbilityOK = true;
                        break;
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "CheckOutageAccess: Error:" + ex.getMessage());
            }
        }

        return lIsAbilityOK;
    }

    public boolean HasAbility(OutageTypes aOutageType, boolean aIsTamir, boolean aIsTotalFeeder, boolean aIsPostLPSide) {
        // OutageTypes.None also passes without any check.
        boolean lIsAbilityOK = mIsSentFromControlCenter || (aOutageType == OutageTypes.None);
        if (!lIsAbilityOK) {
            try {
                Abilities lAbility;
                for (AbilityInfo lAi : mAbilities) {
                    // Skips rows whose flag for the chosen mode is false, using the same filter as
                    // getAbilities.
                    if (!(aIsTamir && lAi.IsTamir) && !(!aIsTamir && lAi.IsNotTamir)) continue;
                    lAbility = lAi.Ability;
                    switch (aOutageType) {
                        // LP and MultipleSubscriber outages both need the LP ability.
                        case LP:
                        case MultipleSubscriber:
                            if (lAbility == Abilities.LP) lIsAbilityOK = true;
                            break;
                        case MP:
                            // The feeder flag decides which MP ability is needed. Example:
                            // aIsTotalFeeder is true and only MPPartialFeeder is held, so the
                            // result is false. Outage types with no case here leave the result
                            // false.
                            if (lAbility == Abilities.MPTotalFeeder && aIsTotalFeeder ||
                                    lAbility == Abilities.MPPartialFeeder && !aIsTotalFeeder)
                                lIsAbilityOK = true;
                            break;
                        case Post:
                            if (lAbility == Abilities.LPPostLP && aIsPostLPSide ||
                                    lAbility == Abilities.LPPostMP && !aIsPostLPSide)
                                lIsAbilityOK = true;
                            break;
                        case Light:
                            if (lAbility == Abilities.Light) lIsAbilityOK = true;
                            break;
                        case SingleSubscriber:
                            if (lAbility == Abilities.SingleSubscriber) lIsAbilityOK = true;
                            break;
                    }
                    // Stops at the first row that grants access.
                    if (lIsAbilityOK) break;
                }
            } catch (Exception ex) {
                Log.e(TAG, "CheckOutageAccess: Error:" + ex.getMessage());
            }
        }
        return lIsAbilityOK;
    }
    //----------------------------------------------------

    public String GetAbilityGroupIDs(OutageTypes aOutageType) {
        return GetAbilityGroupIDs(aOutageType, mIsTamir);
    }

    /**
     * Unlike HasAbility, ignores mIsSentFromControlCenter; only abilities held in the chosen mode
     * add ids. Each matching row appends a fragment, and most fragments begin with a comma that is
     * stripped once at the start. Example: LP with one LP row gives ",1,2,4" and then "1,2,4";
     * with no matching row the result is "". Two LP rows repeat the ids, and for Post the order of
     * the fragments follows HashSet iteration order.
     */
    public String GetAbilityGroupIDs(OutageTypes aOutageType, boolean aIsTamir) {
        StringBuilder lIDs = new StringBuilder();
        String lGroupIDs = "";


        try {
            Abilities lAbility;
            for (AbilityInfo lAi : mAbilities) {
                lAbility = lAi.Ability;
                if (!(aIsTamir && lAi.IsTamir) && !(!aIsTamir && lAi.IsNotTamir)) continue;
                switch (aOutageType) {
                    case LP:
                        if (lAbility == Abilities.LP) lIDs.append(",1,2,4");
                        break;
                    case MultipleSubscriber:
                        if (lAbility == Abilities.LP) lIDs.append(",1,2");
                        break;
                    case MP:
                        if (lAbility == Abilities.MPTotalFeeder ||
                                lAbility == Abilities.MPPartialFeeder) lIDs.append(",1002,1003");
                        break;
                    case Post:
                        if (lAbility == Abilities.LPPostLP) lIDs.append(",3");
                        else if (lAbility == Abilities.LPPostMP) lIDs.append(",1004,1005");
                        break;
                    case Light:
                        if (lAbility == Abilities.Light) lIDs.append(",5000,5001,5002,5003");
                        break;
                    case SingleSubscriber:
                        if (lAbility == Abilities.SingleSubscriber) lIDs.append("4");
                        break;
                }
            }

            lGroupIDs = lIDs.toString();
            lGroupIDs = lGroupIDs.replaceAll("^,", "");
        } catch (Exception ex) {
            Log.e(TAG, "GetAbilities: Error:" + ex.getMessage());
        }
        return lGroupIDs;
    }
}
