/*
 * Provider of a q2_2 built by RuntimeModule.createRuntime from six dependencies held as providers.
 * get resolves all six providers on each call, in declaration order, and passes them straight
 * through. create and provideRuntime offer the same path as static calls, and the result is passed
 * through w4.d_2.c with a message about null returns.
 */
package app.inappmessaging.modules;

import app.analytics.q2_2;

public final class RuntimeFactory implements w4.b_2<q2_2>
{
  private final ja.a_2<r3.d_2> storeProvider;
  private final ja.a_2<b0.g_2> contextProvider;
  private final ja.a_2<u3.a_2> authProvider;
  private final ja.a_2<k5.d_2> clockProvider;
  private final ja.a_2<h5.a_2> cacheProvider;
  private final ja.a_2<e5.s_2> settingsProvider;

  public RuntimeFactory(
          ja.a_2<r3.d_2> storeProvider,
          ja.a_2<b0.g_2> contextProvider,
          ja.a_2<u3.a_2> authProvider,
          ja.a_2<k5.d_2> clockProvider,
          ja.a_2<h5.a_2> cacheProvider,
          ja.a_2<e5.s_2> settingsProvider
  )
  {
    this.storeProvider = storeProvider;
    this.contextProvider = contextProvider;
    this.authProvider = authProvider;
    this.clockProvider = clockProvider;
    this.cacheProvider = cacheProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public q2_2 get() {
    // Every provider is asked again on each get call, so any provider that makes new objects
    // supplies fresh ones each time.
    return provideRuntime(
            storeProvider.get(),
            contextProvider.get(),
            authProvider.get(),
            clockProvider.get(),
            cacheProvider.get(),
            settingsProvider.get()
    );
  }

  public static RuntimeFactory create(
          ja.a_2<r3.d_2> storeProvider,
          ja.a_2<b0.g_2> contextProvider,
          ja.a_2<u3.a_2> authProvider,
          ja.a_2<k5.d_2> clockProvider,
          ja.a_2<h5.a_2> cacheProvider,
          ja.a_2<e5.s_2> settingsProvider
  ) {
    return new RuntimeFactory(
            storeProvider,
            contextProvider,
            authProvider,
            clockProvider,
            cacheProvider,
            settingsProvider
    );
  }

  public static q2_2 provideRuntime(
          r3.d_2 store,
          b0.g_2 context,
          u3.a_2 auth,
          k5.d_2 clock,
          h5.a_2 cache,
          e5.s_2 settings
  ) {
    // createRuntime receives the values in the order given, with store first and settings last.
    return w4.d_2.c(
            RuntimeModule.createRuntime(
                    store,
                    context,
                    auth,
                    clock,
                    cache,
                    settings
            ),
            "Cannot return null from a non-@Nullable @Provides method"
    );
  }
}
