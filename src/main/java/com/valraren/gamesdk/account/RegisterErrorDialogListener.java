package com.valraren.gamesdk.account;

import android.content.DialogInterface;

/**
 * lắng nghe sự kiện click vào button trong dialog tại RegisterResponseListener.class
 */
final class RegisterErrorDialogListener implements DialogInterface.OnClickListener {
    /**
     * Stored, but onClick only dismisses the dialog.
     */
    private final RegisterResponseListener parent;

    /**
     * Used as the button handler of the registration error dialog.
     */
    RegisterErrorDialogListener(RegisterResponseListener registerResponseListener) {
        parent = registerResponseListener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
