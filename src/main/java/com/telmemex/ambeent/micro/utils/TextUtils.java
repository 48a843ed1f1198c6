package com.telmemex.ambeent.micro.utils;

public class TextUtils {

    /**
     * The fidelity as a percentage text, e.g. 75 gives "75%".
     */
    public static String getFormattedFidelity(int fidelity) {
        return fidelity + "%";
    }
}
