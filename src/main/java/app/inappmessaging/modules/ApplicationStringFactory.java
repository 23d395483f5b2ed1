/*
 * Provider that turns an Application into a p9.a_2<String> by handing it to
 * ApplicationModule.provideString. get fetches the Application again from its provider on each
 * call. The static create and provideApplicationString let callers build the factory or produce
 * the value without an instance, and the module's result is passed through w4.d_2.c with a message
 * about null returns.
 */
package app.inappmessaging.modules;

import android.app.Application;

public final class ApplicationStringFactory implements w4.b_2<p9.a_2<String>>
{
  private final ApplicationModule module;
  private final ja.a_2<Application> applicationProvider;

  public ApplicationStringFactory(ApplicationModule module, ja.a_2<Application> applicationProvider)
  {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public p9.a_2<String> get() {
    return provideApplicationString(module, applicationProvider.get());
  }

  public static ApplicationStringFactory create(
          ApplicationModule module, ja.a_2<Application>
          applicationProvider) {
    return new ApplicationStringFactory(module, applicationProvider);
  }

  public static p9.a_2<String> provideApplicationString(
          ApplicationModule instance, Application application
  ) {
    return w4.d_2.c(
            instance.provideString(application),
            "Cannot return null from a non-@Nullable @Provides method"
    );
  }
}
