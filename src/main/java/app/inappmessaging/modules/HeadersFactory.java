/*
 * Provider whose get asks RequestHelper.buildHeaders for a new q0_2 on every call. The static
 * provideHeaders does the same work, and create builds the factory.
 */
package app.inappmessaging.modules;

import c9.q0_2;

public final class HeadersFactory implements w4.b_2<q0_2> {
  private final RequestHelper requestHelper;

  public HeadersFactory(RequestHelper requestHelper) {
    this.requestHelper = requestHelper;
  }

  @Override
  public q0_2 get() {
    return provideHeaders(requestHelper);
  }

  public static HeadersFactory create(RequestHelper requestHelper) {
    return new HeadersFactory(requestHelper);
  }

  public static q0_2 provideHeaders(RequestHelper requestHelper) {
    return w4.d_2.c(
            requestHelper.buildHeaders(),
            "Cannot return null from a non-@Nullable @Provides method"
    );
  }
}
