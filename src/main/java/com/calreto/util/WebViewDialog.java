/*
 * Shows a single web view with JavaScript enabled inside a translucent dialog with no title bar,
 * placed at a pixel rectangle measured from the window's top-left corner. setUrl must come before
 * start, since start loads whatever mUrl holds at that moment. start asks close to dismiss any
 * earlier dialog, and setVisible and close post their work to the activity's UI thread and do
 * nothing while no dialog exists.
 */
package com.calreto.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * One web view at a time, shown in a dialog at the rectangle the game asks for.
 */
public class WebViewDialog
{
    private static String mUrl;
    private static Activity mAct;
    private static Dialog mDialog;

    public static void setUrl(String url)
    {
        mUrl = url;
    }

    public static void start(Activity act, int left, int top, int width, int height)
    {
        close();

        mAct = act;
        WebView webView = new WebView(act);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        mDialog = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar);
        // The content view gets the same width and height as the window set below, so the web view
        // fills the dialog exactly.
        mDialog.setContentView(webView, new ViewGroup.LayoutParams(width, height));

        Window window = mDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // With LEFT|TOP gravity, x and y are offsets from the top-left corner: left 100 and top 50
        // put the dialog's corner 100 px right and 50 px down.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = left;
        params.y = top;
        params.width = width;
        params.height = height;
        window.setAttributes(params);

        webView.loadUrl(mUrl);
        mDialog.show();
    }

    /**
     * Hides the dialog or shows it again, keeping its page.
     */
    public static void setVisible(final boolean visible)
    {
        runOnDialogThread(new Runnable()
        {
            public void run()
            {
                if (visible)
                    mDialog.show();
                else
                    mDialog.hide();
            }
        });
    }

    public static void close()
    {
        runOnDialogThread(new Runnable()
        {
            public void run()
            {
                mDialog.dismiss();
                // After this, setVisible and close are no-ops until start builds a new dialog.
                mDialog = null;
            }
        });
    }

    /**
     * mDialog is checked twice: before posting, so nothing is queued with no dialog, and again
     * when the runnable runs, because a close queued earlier may have cleared it in between. mAct
     * is always set whenever mDialog is non-null.
     */
    private static void runOnDialogThread(final Runnable action)
    {
        if (mDialog != null)
            mAct.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (mDialog != null)
                        action.run();
                }
            });
    }
}
