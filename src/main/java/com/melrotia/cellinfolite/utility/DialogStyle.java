package com.melrotia.cellinfolite.utility;

/**
 * The look of the app's dialogs: the platform theme their builders use.
 */
public class DialogStyle {
    public final int theme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
}
