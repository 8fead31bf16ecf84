/*
 * Hostname verifier whose check passes for every hostname and session, so connections using it
 * never reject a server over its name.
 */
package com.selravik.itm.splunkhec;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class AcceptAllHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(final String hostname, final SSLSession session) {
      // Neither argument is read, so the result is the same for every call.
      return true;
    }
}
