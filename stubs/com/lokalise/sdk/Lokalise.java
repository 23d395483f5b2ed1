/*
 * Stand-in for the Lokalise SDK (over-the-air translations), which no registry here serves: a plain
 * stand-in with the members the app calls. It keeps the project settings it is given; with no
 * translation service to ask, updateTranslations finds no newer bundle and the app's own string
 * resources stay in use.
 */
package com.lokalise.sdk;

import android.content.Context;

public class Lokalise {

    private static Context appContext;
    private static String sdkToken;
    private static String projectId;
    private static boolean preRelease;

    public static void init(Context context, String token, String project) {
        appContext = context.getApplicationContext();
        sdkToken = token;
        projectId = project;
    }

    /** Pre-release bundles are the ones a project has not published yet. */
    public static void setPreRelease(boolean value) {
        preRelease = value;
    }

    /** No translation service answers here, so there is never a newer bundle to apply. */
    public static void updateTranslations() {
    }
}
