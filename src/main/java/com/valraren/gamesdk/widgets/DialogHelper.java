package com.valraren.gamesdk.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valraren.splay.R;

/**
 * The SDK's dialogs: a plain message, and the guest and locked-account choices.
 */
public final class DialogHelper {

    /**
     * Gets the button the user tapped; the dialog closes after the call.
     */
    public interface DialogButtonListener {
        void onDialogButton(View view);
    }

    private DialogHelper() {
    }

    // a title, a message and one OK button that calls the listener
    public static void showMessage(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setCancelable(false)
                .show();
    }

    // asks a guest to bind the account (btn_ok) or go on as guest (btn_guest_login)
    public static void showGuestAccountDialog(Activity activity, DialogButtonListener listener) {
        showButtonDialog(activity, R.layout.dialog_guest_account, null, listener, R.id.btn_ok, R.id.btn_guest_login);
    }

    // tells a guest that paying needs a bound account: bind (btn_ok) or not now (btn_guest_login)
    public static void showGuestPaymentDialog(Activity activity, DialogButtonListener listener) {
        showButtonDialog(activity, R.layout.dialog_guest_payment, null, listener, R.id.btn_ok, R.id.btn_guest_login);
    }

    // the server's message about a locked account, with btn_cancel and btn_call (support line)
    public static void showLockedAccountDialog(Context context, String message, DialogButtonListener listener) {
        showButtonDialog(context, R.layout.dialog_locked_account, message, listener, R.id.btn_cancel, R.id.btn_call);
    }

    /**
     * Shows the layout in a dialog that only a button closes. A non-null message goes into the
     * layout's "message" TextView.
     */
    private static void showButtonDialog(Context context, int layoutId, String message,
                                         final DialogButtonListener listener, int... buttonIds) {
        // Inflated without a parent, so the layout root's own layout_ attributes are dropped;
        // setView gives the view its place in the dialog.
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        if (message != null) {
            TextView messageView = view.findViewById(R.id.message);
            // A layout with no "message" view drops the text without an error.
            if (messageView != null) {
                messageView.setText(message);
            }
        }

        // Not cancelable, so back and outside taps do nothing and a listed button is the only way
        // out.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(false)
                .create();

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; the buttons still close the dialog.
                if (listener != null) {
                    listener.onDialogButton(v);
                }
                // Dismissed only after the listener returns, so the listener still sees the dialog
                // open.
                dialog.dismiss();
            }
        };
        for (int id : buttonIds) {
            View button = view.findViewById(id);
            // A listed id that is missing from the layout is skipped, and that button stays inert.
            if (button != null) {
                button.setOnClickListener(onClick);
            }
        }
        dialog.show();
    }
}
