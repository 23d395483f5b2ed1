/*
 * Returns the current language version text, or null when that class cannot be loaded.
 */
package libversion;

import androidx.annotation.Nullable;

import langinfo.LanguageVersion;

public final class VersionReader {
  @Nullable
  public static String readVersion() {
    try {
      return LanguageVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      return null;
    }
  }
}
