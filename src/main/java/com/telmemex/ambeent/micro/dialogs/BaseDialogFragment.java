package com.telmemex.ambeent.micro.dialogs;

import android.arch.lifecycle.ViewModelProviders;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.telmemex.ambeent.micro.viewmodel.MainViewModel;

/**
 * The app's dialogs. HomeFragment shows them in its child fragment manager and dismisses any of
 * them when Wi-Fi is lost.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * The MainViewModel of the fragment that shows this dialog, or of the activity when the dialog
     * has no parent fragment.
     */
    protected MainViewModel getMainViewModel() {
        final Fragment parent = getParentFragment();
        if (parent != null) {
            return ViewModelProviders.of(parent).get(MainViewModel.class);
        }
        return ViewModelProviders.of(requireActivity()).get(MainViewModel.class);
    }
}
