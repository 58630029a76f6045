/*
 * Backs up the "user_preferences" SharedPreferences file through the platform backup service.
 */
package com.calreto.hero60global;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class MyBackupAgent extends BackupAgentHelper
{
    static final String PREFS_BACKUP_KEY = "hanpanpool_prefs";
    public static final String PREFS = "user_preferences";

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Registered under the key "hanpanpool_prefs"; restore hands data to the helper by this
        // key, so the key has to stay the same from one release to the next.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS);
        addHelper(PREFS_BACKUP_KEY, helper);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException
    {
        // Delegates to BackupAgentHelper, which runs the registered helper.
        super.onBackup(oldState, data, newState);
    }
}
