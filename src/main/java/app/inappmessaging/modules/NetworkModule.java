/*
 * Supplies a fixed host name and builds a c9.d_2 client for a given host through o0_2.
 */
package app.inappmessaging.modules;

import c9.d_2;
import c9.o0_2;

public class NetworkModule
{
  public d_2 buildClient(String host) {
    return o0_2
            .b(host)
            .a();
  }

  public String getHost() {
    return "firebaseinappmessaging.googleapis.com";
  }
}
