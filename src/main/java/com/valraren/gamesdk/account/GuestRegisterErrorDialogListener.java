package com.valraren.gamesdk.account;

import android.content.DialogInterface;

/**
 * lắng nghe sự kiện click vào button trong dialog tại GuestRegisterResponseListener.class
 */
final class GuestRegisterErrorDialogListener implements DialogInterface.OnClickListener {
    /**
     * Stored, but onClick only dismisses the dialog.
     */
    private final GuestRegisterResponseListener parent;

    /**
     * Used as the button handler of the error dialog for a guest account upgrade.
     */
    GuestRegisterErrorDialogListener(GuestRegisterResponseListener guestRegisterResponseListener) {
        parent = guestRegisterResponseListener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
