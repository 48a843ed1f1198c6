/*
 * Builds the help screen's numbered question-and-answer entries by pairing two string-array
 * resources by index, so both arrays must stay in the same order.
 */
package com.telmemex.ambeent.micro.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;

import com.telmemex.ambeent.micro.R;
import com.telmemex.ambeent.micro.adapters.HelpItem;

public class HelpViewModel extends AndroidViewModel {


    public HelpViewModel(Application application) {
        super(application);
    }

    public HelpItem[] getHelpItems() {
        return generateHelpData(
                getApplication().getResources().getStringArray(R.array.help_questions),
                getApplication().getResources().getStringArray(R.array.help_answers)
        );
    }

    private HelpItem[] generateHelpData(String[] questions, String[] answers) {
        // The array length comes from the questions, so an answers array with fewer entries throws
        // ArrayIndexOutOfBoundsException, and extra answers are ignored.
        HelpItem[] items = new HelpItem[questions.length];
        for (int k = 0; k < items.length; k++) {
            // Numbers start at 1, so the question at index 0 becomes entry 1.
            items[k] = new HelpItem(k + 1, questions[k], answers[k]);
        }
        return items;
    }
}
