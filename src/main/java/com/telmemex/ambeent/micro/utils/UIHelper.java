/*
 * Holds two small display helpers: a dp-to-pixel conversion using the device's display metrics,
 * and a mapping from a fidelity score to one of ten color resource IDs.
 */
package com.telmemex.ambeent.micro.utils;

import android.content.Context;
import android.util.TypedValue;

import com.telmemex.ambeent.micro.R;

public class UIHelper {

    public static int convertDpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns a resource ID, not a color value. Bands are 10 wide, so 45 gives fidelity50,
     * anything below 10 (negative included) gives fidelity10, and 90 or more gives fidelity100.
     */
    public static int getFidelityColor(int fidelity) {
        if (fidelity < 10)
            return R.color.fidelity10;
        else if (fidelity < 20)
            return R.color.fidelity20;
        else if (fidelity < 30)
            return R.color.fidelity30;
        else if (fidelity < 40)
            return R.color.fidelity40;
        else if (fidelity < 50)
            return R.color.fidelity50;
        else if (fidelity < 60)
            return R.color.fidelity60;
        else if (fidelity < 70)
            return R.color.fidelity70;
        else if (fidelity < 80)
            return R.color.fidelity80;
        else if (fidelity < 90)
            return R.color.fidelity90;
        else
            return R.color.fidelity100;
    }
}
