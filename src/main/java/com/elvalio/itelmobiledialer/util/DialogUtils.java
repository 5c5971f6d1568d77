/*
 * Closes dialogs without letting the dismiss call fail the caller. dismissDialogSafely skips
 * dialogs that are null, not showing, or attached to an Activity that is finishing or destroyed,
 * then hands off to dismissDialog, which swallows any exception thrown by dismiss.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

public class DialogUtils {
    public static void dismissDialogSafely(Dialog dialog){
        if(dialog!=null && dialog.isShowing()) {
            Context baseContext = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if(baseContext instanceof Activity){
                // Activity.isDestroyed exists only from API 17, so older versions check
                // isFinishing alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Activity activity = (Activity) baseContext;
                    if(!activity.isFinishing() && !activity.isDestroyed()){
                        dismissDialog(dialog);
                    }
                }
                else{
                    if(!((Activity) baseContext).isFinishing())
                        dismissDialog(dialog);
                }
            }
            else{
                dismissDialog(dialog);
            }
        }
    }

    public static void dismissDialog(Dialog dialog) {
        try{
            dialog.dismiss();
        }
        catch(final Exception e){
        }
    }
}
