package com.valraren.gamesdk.account;

import android.content.DialogInterface;

/**
 * Its only action is to dismiss the error dialog; the stored listener is never read.
 */
final class RegisterErrorDialogListener implements DialogInterface.OnClickListener {
    final RegisterResponseListener listener;

    RegisterErrorDialogListener(RegisterResponseListener responseListener) {
        listener = responseListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
