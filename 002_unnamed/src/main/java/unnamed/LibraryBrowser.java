/*
 * Library browser page that builds list rows for tracks, fills the resume row, resolves library
 * content into lists and locates the mobile playlist record. createItem and populateResume both
 * format titles through buildTitle, which falls back to a bracketed localized placeholder when the
 * main text is empty. The mobile playlist can be stored under one of three keys.
 * findMobilePlaylist and isMobilePlaylist rename a record found under the alternate key to the
 * canonical key and commit it, so later lookups find it under the canonical key first.
 * resolveContent picks a list by content type and tags it through tagContent with the type, id and
 * a navigation URL.
 */
package unnamed;

public class LibraryBrowser extends BrowserPage2
{
  public static int iconSize;

  static
  {
    ScreenLayout sl = ScreenLayout.getInstance();
    Rect sp = sl.getScreenBounds();
    int maxSize = Math.min(sp.width, sp.height);
    int iconResolution = 8;

    // The icon size is one eighth of the shorter screen side plus 20; for example, a 240x320
    // screen gives 240/8+20 = 50.
    iconSize = maxSize / iconResolution + 20;
  }

  public LibraryBrowser(String title)
  {
    super(title);
  }

  public final ToggleButton createItem(FilterableListScreen screen, MemberInfo mi, String itemType, byte style)
  {
    String primaryText;
    String rk = mi.key;
    StringBuffer titleBuffer = new StringBuffer(rk == null ? 20 : rk.length() + 5);
    // Style bit 8 puts a positive order number in front of the key, so order 3 and key "Song" give
    // "3. Song". Bits 4 and 2 later replace the text with prefixA or prefixB, and bit 4 wins when
    // both are set.
    boolean isCompilation = (style & 8) != 0;
    int order = mi.order;

    if (isCompilation && order > 0)
    {
      titleBuffer.append(order).append(". ");
    }

    if (StringUtils.isNotEmpty(rk))
    {
      titleBuffer.append(rk);
    }

    primaryText = LibraryBrowser.buildTitle(titleBuffer.toString(), null, 2);

    ToggleButton button = screen.addMediaItem(mi, itemType, null, primaryText);

    if ((style & 4) != 0)
    {
      primaryText = buildTitle(mi.prefixA, null, 3);

      button.setText(primaryText);
    }
    else if ((style & 2) != 0)
    {
      primaryText = LibraryBrowser.buildTitle(mi.prefixB, null, 4);

      button.setText(primaryText);
    }

    return button;
  }

  public static String buildTitle(String main, String sub, int type)
  {
    String title = main;

    if (StringUtils.isNotEmpty(title))
    {
      if (sub != null)
      {
        title = main + " - " + sub;
      }
    }
    else
    {
      // When main is empty, sub is ignored and the localized text for type is passed through
      // AppInfo.bracket; if that result is also empty, the title becomes "".
      title = AppInfo.bracket(LocaleManager.getTextSafe(type));

      if (!StringUtils.isNotEmpty(title))
      {
        title = "";
      }
    }

    return title;
  }

  public static final PersistentRecord findMobilePlaylist(boolean create)
  {
    RecordStoreBase library = (RecordStoreBase) CacheManager.getOrCreateCache(2);
    // try the canonical key
    PersistentRecord oldPlst = library.getRecordByName("$_$_MOBILE_PLAYLIST_*_*");

    if (oldPlst != null)
    {
      return oldPlst;
    }

    // try the alternate key and rename the record to the canonical key
    PersistentRecord myPlst = library.getRecordByName("\r\n_MOBILE_PLAYLIST_\b");

    if (myPlst != null)
    {
      myPlst.key = "$_$_MOBILE_PLAYLIST_*_*";
      library.commitRecord(myPlst);
      return myPlst;
    }

    // As a last lookup, a record named by localized text is accepted and returned as it is,
    // without being renamed.
    PersistentRecord localePlst = library.getRecordByName(LocaleManager.getTextSafe(114));

    if (localePlst != null)
    {
      return localePlst;
    }

    // With create false, a missing playlist yields null instead of a new record under the
    // canonical key.
    return create ? library.createNewRecord("$_$_MOBILE_PLAYLIST_*_*") : null;
  }

  public static final PersistentRecord getOrCreateMobilePlaylist()
  {
    return findMobilePlaylist(true);
  }

  public static boolean isMobilePlaylist(PersistentRecord r)
  {
    if (r == null)
    {
      return false;
    }

    String rk = r.key;

    if (rk.equals("\r\n_MOBILE_PLAYLIST_\b"))
    {
      // rename the playlist record to the canonical key
      r.key = "$_$_MOBILE_PLAYLIST_*_*";
      RecordStoreBase catalog = (RecordStoreBase) CacheManager.getOrCreateCache(2);
      catalog.commitRecord(r);
      return true;
    }
    else if (rk.equals("$_$_MOBILE_PLAYLIST_*_*"))
    {
      return true;
    }
    else if (rk.equals(LocaleManager.getTextSafe(114)))
    {
      return true;
    }

    return false;
  }

  /**
   * An empty or missing last track list leaves the row hidden and unconfigured; otherwise the row
   * is filled and shown, and is marked pending only when asked.
   */
  public final void populateResume(DualLabelRow res, Request req, boolean markPending)
  {
    DownloadList list = req.lastTrack;

    if (list == null || list.size() == 0)
    {
      res.setHidden(true);
      return;
    }

    // lastIndex is read without a bounds check, so it must be a valid index into the list.
    int last = req.lastIndex;
    MemberInfo member = (MemberInfo) list.get(last);

    res.setAction("com.altarel.mobile.ui.browser.goto");
    res.setCommand(host);
    res.setData("rn1://localLib/resumeLastPlayed");
    res.setTitle(buildTitle(member.key, member.prefixA, 2));
    MediaPlayer mp = (MediaPlayer) CacheManager.getOrCreateCache(6);
    int state = mp.getState();
    // The secondary text depends only on whether the player state is 1 or 2.
    int playTextIndex = (state != 1 && state != 2) ? 322 : 66;

    res.setSecondaryText(LocaleManager.getTextSafe(playTextIndex));
    // The thumbnail is requested as a square of iconSize, the size computed in the static block.
    Bitmap memberThumb = member.findMember(iconSize, iconSize);

    res.setTrailingValue(memberThumb);
    res.setHidden(false);

    if (markPending)
    {
      res.markPending();
    }
  }

  public final void openUrl(String myUrl)
  {
    openPage(null, myUrl);
  }

  public final void openPage(String extraUrl, String myUrl)
  {
    Messenger msngr = host;
    // The homepage and then the optional extraUrl are pushed onto the new session before navigate
    // is called with myUrl.
    msngr.setNewSession(true);
    msngr.pushUrl(ServerUrls.getHomepageUrl());

    if (StringUtils.isNotEmpty(extraUrl))
    {
      msngr.pushUrl(extraUrl);
    }

    msngr.navigate(myUrl, null, 1);
  }

  public static void tagContent(DownloadList dl, String type, int id, String url)
  {
    // Key 10001 is written only when url is non-null, while keys 10002 and 10003 always receive
    // the id and type.
    if (url != null)
    {
      IntHashMap browserExtensions = dl.getOwner();

      browserExtensions.put(10001, url);
    }

    IntHashMap browserExtensions = dl.getOwner();

    browserExtensions.put(10002, new Integer(id));
    browserExtensions.put(10003, type);
  }

  public final DownloadList resolveContent(String type, int id, RecordStoreBase catalog)
  {
    DownloadList dl = null;
    String navigateTarget = null;

    if ("album".equals(type))
    {
      navigateTarget = AlbumPage.buildOidUrl(id);

      // For albums the URL is built even when id is -1, but the list is fetched only for another
      // id; otherwise dl stays null and nothing is tagged.
      if (id != -1)
      {
        dl = catalog.getAlbumById(id);
      }
    }
    else if ("playlist".equals(type))
    {
      dl = catalog.getPlaylist(id);
      navigateTarget = PlaylistCommand.playlistUrl(id);
    }
    else if ("allTracks".equals(type))
    {
      dl = ElementList.fromStream(catalog.listDeleted());
      navigateTarget = "rn1://localLib/tracks";
    }
    else if ("genre".equals(type))
    {
      CopyableNode genre = catalog.getGenre(id);

      dl = ElementList.fromStream(catalog.getTracksOfGenre(genre));
      navigateTarget = LibraryBrowseCommand.genreTracksUrl(id);
    }
    else if ("artist".equals(type))
    {
      CellFactory artist = catalog.getArtist(id);

      dl = ElementList.fromStream(catalog.listTracksByArtist(artist));
      navigateTarget = LibraryBrowseCommand.artistTracksUrl(id);
    }

    // An unknown type, or a lookup that returns null, gives a null result with no tags.
    if (dl != null)
    {
      tagContent(dl, type, id, navigateTarget);
    }
    return dl;
  }
}
