package com.velsadex.slib.db;

/**
 * Database creation and upgrade callbacks, handed on by SDbQuery to SDbSQLiteHelper.
 */
public interface SOnDbEventHandler {
    void onCreate(SDbQuery query);
    void onUpgrade(SDbQuery query, int oldVersion, int newVersion);
}
