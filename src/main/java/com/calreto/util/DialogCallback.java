package com.calreto.util;

/**
 * Answers the buttons of the dialogs that AMGUtil opens; callers override what they need.
 */
public class DialogCallback
{
    /**
     * The default does nothing, so a button without an override only closes the dialog.
     */
    public void onClickOK()
    {
    }

    public void onClickNO()
    {
    }
}
