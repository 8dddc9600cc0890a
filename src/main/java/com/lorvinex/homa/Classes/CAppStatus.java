/*
 * Process-wide crew ids for the master and four members, each starting at -1.
 */
package com.lorvinex.homa.Classes;

public class CAppStatus {
    public static int EkipMasterId = -1;
    public static int EkipMember1Id = -1;
    public static int EkipMember2Id = -1;
    public static int EkipMember3Id = -1;
    public static int EkipMember4Id = -1;
}
