/*
 * Reports library versions as a user-agent string. The component factory gathers every
 * LibraryVersion in the container into a fixed "name/version" string when the component is built.
 * Each getUserAgent call then appends whatever the registry holds at that moment.
 */
package libversion;

import java.util.Iterator;
import java.util.Set;

import components.Component;
import components.Dependency;

public class LibraryVersionComponent implements UserAgentPublisher {
  private final String versionString;
  private final LibraryVersionRegistry registry;

  /**
   * The container's set is joined once here; later registry additions are picked up in
   * getUserAgent.
   */
  LibraryVersionComponent(Set<LibraryVersion> libraryVersions, LibraryVersionRegistry registry) {
    this.versionString = buildVersionString(libraryVersions);
    this.registry = registry;
  }

  public static Component<UserAgentPublisher> component() {
    return Component.builder(UserAgentPublisher.class).add(Dependency.setOf(LibraryVersion.class)).factory((container) -> {
      return new LibraryVersionComponent(container.setOf(LibraryVersion.class), LibraryVersionRegistry.create());
    }).build();
  }

  /**
   * Joins entries as "name/version", separated by single spaces in set iteration order. For
   * example, {a 1.0, b 2.0} gives "a/1.0 b/2.0"; an empty set gives "".
   */
  private static String buildVersionString(Set<LibraryVersion> libraryVersions) {
    StringBuilder headerValue = new StringBuilder();
    Iterator<LibraryVersion> iterator = libraryVersions.iterator();

    while(iterator.hasNext()) {
      LibraryVersion version = iterator.next();
      headerValue.append(version.libraryName()).append('/').append(version.version());
      if (iterator.hasNext()) {
        headerValue.append(' ');
      }
    }

    return headerValue.toString();
  }

  @Override
  public String getUserAgent() {
    return this.registry.getAllVersions().isEmpty() ? this.versionString : this.versionString + ' ' + buildVersionString(this.registry.getAllVersions());
  }
}
