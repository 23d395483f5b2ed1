/*
 * Provider of the host string. Both get and provideHost ask NetworkModule.getHost, which returns a
 * fixed name, and pass the result through w4.d_2.c with a null-return message.
 */
package app.inappmessaging.modules;

public final class HostFactory implements w4.b_2<String> {
  private final NetworkModule networkModule;

  public HostFactory(NetworkModule networkModule) {
    this.networkModule = networkModule;
  }

  @Override
  public String get() {
    return provideHost(networkModule);
  }

  public static HostFactory create(NetworkModule networkModule) {
    return new HostFactory(networkModule);
  }

  public static String provideHost(NetworkModule networkModule) {
    return w4.d_2.c(
            networkModule.getHost(),
            "Cannot return null from a non-@Nullable @Provides method"
    );
  }
}
