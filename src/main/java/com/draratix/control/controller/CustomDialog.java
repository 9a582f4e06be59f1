/*
 * Alert-style dialog fragment. newInstance packs the title, the message and the optional OK and
 * Cancel buttons into the arguments Bundle, and onCreateDialog reads them back to build an
 * AlertDialog. The button listeners live only in fields, not in the arguments, so they must be set
 * before the dialog is created.
 */
package com.draratix.control.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class CustomDialog extends DialogFragment {
    private static final String KEY_TITLE = "title";
    private static final String KEY_DETAILS = "details";
    private static final String KEY_HAS_OK_BUTTON = "hasOkBtn";
    private static final String KEY_HAS_CANCEL_BUTTON = "hasCancelBtn";
    private static final String KEY_OKTITLE = "ok";
    private static final String KEY_CANCEL_TITLE = "cancel";

    private DialogInterface.OnClickListener mOkClickListner;
    private DialogInterface.OnClickListener mCancelClickListner;

    /**
     * Keeping everything in the arguments lets the framework rebuild the dialog with the same text
     * when it re-creates the fragment. When a flag is false, that button's title is ignored.
     */
    public static CustomDialog newInstance(String title ,String content
            ,boolean hasOkBtn ,String okTitle
            ,boolean hasCancelBtn,String cancelTitle) {
        CustomDialog dialog = new CustomDialog();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_DETAILS, content);
        arguments.putBoolean(KEY_HAS_OK_BUTTON,hasOkBtn);
        arguments.putString(KEY_OKTITLE,okTitle);
        arguments.putBoolean(KEY_HAS_CANCEL_BUTTON,hasCancelBtn);
        arguments.putString(KEY_CANCEL_TITLE,cancelTitle);
        dialog.setArguments(arguments);

        return dialog;
    }

    public void setOkClickListner(DialogInterface.OnClickListener okClickListner) {
        mOkClickListner = okClickListner;
    }

    public void setCancelClickListner(DialogInterface.OnClickListener cancelClickListner) {
        mCancelClickListner = cancelClickListner;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        // Without arguments, an empty dialog with no title, message or buttons is returned.
        if (getArguments() == null){
            return new AlertDialog.Builder(getActivity()).create();
        }

        String title = getArguments().getString(KEY_TITLE);
        String details = getArguments().getString(KEY_DETAILS);

        // A missing flag reads as false, so a button appears only when it was explicitly
        // requested.
        boolean hasOkButton = getArguments().getBoolean(KEY_HAS_OK_BUTTON);
        String okString = getArguments().getString(KEY_OKTITLE);
        boolean hasCancelButton = getArguments().getBoolean(KEY_HAS_CANCEL_BUTTON);
        String cancelString = getArguments().getString(KEY_CANCEL_TITLE);

        AlertDialog.Builder dialogCreator = new AlertDialog.Builder(getActivity());
        dialogCreator.setTitle(title)
                .setMessage(details);

        if (hasOkButton) {
            // With a null listener the button is still added, and pressing it simply dismisses the
            // dialog.
            dialogCreator.setPositiveButton(okString, mOkClickListner);
        }

        if (hasCancelButton) {
            dialogCreator.setNegativeButton(cancelString, mCancelClickListner);
        }

        return dialogCreator.create();
    }

}
