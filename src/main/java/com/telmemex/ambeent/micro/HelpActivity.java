/*
 * Builds the help screen: HelpViewModel supplies the items and HelpAdapter turns each one into a
 * row of the help_list ListView.
 */
package com.telmemex.ambeent.micro;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.telmemex.ambeent.micro.adapters.HelpAdapter;
import com.telmemex.ambeent.micro.viewmodel.HelpViewModel;

/**
 * Lists the help questions and answers. Back returns to the home screen.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitle(R.string.help);

        // The view model is scoped to this activity, so after a rotation the same view model and
        // its items are reused rather than rebuilt.
        final HelpViewModel viewModel = ViewModelProviders.of(this).get(HelpViewModel.class);
        final ListView list = findViewById(R.id.help_list);
        list.setAdapter(new HelpAdapter(this, viewModel.getHelpItems()));
    }
}
