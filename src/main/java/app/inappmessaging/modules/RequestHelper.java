/*
 * Builds the header set and the request object from an environment value. buildHeaders sets the
 * X-Goog-Api-Key header from the environment and X-Android-Package from the app's package name. It
 * also sets X-Android-Cert, but only when a SHA1 hash of the package's first signing certificate
 * can be computed. buildRequest then combines a client with such headers. getCertificateHash is
 * static and needs no instance.
 */
package app.inappmessaging.modules;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import androidx.annotation.NonNull;

import c6.g_2;

import c9.i_2;
import c9.q0_2;

import m3.a_2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RequestHelper
{
  private final r3.d_2 environment;

  public RequestHelper(r3.d_2 environment) {
    this.environment = environment;
  }

  public static String getCertificateHash(
          @NonNull PackageManager packageManager,
          @NonNull String callingPackageName
  )
  {
    try
    {
      PackageInfo packageInfo = packageManager.getPackageInfo(
              callingPackageName,
              PackageManager.GET_SIGNATURES
      );
      // Each missing step falls through to the null return at the end: no package info, no
      // signature array, an empty array, or a null first entry. Callers must therefore handle
      // null.
      if (packageInfo != null)
      {
        Signature[] signatures = packageInfo.signatures;
        if (signatures != null && signatures.length != 0)
        {
          // Only the first signature is hashed; any further ones are ignored.
          Signature signature = signatures[0];
          if (signature != null)
          {
            return computeSha1Hash(signature);
          }
        }
      }
    }
    catch (PackageManager.NameNotFoundException ignored)
    {
      // Unknown package: no certificate hash is available
    }

    return null;
  }

  private static String computeSha1Hash(Signature signature)
  {
    byte[] signatureBytes = signature.toByteArray();

    try
    {
      byte[] signatureHash = MessageDigest
              .getInstance("SHA1")
              .digest(signatureBytes);

      return a_2
              .a()
              .n()
              .f(signatureHash);

    }
    catch (NoSuchAlgorithmException e) {
      // If the platform offers no SHA1 digest, null is returned instead of an exception.
      return null;
    }
  }

  public q0_2 buildHeaders() {
    q0_2.g_2 apiKeyHeader = q0_2.g_2.e("X-Goog-Api-Key", q0_2.d);
    q0_2.g_2 packageHeader = q0_2.g_2.e("X-Android-Package", q0_2.d);
    q0_2.g_2 certHeader = q0_2.g_2.e("X-Android-Cert", q0_2.d);

    q0_2 headers = new q0_2();
    String packageName = this.environment.j().getPackageName();

    headers.n(apiKeyHeader, this.environment.m().b());
    headers.n(packageHeader, packageName);

    String hash = getCertificateHash(
            this.environment.j().getPackageManager(),
            packageName
    );

    // The cert header is left out entirely when no hash exists, while the key and package headers
    // are always set.
    if (hash != null)
    {
      headers.n(certHeader, hash);
    }

    return headers;
  }

  public g_2.b_2 buildRequest(c9.d_2 client, q0_2 headers)
  {
    return g_2.b(
            i_2.b(client, h9.d_2.a(headers))
    );
  }
}
