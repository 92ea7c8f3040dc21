/*
 * Sets up an HTTP connection for a JSON POST with optional Basic authentication, lets the caller
 * write a text body, and reads back the response text. isValid guards the HttpURLConnection casts
 * that setConnectionParams and readData make. setConnectionParams has to run before the body is
 * written, because request properties cannot be set once the connection is open.
 */
package com.quatadex.android.util;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;

/**
 * Class which allows sending text data. It represents wrapper for
 * {@link java.net.URLConnection} object.
 */
class BasicAuthRequest extends AbstractRequest {

  private String username;
  private String password;

  BasicAuthRequest(URLConnection connection, String username, String password) {
    super(connection);
    this.username = username;
    this.password = password;
  }


  @Override
  public boolean isValid() {
    return connection instanceof HttpURLConnection;
  }

  @Override
  public void setConnectionParams() {
    HttpURLConnection cnn = (HttpURLConnection) connection;
    try {
      cnn.setRequestMethod("POST");
    } catch (ProtocolException e) {
      e.printStackTrace();
    }
    cnn.setDoInput(true);
    cnn.setDoOutput(true);
    cnn.setRequestProperty("Content-Type", "application/json");
    cnn.setRequestProperty("Accept", "application/json");
    // Both timeouts are 1000 * 30 = 30,000 ms, that is 30 seconds.
    cnn.setReadTimeout(1000 * 30);
    cnn.setConnectTimeout(1000 * 30);
    // The Authorization header is sent only when both credentials are non-null. user:password is
    // Base64-encoded with the standard alphabet, on one line as a header value must be.
    if (username != null && password != null) {
      final String basicAuth = "Basic " +
          new String(Base64.encode((username + ":" + password).getBytes(), Base64.NO_WRAP));
      cnn.setRequestProperty("Authorization", basicAuth);
    }
  }

  public void writeBody(String body) throws IOException {
    write(body);
  }

  @Override
  public String readData() throws IOException {
    InputStream is;
    // An HTTP error status makes getInputStream throw, so the error stream is read instead and the
    // server's error body is still returned; if that is null as well, the result is an empty
    // string.
    try {
      is = connection.getInputStream();
    } catch (IOException e) {
      is = ((HttpURLConnection) connection).getErrorStream();
    }
    if (is == null) {
      return "";
    }
    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    StringWriter sw = new StringWriter();
    pipe(br, sw);
    return sw.toString();
  }
}
