/*
 * Asks the user whether to send the log by mail, then starts SendLogMailService or closes. The
 * activity has no layout of its own. Each onStart looks for the marker file Log/SendLogFileReady
 * under the app's external files path, deletes it so the prompt appears once per marker, and posts
 * the confirm dialog to the main looper. When the marker is missing, the activity finishes at
 * once.
 */
package com.calreto.hero60global;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.calreto.util.AMGUtil;
import com.calreto.util.DialogCallback;

import java.io.File;

public class SendLogMailDialog extends Activity
{
    private String mLogBasePath = "";
    private Handler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Built by hand as <external storage>/Android/data/<package>/files; onCreate runs before
        // onStart, so the path is set before CheckLogFile reads it.
        mLogBasePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + this.getPackageName() + "/files";
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        CheckLogFile();
    }

    private void CheckLogFile()
    {
        File file = new File(mLogBasePath + "/Log/" + "SendLogFileReady");

        if(file.exists())
        {
            file.delete();

            try
            {
                mHandler = new Handler(Looper.getMainLooper());
                // Posted with a delay of 0, so the dialog opens only after onStart has returned.
                mHandler.postDelayed
                (
                        new Runnable()
                        {
                            public void run()
                            {
                                AMGUtil.openConfirmDialog
                                        (
                                                SendLogMailDialog.this,
                                                getResources().getString(R.string.send_logmail_title),
                                                getResources().getString(R.string.send_logmail_message),
                                                getResources().getString(R.string.send_logmail_buttonOk),
                                                getResources().getString(R.string.send_logmail_buttonCancel),
                                                new DialogCallback()
                                                {
                                                    @Override
                                                    public void onClickOK()
                                                    {
                                                        // OK starts SendLogMailService with LogWriteMode set
                                                        // to false, then closes this activity.
                                                        Intent intent = new Intent(SendLogMailDialog.this, SendLogMailService.class);
                                                        intent.putExtra("LogWriteMode", false);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        SendLogMailDialog.this.startService(intent);
                                                        SendLogMailDialog.this.finish();
                                                    }

                                                    @Override
                                                    public void onClickNO()
                                                    {
                                                        // Cancel only closes the activity; the marker is
                                                        // already deleted, so the prompt will not return
                                                        // until a new marker is written.
                                                        SendLogMailDialog.this.finish();
                                                    }
                                                }
                                        );
                            }
                        },
                        0
                );
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            finish();
        }
    }
}
