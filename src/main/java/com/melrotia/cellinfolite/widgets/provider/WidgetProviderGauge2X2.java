/*
 * A 2x2 gauge provider that inherits all of SignalWidgetProvider's behaviour unchanged.
 */
package com.melrotia.cellinfolite.widgets.provider;

import app.widget.SignalWidgetProvider;

public class WidgetProviderGauge2X2 extends SignalWidgetProvider {
}
