/*
 * Sends HTTP requests to a server picked by the ssl_connection string resource. When that resource
 * reads "true", calls go to the USUAL base URL over an HttpsURLConnection with the shared host
 * name verifier; otherwise they go to the TESTING base URL over a plain HttpURLConnection.
 * Body-carrying calls go through store, which form-encodes a parameter map into the request body.
 * GET calls go through get and request, which add an Authorization header taken from the caller or
 * from the stored access token. Both paths end in a *Normal method that accepts only a 200
 * response, reads the whole body into one string and disconnects; requestJson then parses that
 * string as a JSONObject.
 */
package uk.co.beldanor.lib.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.utils.AmberLog;

public final class ServerFacade {
  private static final String TAG = "ServerFacade";

  /**
   * The constant name is sent as the HTTP verb through toString, so POST is sent as "POST".
   */
  public static enum StoreMethod {
    POST, PUT, GET;
  }

  static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
    @Override
    public boolean verify(String hostname, SSLSession session) {
      HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
      String icabbiUrl = "icabbi.com";

      // The session is always checked against the fixed icabbi host name
      return hv.verify(icabbiUrl, session);
    }
  };

  /** Checks network connectivity */
  public static boolean isOnline(Context pContext) {
    // Stays false when there is no active network; otherwise it is true while the network is
    // connected or still connecting, so a network that is still connecting already counts as
    // online.
    boolean ret = false;

    ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo ni = cm.getActiveNetworkInfo();
    if (ni != null) {
      ret = ni.isConnectedOrConnecting();
    }

    return ret;
  }

  /**
   * A null map converts to null content, so the request then goes out with no body and no form
   * headers.
   */
  public static String store(StoreMethod pMethod, String pRelativePath, HashMap<String, String> pParams) throws IOException,
      HttpException {
    return store(pMethod, pRelativePath, convertToPostParams(pParams));
  }

  /** Provides a simple way to request a JSONObject from the server */
  public static JSONObject requestJson(String path, HashMap<String, String> params) throws IOException, HttpException, JSONException {
    // Always sends a POST; the response body must be a JSON object, or the JSONObject constructor
    // throws JSONException.
    String jsonContent = store(StoreMethod.POST, path, params);
    return new JSONObject(jsonContent);
  }

  /**
   * Uses the caller's Authorization value instead of the stored access token; a null value leaves
   * the header out entirely.
   */
  public static String get(String pRelativePath, String pAuthorization) throws IOException, HttpException {
    if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.ssl_connection))) {
      return get(APIURL.BASE_URL.USUAL, pRelativePath, pAuthorization);
    } else {
      return get(APIURL.BASE_URL.TESTING, pRelativePath, pAuthorization);
    }
  }

  /** Provides a simple way to request a JSONObject from the server */
  public static JSONObject requestJson(StoreMethod method, String path, HashMap<String, String> params) throws IOException, HttpException, JSONException {
    // Sets a process-wide system property, so connection reuse is turned off for every later
    // HttpURLConnection and not only for this call.
    System.setProperty("http.keepAlive", "false");

    String jsonContent;

    // Only POST sends a body; any other method, PUT included, is sent as a GET with the
    // form-encoded params as a query string, e.g. {id: "7"} gives path?id=7.
    if (method == StoreMethod.POST) {
      jsonContent = store(method, path, params);
    } else {
      String postParams = convertToPostParams(params);
      jsonContent = get(path + "?" + postParams);
    }

    return new JSONObject(jsonContent);
  }

  private static String store(StoreMethod pMethod, String pRelativePath, String pContent) throws IOException, HttpException {
    String result = "";
    // Boolean.valueOf yields true only for the text "true" in any letter case, so any other
    // resource value selects the TESTING base URL.
    if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.ssl_connection))) {
      URL url = new URL(APIURL.BASE_URL.USUAL.getUrl() + pRelativePath);
      AmberLog.v(TAG, pMethod.toString() + ": " + url.toString() + " data:" + (pContent == null ? "<null>" : pContent));
      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
      conn.setHostnameVerifier(hostnameVerifier);
      result = storeNormal(pMethod, pRelativePath, pContent, conn);
    } else {
      URL url = new URL(APIURL.BASE_URL.TESTING.getUrl() + pRelativePath);
      AmberLog.v(TAG, pMethod.toString() + ": " + url.toString() + " data:" + (pContent == null ? "<null>" : pContent));
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      result = storeNormal(pMethod, pRelativePath, pContent, conn);
    }
    return result;
  }

  private static String storeNormal(StoreMethod pMethod, String pRelativePath, String pContent, HttpURLConnection conn) throws IOException,
      HttpException {
    String result = "";
    // The verb must be set before getOutputStream or getResponseCode connects; setting it after
    // the connection is made throws ProtocolException.
    conn.setRequestMethod(pMethod.toString());

    if (pContent != null) {
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // Content-Length counts bytes in the platform default charset while writeBytes sends one
      // byte per char, so the two agree only for ASCII content such as URL-encoded values.
      String contentSize = "" + Integer.toString(pContent.getBytes().length);
      conn.setRequestProperty("Content-Length", contentSize);
      conn.setRequestProperty("Content-Language", "en-US");
      conn.setUseCaches(false);
      conn.setDoInput(true);
      // Without setDoOutput, getOutputStream is refused on this connection.
      conn.setDoOutput(true);

      // Send request
      DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
      wr.writeBytes(pContent);
      wr.flush();
      wr.close();
    }

    // Get Response
    try {
      // getResponseCode sends the request if it has not gone out yet and blocks until the status
      // line arrives.
      int responseCode = conn.getResponseCode();
      // Only 200 counts as success, so 201 or 204 also throw; a 404 gives the message "HTTP ERROR
      // Not Found (404)".
      if (responseCode == HttpURLConnection.HTTP_OK) {
        InputStream is = conn.getInputStream();
        result = is2str(is);
      } else {
        throw new HttpException(String.format("HTTP ERROR %s (%d)", conn.getResponseMessage(), responseCode));
      }
      AmberLog.v(TAG, "Response:" + result);
    } finally {
      // Runs both on success and when the HttpException is thrown, so the connection is released
      // before the result or the error leaves the method.
      conn.disconnect();
    }
    return result;
  }

  private static String get(String pRelativePath) throws IOException, HttpException {
    if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.ssl_connection))) {
      return get(APIURL.BASE_URL.USUAL, pRelativePath);
    } else {
      return get(APIURL.BASE_URL.TESTING, pRelativePath);
    }
  }

  private static String get(APIURL.BASE_URL baseUrl, String pRelativePath) throws IOException, HttpException {
    // The stored access token is sent unchanged as the Authorization header; when it is null the
    // header is left out.
    String access_token = AmberApp.getSettings().getAccessToken();
    return request(baseUrl.getUrl() + pRelativePath, access_token);
  }

  private static String get(APIURL.BASE_URL baseUrl, String pRelativePath, String pAuthorization) throws IOException, HttpException {
    return request(baseUrl.getUrl() + pRelativePath, pAuthorization);
  }

  private static String request(String pUrl, String pAuthorization) throws IOException, HttpException {
    URL url = new URL(pUrl);
    AmberLog.v(TAG, "GET: " + url.toString() + " [Authorization: " + pAuthorization + "]");
    String result;
    // The cast holds only for an https URL, so it relies on the base URL chosen under this same
    // flag test by each caller here.
    if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.ssl_connection))) {
      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
      conn.setHostnameVerifier(hostnameVerifier);
      result = requestNormal(pUrl, pAuthorization, conn);
    } else {
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      result = requestNormal(pUrl, pAuthorization, conn);
    }
    return result;
  }

  private static String requestNormal(String pUrl, String pAuthorization, HttpURLConnection conn) throws IOException, HttpException {
    String result = "";
    conn.setRequestMethod("GET");

    conn.setRequestProperty("Accept", "application/json");
    conn.setRequestProperty("Content-type", "application/json");
    // A null authorization leaves the header off rather than sending an empty value.
    if (pAuthorization != null) {
      conn.setRequestProperty("Authorization", pAuthorization);
    }

    // Get Response
    try {
      int responseCode = conn.getResponseCode();
      if (responseCode == HttpURLConnection.HTTP_OK) {
        InputStream is = conn.getInputStream();
        result = is2str(is);
      } else {
        throw new HttpException(String.format("HTTP ERROR %s (%d)", conn.getResponseMessage(), responseCode));
      }
      AmberLog.v(TAG, "RESPONSE: " + result);
    } finally {
      conn.disconnect();
    }

    return result;
  }

  private static String is2str(InputStream is) throws IOException {
    // InputStreamReader is given no charset, so the body is decoded with the platform default.
    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line;
    // readLine strips line terminators and none are added back, so a body "a\nb" comes back as
    // "ab"; JSON parsing is unaffected by this.
    while ((line = rd.readLine()) != null) {
      sb.append(line);
    }
    rd.close();
    return sb.toString();
  }

  private static String convertToPostParams(HashMap<String, String> pParams) {
    // A null map stays null so store can tell "no body" apart from an empty body; an empty map
    // yields "".
    if (pParams == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    try {
      // Entries follow HashMap order, which is not insertion order. Only the values are
      // URL-encoded and the keys go in as given, e.g. {q: "a b"} gives "q=a+b&" before the
      // trailing '&' is trimmed.
      for (String key : pParams.keySet()) {
        sb.append(key + "=" + URLEncoder.encode(pParams.get(key), "UTF-8") + "&");
      }
      // Drop the trailing '&'
      if (sb.length() > 0) {
        sb.deleteCharAt(sb.length() - 1);
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    AmberLog.d(TAG, "Converted params: " + sb.toString());
    return sb.toString();
  }
}
