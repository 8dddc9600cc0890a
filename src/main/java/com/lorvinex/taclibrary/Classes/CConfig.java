/*
 * Holds shared settings: SQLite column definitions for the config table and for the queue and
 * image-queue tables, and the TCP port number used for connections.
 */
package com.lorvinex.taclibrary.Classes;

public class CConfig {
    public static final String Tbl_ConfigColumns = "ConfigId TEXT PRIMARY KEY ON CONFLICT REPLACE,ConfigName TEXT, ConfigValue TEXT,ConfigText TEXT";
    public static final String TblQueue = "QueueId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE AUTOINCREMENT,DEDate,DETime,UserId,SQLCommand,Status,IsShowInProgress INTEGER";
    public static final String TblImageQueue = "QueueId INTEGER PRIMARY KEY ASC ON CONFLICT REPLACE AUTOINCREMENT,DEDate,DETime,UserId,SQLCommand,Status";
    public static int TCPPort = 6833;
}
