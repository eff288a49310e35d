/*
 * Library record for a track container that serializes its key, flags and timestamp and loads its
 * child tracks lazily. While state is 0, ensureLoaded asks the library cache to fetch the tracks.
 * setChildren and addChild set state 3, after which size counts the list in memory instead of
 * asking the library. flags and timestamp are read and written through the byte and long channel
 * methods. getOwner creates a map of extra int-keyed values on first use.
 */
package unnamed;

import java.util.Enumeration;

public final class TrackContainer extends BinaryRecord implements ByteChannel, ElementProvider
{
  private ObjectVector children;

  private long timestamp;

  private IntHashMap extras;

  public int state;

  public byte flags;

  public TrackContainer()
  {
    state = 0;
    position = -1;
  }

  public String url;

  public int position;

  /**
   * The high bit in field 1 marks that flags and timestamp follow. It is written only when the
   * store version is positive and flags is non-zero, and fromBytes reads the extra fields only
   * when that bit is set.
   */
  public final byte[] toBytes()
  {
    ValueCodec c = new ByteRecordStream();

    c.writeString(0, key);

    if (RecordStoreCache.getVersion() > 0)
    {
      if (flags != 0)
      {
        c.writeInt(1, 0x80000000);
        c.writeByte(2, flags);
        c.writeLong(4, timestamp);
      }
      else
      {
        c.writeInt(1, 0x00000000);
      }
    }
    else
    {
      c.writeInt(1, 0x00000000);
    }

    return c.toByteArray();
  }

  public final Bitmap getArtwork(int w, int h)
  {
    ensureLoaded();

    MemberInfo firstArt = null;

    // use the artwork of the first matching track
    int len = (children != null) ? children.count : 0;

    for (int i = 0; i < len; i++)
    {
      MemberInfo mi = (MemberInfo) children.get(i);

      if (mi.isPrivateOrExported())
      {
        firstArt = mi;
        break;
      }
    }

    if (firstArt != null)
    {
      return Bitmap.loadTrack(firstArt, w, h, 0);
    }
    else
    {
      // With no matching child, an empty bitmap of the requested size is returned instead of null.
      return Bitmap.createEmpty(w, h);
    }
  }

  public final int getPosition()
  {
    ensureLoaded();
    return position;
  }

  public final Enumeration elements()
  {
    ensureLoaded();
    return (children != null) ? children.elements() : new ObjectVector().elements();
  }

  public final void fromBytes(byte[] b, int oid)
  {
    try
    {
      ValueCodec c = ValueCodec.createCoder(b);

      id = oid;
      key = c.readString(0, "");
      int store = c.readInt(1, 0);

      if ( (store & 0x80000000) != 0 )
      {
        flags = c.readByte(2, (byte)0);
        timestamp = c.readLong(4, 0L);
      }
    }
    catch (Exception ex)
    {
      // Any decoding failure comes out as ErrorCodeException with code 60005.
      throw new ErrorCodeException(60005);
    }
  }

  public final byte nextByte()
  {
    return flags;
  }

  public final long nextLong()
  {
    return timestamp;
  }

  public final void setChildren(ObjectVector children)
  {
    if (children != null)
    {
      this.children = new ObjectVector(children);
    }
    else
    {
      // Passing null clears the children but still marks them loaded with state 3, so size then
      // reports 0.
      this.children = null;
    }

    state = 3;
  }

  public final int size()
  {
    if (state == 3)
    {
      return (children != null) ? children.count : 0;
    }
    else
    {
      // Before the children are set, the count comes from the library without loading the tracks.
      return getLibrary().countAlbumEntries(this);
    }
  }

  public final void addChild(MemberInfo mi)
  {
    // addChild does not call ensureLoaded. Adding to an unloaded container makes a list that holds
    // only this child and marks it loaded, so later reads skip the library fetch.
    if (children == null)
    {
      children = new ObjectVector();
    }

    children.add(mi);
    state = 3;
  }

  public final MemberInfo findChildById(int id)
  {
    ensureLoaded();

    if (children == null)
    {
      return null;
    }

    for (int i = 0; i < children.count; i++)
    {
      MemberInfo mi = (MemberInfo) children.get(i);

      if (mi.id == id)
      {
        return mi;
      }
    }

    return null;
  }

  public final void pushByte(byte value)
  {
    this.flags = value;
  }

  public final void seek(long value)
  {
    this.timestamp = value;
  }
  public final RecordEntry2 copy()
  {
    // A fresh empty container is returned, not a copy of this one's fields.
    return new TrackContainer();
  }

  public final Labeled get(int loc)
  {
    // A list set from a page (setChildren) may hold tracks that are not library members.
    ensureLoaded();
    return (Labeled) children.get(loc);
  }

  public final MemberInfo elementAt(int loc)
  {
    ensureLoaded();
    return (MemberInfo) children.get(loc);
  }

  public final void set(int loc, Labeled mi)
  {
    ensureLoaded();
    children.set(loc, mi);
  }

  public final int indexOf(Labeled key)
  {
    // A null key yields -1 before any loading takes place.
    if (key == null)
    {
      return -1;
    }

    ensureLoaded();
    return children.indexOf(key);
  }

  public final String getUrl()
  {
    if (url == null)
    {
      ensureLoaded();

      RecordStoreBase library = getLibrary();

      // Fills url with the artist name of the first track; it runs only while url is null.
      library.applyContainerDefaults(this, true, false);
    }

    return url;
  }

  private static RecordStoreBase getLibrary()
  {
    RecordStoreBase library = (RecordStoreBase) CacheManager.getOrCreateCache(2);
    return library;
  }

  private void ensureLoaded()
  {
    if (state == 0)
    {
      RecordStoreBase library = getLibrary();
      library.fetchAlbumTracks(this);
    }
  }

  public final IntHashMap getOwner()
  {
    if (extras == null)
    {
      extras = new IntHashMap();
    }

    // The same map is returned to every later caller once it has been created.
    return extras;
  }

  public final boolean isUrlMissing()
  {
    // True only while the record has no key; url is not examined.
    return (key == null);
  }
}
