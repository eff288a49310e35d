/*
 * Builds the request headers for a MIDP HttpConnection. Each instance keeps its own key/value
 * table, while a static table filled through setGlobalHeader is shared by every instance.
 * addDefaultHeaders writes fixed headers taken from LocaleManager, AppInfo and AppConfig, skipping
 * any null value. It then copies the instance table and finally the global table. It has to run
 * while the connection still accepts request properties, that is, before the request is sent.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/**
 * HTTP request headers.
 */
public final class HttpHeaders {

   /**
    * Static and shared by all instances, so one setGlobalHeader call affects every later
    * addDefaultHeaders call on any instance.
    */
   private static final Hashtable globalHeaders = new Hashtable();

   private static String sessionInfo = "";

   private final Hashtable headers = new Hashtable();

   public HttpHeaders() {}

   public final void put(String key, String value) {
      headers.put(key, value);
   }

   public final void remove(String key) {
      headers.remove(key);
   }

   public final String getHeader(String header) {
      return (String) headers.get(header);
   }

   public final void addDefaultHeaders(HttpConnection connection)
         throws IOException {
      // set the preferred language in the request
      setHeaderIfNotNull(connection, "Accept-Language",
            LocaleManager.getLocale());

      // set the version in the request
      String uiLocale = AppInfo.getBrandName();
      String errLocale = AppInfo.getLocale();
      // Builds the Version value; for example, version V, brand B and locale L give
      // "V;ui=B;err=L", and a null brand or locale drops that part.
      StringBuffer buffer = new StringBuffer(AppInfo.getVersion());
      if (uiLocale != null) {
         buffer.append(";ui=").append(uiLocale);
      }
      if (errLocale != null) {
         buffer.append(";err=").append(errLocale);
      }
      setHeaderIfNotNull(connection, "Version", buffer.toString());

      // set the client name in the request
      setHeaderIfNotNull(connection, "X-ClientName",
            AppInfo.getSessionToken());

      // set user agent and platform name in the request
      setHeaderIfNotNull(connection, "Platform", AppInfo.getPlatformName());
      setHeaderIfNotNull(connection, "WAP-User-Agent", AppInfo.getUserAgent());

      // set HTTP connection header (allow overriding via config)
      if (AppConfig.getInstance().getBoolean("connection.header.close", true)) {
         // The config key defaults to true, so "Connection: close" is sent unless the config
         // explicitly sets it to false.
         setHeaderIfNotNull(connection, "Connection", "close");
      }

      // set optional local and global headers
      copyHeaders(connection, headers);
      // The global headers are copied last. A key already set here, whether fixed or per instance,
      // therefore ends up with the global value, since setRequestProperty overwrites an existing
      // key.
      copyHeaders(connection, globalHeaders);
   }

   /**
    * Copies every entry as a request property in the table's enumeration order; it requires String
    * keys and values, or the casts fail.
    */
   public static void copyHeaders(HttpConnection connection, Hashtable headers)
         throws IOException {
      Enumeration keys = headers.keys();
      while (keys.hasMoreElements()) {
         String key = (String) keys.nextElement();
         connection.setRequestProperty(key, (String) headers.get(key));
      }
   }

   private static void setHeaderIfNotNull(HttpConnection connection,
         String header, String value) throws IOException {
      if (value != null) {
         connection.setRequestProperty(header, value);
      }
   }

   /**
    * Only type 0 has an effect. A true flag stores "off" and a false flag stores "on", and the
    * value is sent on the next addDefaultHeaders call.
    */
   public final void setRoamingDetection(int type, boolean flag) {
      if (type == 0) {
         headers.put("Roaming-Detection", flag ? "off" : "on");
      }
   }

   public static void setGlobalHeader(String key, String value) {
      globalHeaders.put(key, value);
   }

   public static String getSessionInfo() {
      return sessionInfo;
   }

}
