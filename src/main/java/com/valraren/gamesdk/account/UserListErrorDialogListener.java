package com.valraren.gamesdk.account;

import android.content.DialogInterface;

/**
 * lắng nghe sự kiện click vào button trong dialog tại UserListResponseListener.class
 */
final class UserListErrorDialogListener implements DialogInterface.OnClickListener {
    /**
     * Stored, but onClick only dismisses the dialog.
     */
    private final UserListResponseListener parent;

    /**
     * Used as the button handler of the suggestion error dialog.
     */
    UserListErrorDialogListener(UserListResponseListener userListResponseListener) {
        parent = userListResponseListener;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();

    }
}
