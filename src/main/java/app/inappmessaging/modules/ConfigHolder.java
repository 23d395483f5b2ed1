/*
 * Keeps a k9.g_2 in a public final field that is set once at construction.
 */
package app.inappmessaging.modules;

import app.analytics.r2_2;

public final class ConfigHolder implements r2_2.a_2
{
  public final k9.g_2 config;

  public ConfigHolder(k9.g_2 config) {
    this.config = config;
  }
}
