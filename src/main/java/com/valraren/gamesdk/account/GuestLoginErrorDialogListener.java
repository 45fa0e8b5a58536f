package com.valraren.gamesdk.account;

import android.content.DialogInterface;

/**
 * lắng nghe sự kiện click vào button trong dialog tại GuestLoginResponseListener.class
 */
final class GuestLoginErrorDialogListener implements DialogInterface.OnClickListener {
    /**
     * Stored, but onClick only dismisses the dialog.
     */
    private final GuestLoginResponseListener parent;

    /**
     * Used as the button handler of the guest login error dialog.
     */
    GuestLoginErrorDialogListener(GuestLoginResponseListener guestLoginResponseListener) {
        parent = guestLoginResponseListener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
