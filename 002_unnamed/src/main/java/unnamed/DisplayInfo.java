/*
 * Plain holder of display fields, text defaulting to empty; kind is named through GenreTable.
 */
package unnamed;

public final class DisplayInfo
{
  public byte kind;

  public String title = "";

  public String subtitle = "";

  public String description = "";

  public int count;

  public DisplayInfo()
  {
  }

  public final String getKindName()
  {
    return GenreTable.nameFor(kind);
  }
}
