/*
 * Configures the generic SimpleProvider base for the media usage database. Its overrides supply
 * the file name, the version and the authority string, which is returned as the class name. The
 * constructor registers one MediaUsageTable, and the static helpers empty that table through its
 * shared instance.
 */
package com.zallalix.ringopro;

import android.content.Context;

public class MediaUsageProvider extends SimpleProvider {
    private static final String DATABASE_NAME = "media_usage.db";
    private static final int DATABASE_VERSION = 1;

    public static final String AUTHORITY = "com.zallalix.ringopro.MediaUsageProvider";
    private static final String TAG = "MediaUsageProvider";

    @Override
    public String getDatabaseName() {
        return DATABASE_NAME;
    }

    @Override
    public String getClassName() {
        return AUTHORITY;
    }

    @Override
    public int getDbVersion() {
        return DATABASE_VERSION;
    }


    public MediaUsageProvider() {
        // Added in the constructor, so the table is already in mTables when onCreate runs.
        mTables.add(new MediaUsageTable(this));
    }

    public static void clearDatabase(Context context) {
        MediaUsageTable.getInstance().clear(context);
    }

    public static void clearJobs(Context context) {
        // Makes the same call as clearDatabase, so both helpers empty the same table.
        MediaUsageTable.getInstance().clear(context);
    }

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    @Override
    protected int getCurrentDbVersion() {
        return DATABASE_VERSION;
    }

}
