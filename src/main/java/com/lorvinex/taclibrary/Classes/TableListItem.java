/*
 * Holds one table entry's name, command and key name, with finished and success flags, an error
 * message, result text and a data-sync listener.
 */
package com.lorvinex.taclibrary.Classes;

public class TableListItem {//Table List for Sending and Result Data
 	String TableName = "";
 	String Command = "";
 	String PkName = "";
 	boolean isFinished = false;
 	boolean isOK = false;
 	String errorMessage = "";
 	public String ResultData = "";
 	CReadServerDataQueue.OnDataSynchListener mOnDataSynch= null;
 	public TableListItem(String aTableName, String aCommand, String aPkName){
 		TableName = aTableName;
 		Command = aCommand;
 		PkName = aPkName;
 		isFinished = false;
 		isOK = false;
 		errorMessage = "";
 	}
 }
