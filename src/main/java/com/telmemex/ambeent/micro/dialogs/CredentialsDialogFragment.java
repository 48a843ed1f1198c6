/*
 * Works from a router MAC and model kept in the fragment arguments. Save hands the MAC and both
 * typed texts to MainViewModel; Cancel closes the dialog without a call.
 */
package com.telmemex.ambeent.micro.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.telmemex.ambeent.micro.R;

/**
 * Asks for the user name and password of the router's admin page and stores them for the router;
 * the next optimization logs in with them.
 */
public class CredentialsDialogFragment extends BaseDialogFragment {

    private static final String ARG_MAC = "mac";
    private static final String ARG_MODEL = "model";

    /**
     * The values go into the arguments rather than fields because a recreated fragment gets its
     * arguments back, while fields would be lost.
     */
    public static CredentialsDialogFragment newInstance(String mac, String model) {
        final Bundle args = new Bundle();
        args.putString(ARG_MAC, mac);
        args.putString(ARG_MODEL, model);
        final CredentialsDialogFragment fragment = new CredentialsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments both values are null; the title then shows an empty model and Save
        // passes a null MAC.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final String mac = args.getString(ARG_MAC);
        final String model = args.getString(ARG_MODEL);

        // A null parent works here because the dialog, not a view group, holds the layout.
        final View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_credentials, null);
        final EditText username = view.findViewById(R.id.credentials_username);
        final EditText password = view.findViewById(R.id.credentials_password);

        return new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.credentials_title, model != null ? model : ""))
                .setMessage(R.string.credentials_message)
                .setView(view)
                .setPositiveButton(R.string.credentials_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are read at click time; empty fields are sent as empty
                        // strings, not null.
                        getMainViewModel().updateRouterCredentials(mac,
                                username.getText().toString(), password.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
