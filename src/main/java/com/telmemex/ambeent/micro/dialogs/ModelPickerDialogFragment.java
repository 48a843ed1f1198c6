/*
 * One class serves two steps, chosen by a boolean argument. The picker lists the brand's supported
 * models plus a not-listed entry; the request step collects an email and a note. Choosing a model
 * passes it with the MAC to MainViewModel.updateRouterModel. Choosing the last entry shows a new
 * instance in request mode, whose Send passes the trimmed texts, the router MAC and the device MAC
 * to postRequestEmailModel.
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
import com.telmemex.ambeent.micro.hosts.AccessPointFactory;
import com.telmemex.ambeent.micro.utils.SystemHelper;

import java.util.Arrays;

/**
 * Lets the user pick the router's model from the supported models of its brand. The last item,
 * "My model is not listed", opens a second step asking for an email and a note, which are sent to
 * the server as a request to support the model.
 */
public class ModelPickerDialogFragment extends BaseDialogFragment {

    private static final String ARG_MAC = "mac";
    private static final String ARG_BRAND = "brand";
    /**
     * Selects which dialog onCreateDialog builds; it lives in the arguments so a recreated dialog
     * reopens on the same step.
     */
    private static final String ARG_REQUEST_STEP = "request_step";

    /**
     * Callers always start at the picker; only the picker's own click creates the request step.
     */
    public static ModelPickerDialogFragment newInstance(String mac, String brand) {
        return newInstance(mac, brand, false);
    }

    private static ModelPickerDialogFragment newInstance(String mac, String brand, boolean requestStep) {
        final Bundle args = new Bundle();
        args.putString(ARG_MAC, mac);
        args.putString(ARG_BRAND, brand);
        args.putBoolean(ARG_REQUEST_STEP, requestStep);
        final ModelPickerDialogFragment fragment = new ModelPickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final String mac = args.getString(ARG_MAC);
        final String brand = args.getString(ARG_BRAND);
        if (args.getBoolean(ARG_REQUEST_STEP)) {
            return createRequestDialog(mac);
        }
        return createPickerDialog(mac, brand);
    }

    private Dialog createPickerDialog(final String mac, final String brand) {
        // A brand with no entry yields no models, so the list then holds only the not-listed item.
        String[] models = AccessPointFactory.supportedRouters.get(brand);
        if (models == null) {
            models = new String[0];
        }
        // The extra item's index equals the model count: with three models the items are indices 0
        // to 3, and 3 means not listed.
        final int notListed = models.length;
        // copyOf adds one null slot at the end, which the next line fills.
        final String[] items = Arrays.copyOf(models, models.length + 1);
        items[notListed] = getString(R.string.model_not_listed);

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.model_picker_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == notListed) {
                            // This dialog closes after the click; the request step replaces it
                            // under the same tag.
                            newInstance(mac, brand, true).show(requireFragmentManager(), getTag());
                        } else {
                            // Here which is below notListed, so items[which] is a model name from
                            // the supported list.
                            getMainViewModel().updateRouterModel(mac, items[which]);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private Dialog createRequestDialog(final String mac) {
        final View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_request_model, null);
        final EditText email = view.findViewById(R.id.request_email);
        final EditText note = view.findViewById(R.id.request_note);

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.request_model_title)
                .setMessage(R.string.request_model_message)
                .setView(view)
                .setPositiveButton(R.string.request_model_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the router's MAC and this device's MAC go with the request; a blank
                        // email or note is sent as an empty string after trimming.
                        getMainViewModel().postRequestEmailModel(
                                email.getText().toString().trim(),
                                note.getText().toString().trim(),
                                mac,
                                SystemHelper.getDeviceMac().toUpperCase());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
