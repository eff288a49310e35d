/*
 * Builds server and in-app URLs from configuration strings in AppConfig. Template getters read a
 * template by key and return null when it is empty or a required id is -1. Otherwise they fill
 * named placeholders with UrlUtil.substitute, which runs on the UrlUtil.decode result except for
 * the ringtone suggestion. The album and artist root getters append the id instead, while the
 * native player and theme URLs are fixed rn1 URLs that need no configuration. getHomepageUrl
 * chooses between the configured store homepage and a local one, and lets a configured first-time
 * page replace either.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ServerUrls
{
  /**
   * The class has only static methods, so the private constructor stops instances.
   */
  private ServerUrls()
  {
  }

  public static String getAlbumSuggestionUrl(int trackAlbumId)
  {
    String immAlbumUrl, url;
    AppConfig configInfo = AppConfig.getInstance();
    String albumUrlKey = "server.suggestions.album.address";

    url = configInfo.getString(albumUrlKey);

    if (StringUtils.isNotEmpty(url))
    {
      if (trackAlbumId != -1)
      {
        Hashtable map = new Hashtable();

        map.put("ALBUMID", Integer.toString(trackAlbumId));
        // The album suggestion always fills TRACKID with -1.
        map.put("TRACKID", "-1");
        // Substitution runs on the decoded template, not on the raw configuration string.
        String encodedUrl = UrlUtil.decode(url);
        immAlbumUrl = UrlUtil.substitute(encodedUrl, map);
        return immAlbumUrl;
      }
    }
    return null;
  }

  public static String getTrackSuggestionUrl(int trackAlbumId, int trackId)
  {
    String trackUrl;
    AppConfig configInfo = AppConfig.getInstance();
    String trackUrlKey = "server.suggestions.track.address";

    trackUrl = configInfo.getString(trackUrlKey);

    if (StringUtils.isNotEmpty(trackUrl))
    {
      // Only the album id is checked here, so a trackId of -1 is still substituted.
      if (trackAlbumId != -1)
      {
        return buildUrl(trackUrl, trackId, trackAlbumId);
      }
    }
    return null;
  }

  public static String getRingtoneSuggestionUrl(int ringtoneId)
  {
    String ringtoneUrl;
    AppConfig configInfo = AppConfig.getInstance();
    String ringtoneUrlKey = "server.suggestions.ringtone.address";

    ringtoneUrl = configInfo.getString(ringtoneUrlKey);

    if (StringUtils.isNotEmpty(ringtoneUrl))
    {
      if (ringtoneId != -1)
      {
        Hashtable map = new Hashtable();

        map.put("RINGTONEID", String.valueOf(ringtoneId));

        // Unlike the other templates, this one is substituted without being decoded first.
        ringtoneUrl = UrlUtil.substitute(ringtoneUrl, map);
        return ringtoneUrl;
      }
    }
    return null;
  }

  public static String getAlbumUrl(int id)
  {
    String url;
    AppConfig configInfo = AppConfig.getInstance();
    String key = "server.root.album";

    url = configInfo.getString(key);

    if (StringUtils.isNotEmpty(url))
    {
      if (id != -1)
      {
        StringBuffer buf = new StringBuffer();
        // The configured root is followed directly by the id, so a root ending in "album/" and id
        // 42 give a URL ending in "album/42".
        buf.append(url).append(Integer.toString(id));
        return buf.toString();
      }
    }
    return null;
  }

  public static String getArtistUrl(int id)
  {
    String url;
    AppConfig configInfo = AppConfig.getInstance();
    String key = "server.root.artist";

    url = configInfo.getString(key);

    if (StringUtils.isNotEmpty(url))
    {
      if (id != -1)
      {
        StringBuffer buf = new StringBuffer();
        buf.append(url).append(Integer.toString(id));
        return buf.toString();
      }
    }
    return null;
  }

  public static String getGenreUrl(int id, String name)
  {
    String url;
    AppConfig configInfo = AppConfig.getInstance();
    String key = "server.root.genre";

    url = configInfo.getString(key);

    if (StringUtils.isNotEmpty(url))
    {
      if (id != -1)
      {
        // The genre URL needs both an id other than -1 and a non-empty name; the id fills the
        // TRACKID placeholder.
        if ( StringUtils.isNotEmpty(name) )
        {
          Hashtable map = new Hashtable();

          map.put("TRACKID", Integer.toString(id));
          map.put("GENRENAME", name);
          String encodedUrl = UrlUtil.decode(url);
          url = UrlUtil.substitute(encodedUrl, map);
          return url;
        }
      }
    }
    return null;
  }

  public static String getRetryDownloadUrl(int userId, int trackId, boolean isPaidSub)
  {
    String url, immDownloadUrl;
    AppConfig configInfo = AppConfig.getInstance();
    String downloadUrlKey = "server.retry.download.address";

    url = configInfo.getString(downloadUrlKey);

    if (StringUtils.isNotEmpty(url))
    {
      if ( userId != -1 && trackId != -1)
      {
        Hashtable map = new Hashtable();
        // isPaidSub chooses the CONTEXTTYPE value, and userId fills the ALBUMID placeholder.
        String subTypeStr = isPaidSub ? "ayce" : "ftmd";

        map.put("ALBUMID", Integer.toString(userId));
        map.put("TRACKID", Integer.toString(trackId));
        map.put("CONTEXTTYPE", subTypeStr);
        String encodedUrl = UrlUtil.decode(url);
        immDownloadUrl = UrlUtil.substitute(encodedUrl, map);
        return immDownloadUrl;
      }
    }
    return null;
  }

  public static String getRedownloadUrl(Enumeration tracks)
  {
    String url;
    AppConfig configInfo = AppConfig.getInstance();
    String reDownloadUrlKey = "server.redownload.address";

    url = configInfo.getString(reDownloadUrlKey);

    // Unlike the other template getters, this one does not check the configured URL for emptiness.
    StringBuffer trackBuf = new StringBuffer();
    int i = 0;

    trackBuf.append(url);

    // Only tracks whose isAbstract returns true are collected. The first id opens a trackIds
    // parameter and later ones are separated by commas, so ids 5 and 9 give base&trackIds=5,9.
    while(tracks.hasMoreElements())
    {
      MemberInfo track = (MemberInfo)tracks.nextElement();
      int trackId = track.id;

      if(track.isAbstract())
      {
        if ( i > 0)
        {
          trackBuf.append(',').append(trackId);
        }
        else
        {
         trackBuf.append("&trackIds=").append(trackId);
        }
        i++;
      }
    }

    // Null is returned when no track qualified, even if a base URL is configured.
    if(i > 0)
    {
      return trackBuf.toString();
    }
    return null;
  }

  public static String getLicenseErrorUrl(int albumId, int trackId)
  {
    String tracUrl;
    AppConfig configInfo = AppConfig.getInstance();
    String tracUrlKey = "license.error.url";

    tracUrl = configInfo.getString(tracUrlKey);

    if (StringUtils.isNotEmpty(tracUrl))
    {
      if (albumId != -1 && trackId != -1)
      {
        return buildUrl(tracUrl, trackId, albumId);
      }
    }
    return null;
  }

  public static String getPlaybackErrorUrl(int albumId, int trackId)
  {
    String tracUrl;
    AppConfig configInfo = AppConfig.getInstance();
    String tracUrlKey = "server.playback.error.address";

    tracUrl = configInfo.getString(tracUrlKey);

    if (StringUtils.isNotEmpty(tracUrl))
    {
      if (albumId != -1 && trackId != -1)
      {
        return buildUrl(tracUrl, trackId, albumId);
      }
    }
    return null;
  }

  /**
   * Used by the track suggestion, license error and playback error getters; trackId comes before
   * the album id in the arguments.
   */
  private static String buildUrl(String tracUrl, int trackId, int trackAlbumId)
  {
    Hashtable map = new Hashtable();

    map.put("ALBUMID", Integer.toString(trackAlbumId));
    map.put("TRACKID", Integer.toString(trackId));
    String encodedUrl = UrlUtil.decode(tracUrl);
    return UrlUtil.substitute(encodedUrl, map);
  }

  public static String getTrackUrl(int id)
  {
    String trackUrl;
    AppConfig configInfo = AppConfig.getInstance();
    String trackUrlKey = "server.root.track";

    trackUrl = configInfo.getString(trackUrlKey);

    StringBuffer buf = new StringBuffer();
    // No emptiness or -1 check is made, so the id is appended to whatever the configuration
    // returns.
    buf.append(trackUrl).append(id);
    return buf.toString();
  }

  public static String getRingtonePageUrl(int id)
  {
    String ringtoneUrl;
    AppConfig configInfo = AppConfig.getInstance();
    String ringtoneUrlKey = "server.ringtonepage";

    ringtoneUrl = configInfo.getString(ringtoneUrlKey);

    if (StringUtils.isNotEmpty(ringtoneUrl))
    {
      if (id != -1)
      {
        Hashtable map = new Hashtable();

        map.put("RINGTONEID", Integer.toString(id));
        String encodedUrl = UrlUtil.decode(ringtoneUrl);

        ringtoneUrl = UrlUtil.substitute(encodedUrl, map);
        return ringtoneUrl;
      }
    }
    return null;
  }

  public static String getNativePlayerUrl(int trackId)
  {
    StringBuffer urlBuf = new StringBuffer();
    urlBuf.append("rn1://localLib/launchNativePlayer");

    // A negative track id leaves out the trackid parameter and gives the bare launch URL.
    if (trackId >= 0)
    {
      urlBuf.append("&trackid=").append(trackId);
    }
    return urlBuf.toString();
  }

  public static String getThemeUrl(String key)
  {
    StringBuffer buf = new StringBuffer();
    buf.append("rn1://browser/setCurrentTheme");
    // The key is appended after ?id= without any encoding.
    buf.append("?id=").append(key);
    return buf.toString();
  }

  public static String getHomepageUrl()
  {
    AppConfig config = AppConfig.getInstance();
    String url;
    // mode.store defaults to true, so when that setting is absent the configured homepage.url is
    // used.
    boolean isStoreMode = config.getBoolean("mode.store", true);

    if (isStoreMode)
    {
      url = config.getString("homepage.url");
    }
    else
    {
      url = "rn1://localLib/homepage";
    }
    // on first start the configured first-time page, if any, replaces the homepage
    boolean firstTime = config.getBoolean("first.time", true);

    // first.time defaults to true, so an absent setting counts as a first start; an empty
    // server.1st.url keeps the homepage chosen above.
    if (firstTime)
    {
      String firstUrl = config.getString("server.1st.url");
      if (StringUtils.isNotEmpty(firstUrl))
      {
        url = firstUrl;
      }
    }

    return url;
  }
}
