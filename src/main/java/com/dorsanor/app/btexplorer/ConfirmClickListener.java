package com.dorsanor.app.btexplorer;

import android.content.DialogInterface;

/**
 * Used to handle user response to alert dialogs with positive and
 * negative responses.
 */
final class ConfirmClickListener implements DialogInterface.OnClickListener
{

    /** Task to run if the user confirms */
    private Runnable callback = null;
    
    /**
     * Creates a new ConfirmClickListener object.
     * 
     * @param callback Task to run on positive button click.
     */
    ConfirmClickListener( Runnable callback )
    {
        this.callback = callback;
    }
    
    @Override
    public void onClick( DialogInterface dialog, int which)
    {  
        // Only the positive button queues the callback with TaskExecutor. Other buttons just close
        // the dialog.
        switch( which )
        {
            case DialogInterface.BUTTON_POSITIVE:
                TaskExecutor.getInstance().postTransfer( callback );
            break;
        }
    
        // Runs for every button.
        dialog.dismiss();
    }

}
