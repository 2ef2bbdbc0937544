package com.ads.control.utils;

public class AdControllerUtil {

    /** Whether the class (an ad SDK's) is in the app. */
    public static boolean checkContainClass(String className) {
        try {
            // Passing false checks presence without running the class's static initialisers.
            Class.forName(className, false, AdControllerUtil.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
