/*
 * Builds container components that contribute LibraryVersion entries to a set, either fixed at
 * registration or computed from the Android Context when the container resolves it.
 */
package libversion;

import android.content.Context;

import components.Component;
import components.ComponentContainer;
import components.Dependency;

public class LibraryVersionRegistrar {
  public static Component<?> contextualComponent(String libraryName, ContextFormatter<Context> formatter) {
    // The version is produced only when the container resolves the set, so the Context dependency
    // must be available then.
    return Component.intoSetBuilder(LibraryVersion.class).add(Dependency.required(Context.class)).factory((container) -> {
      return createVersion(libraryName, formatter, container);
    }).build();
  }

  public static Component<?> staticComponent(String libraryName, String version) {
    return Component.intoSet(LibraryVersion.create(libraryName, version), LibraryVersion.class);
  }

  private static LibraryVersion createVersion(String libraryName, ContextFormatter formatter, ComponentContainer container) {
    Context context = (Context)container.get(Context.class);
    return LibraryVersion.create(libraryName, formatter.format(context));
  }

  /**
   * Turns a value such as the Context into a version string.
   */
  public interface ContextFormatter<T> {
    String format(T value);
  }
}
