/*
 * Immutable name and version pair that rejects null fields. It compares equal to any
 * LibraryVersion with the same name and version.
 */
package libversion;

final class LibraryVersionValue extends LibraryVersion {
  private final String libraryName;
  private final String version;

  LibraryVersionValue(String libraryName, String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    } else {
      this.libraryName = libraryName;
      if (version == null) {
        throw new NullPointerException("Null version");
      } else {
        this.version = version;
      }
    }
  }

  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else {
      // Accepts any LibraryVersion subtype, comparing through the accessors, not only this class.
      if (o instanceof LibraryVersion) {
        LibraryVersion other = (LibraryVersion)o;
        if (this.libraryName.equals(other.libraryName()) && this.version.equals(other.version())) {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Multiplies by 1000003 and XORs each field hash in turn, so the two fields contribute
   * separately and equal values hash alike.
   */
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.libraryName.hashCode();
    h *= 1000003;
    h ^= this.version.hashCode();
    return h;
  }

  @Override
  public String libraryName() {
    return this.libraryName;
  }

  @Override
  public String version() {
    return this.version;
  }

  public String toString() {
    return "LibraryVersion{libraryName=" + this.libraryName + ", version=" + this.version + "}";
  }
}
