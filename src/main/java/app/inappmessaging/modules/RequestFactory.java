/*
 * Provider of a g_2.b_2 object that RequestHelper.buildRequest assembles from a client and
 * headers. Each get call pulls a client and headers from their providers, so the result reflects
 * whatever those providers return at that moment. The helper's result goes through w4.d_2.c with a
 * null-return message.
 */
package app.inappmessaging.modules;

import c6.g_2;

import c9.d_2;
import c9.q0_2;

public final class RequestFactory implements w4.b_2<g_2.b_2>
{
  private final RequestHelper helper;
  private final ja.a_2<d_2> clientProvider;
  private final ja.a_2<q0_2> headersProvider;

  public RequestFactory(
          RequestHelper helper,
          ja.a_2<d_2> clientProvider,
          ja.a_2<q0_2> headersProvider
  ) {
    this.helper = helper;
    this.clientProvider = clientProvider;
    this.headersProvider = headersProvider;
  }

  @Override
  public g_2.b_2 get() {
    return provideRequest(helper, clientProvider.get(), headersProvider.get());
  }

  public static RequestFactory create(
          RequestHelper helper,
          ja.a_2<d_2> clientProvider,
          ja.a_2<q0_2> headersProvider
  ) {
    return new RequestFactory(
            helper,
            clientProvider,
            headersProvider
    );
  }

  public static g_2.b_2 provideRequest(
          RequestHelper helper,
          d_2 client,
          q0_2 headers
  ) {
    return w4.d_2.c(
            helper.buildRequest(client, headers),
            "Cannot return null from a non-@Nullable @Provides method");
  }
}
