/*
 * Binds menu titles from the library track that dataId names, then returns the same menu.
 */
package unnamed;

public final class ContentFilter extends ToggleButton
{

  public final Menu wrapHandler(Menu menu)
  {
    RecordStoreBase library = (RecordStoreBase) CacheManager.getOrCreateCache(2);
    MemberInfo object = library.getTrack(dataId, true);

    MainScreen.bindMenuTitles(menu, object);
    return menu;
  }


}
