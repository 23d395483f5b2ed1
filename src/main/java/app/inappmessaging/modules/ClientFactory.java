/*
 * Provider of a c9.d_2 client. get reads a host string from hostProvider on each call and hands it
 * to NetworkModule.buildClient, so the client is built for whatever host that provider yields at
 * that moment. The static provideClient does the same work without a factory instance.
 */
package app.inappmessaging.modules;

import c9.d_2;

public final class ClientFactory implements w4.b_2<d_2>
{
  private final NetworkModule networkModule;
  private final ja.a_2<String> hostProvider;

  public ClientFactory(NetworkModule networkModule, ja.a_2<String> hostProvider)
  {
    this.networkModule = networkModule;
    this.hostProvider = hostProvider;
  }

  @Override
  public d_2 get() {
    return provideClient(networkModule, hostProvider.get());
  }

  public static ClientFactory create(
          NetworkModule networkModule,
          ja.a_2<String> hostProvider
  ) {
    return new ClientFactory(networkModule, hostProvider);
  }

  public static d_2 provideClient(
          NetworkModule networkModule,
          String host
  ) {
    return w4.d_2.c(
            networkModule.buildClient(host),
            "Cannot return null from a non-@Nullable @Provides method"
    );
  }
}
