/*
 * Robolectric tests of the error-log mail flow: SendLogMailReceiver schedules an alarm, firing it
 * starts SendLogMailDialog, which asks the user only when a SendLogFileReady marker is in the
 * app's external Log folder, and a yes starts SendLogMailService, which zips the log and opens a
 * mail with the zip attached.
 */
package com.calreto.hero60global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class LogMailTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from the package name the same way as the folder the app writes its logs to.
     */
    private final File logDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files/Log");

    /**
     * Schedules the event, fires the next alarm's pending intent, runs the looper and returns the
     * activity that was started, or null if none.
     */
    private Intent scheduleAndFire() throws Exception {
        SendLogMailReceiver.onStartSendLogMailEvent(app);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).getNextScheduledAlarm().operation.send();
        Harness.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void logMailAsksThenZipsTheLogAndOpensTheMail() throws Exception {
        logDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(logDir, "logcatDump_1.txt"))) {
            out.write("E/Hero60: crash".getBytes("UTF-8"));
        }
        new File(logDir, "SendLogFileReady").createNewFile();
        // An old zip placed beforehand; the checks below expect exactly one zip afterwards and not
        // this one, so earlier archives are removed.
        new File(logDir, "Log_old.zip").createNewFile();

        Intent dialogIntent = scheduleAndFire();
        assertEquals(SendLogMailDialog.class.getName(), dialogIntent.getComponent().getClassName());

        ActivityController<SendLogMailDialog> dialog = Robolectric.buildActivity(SendLogMailDialog.class, dialogIntent).setup();
        Harness.idle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Send error log", shadowOf(ask).getTitle().toString());
        // A yes finishes the dialog and deletes the marker, and without the marker the dialog
        // closes at once, as the second test shows.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertTrue(dialog.get().isFinishing());
        assertTrue(!new File(logDir, "SendLogFileReady").exists());

        Intent service = shadowOf(dialog.get()).getNextStartedService();
        // startCommand with flags 0 and start id 1, as for a first start.
        Robolectric.buildService(SendLogMailService.class, service).create().startCommand(0, 1);

        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Error log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // EXTRA_STREAM carries a file URI whose path locates the zip on disk.
        File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(zip.getName().startsWith("Log_") && !zip.getName().equals("Log_old.zip"));
        assertEquals(1, logDir.list((d, name) -> name.endsWith(".zip")).length);
        try (ZipFile entries = new ZipFile(zip)) {
            // Only the dump file is archived; the old zip is not included.
            assertEquals(1, entries.size());
            assertTrue(entries.getEntry("logcatDump_1.txt") != null);
        }
    }

    @Test
    public void withoutAReadyLogTheDialogClosesAtOnce() throws Exception {
        // No marker file exists here, so the dialog finishes without showing any alert.
        Intent dialogIntent = scheduleAndFire();
        SendLogMailDialog dialog = Robolectric.buildActivity(SendLogMailDialog.class, dialogIntent).setup().get();
        Harness.idle();
        assertTrue(dialog.isFinishing());
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
    }
}
