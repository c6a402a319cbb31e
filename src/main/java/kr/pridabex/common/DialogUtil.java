package kr.pridabex.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import kr.pridabex.radom.R;

public class DialogUtil {
    /**
     * Asks whether to quit; both buttons report to the listener (yes is BUTTON_POSITIVE).
     */
    public static void showFinishApp(Activity activity, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity, R.style.Theme_RADOM_FinishDialogTheme)
                .setTitle(R.string.quit_dialog_title)
                .setMessage(R.string.quit_dialog_message)
                .setPositiveButton(R.string.quit_dialog_yes, listener)
                .setNegativeButton(R.string.quit_dialog_no, listener)
                .show();
    }

    /**
     * Shows a message with an OK button; the listener may be null.
     */
    public static void showDialogMessage(Context ctx, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .show();
    }
}
