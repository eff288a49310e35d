/*
 * Resolves style values for a widget from two property bags, properties first and then
 * fallbackProperties, optionally climbing the parent chain. It turns them into ints, fonts,
 * bitmaps, background painters and decorations. Every read goes through readFrom, which in
 * ScreenLayout's alternate mode prefers the key variant made by KeyEncoder.withFlagHigh. Plain
 * lookups use only this resolver; inherited ones search every ancestor's properties before any
 * fallbackProperties. resolveInt scales size values against the saved screen size or the font
 * height. The factory methods pick a painter or decoration class from the value's type and
 * compound kind.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class StyleResolver {

   /**
    * Next resolver up for inherited lookups; null ends the chain.
    */
   public StyleResolver parent;
   public PropertyBag fallbackProperties;
   public PropertyBag properties;

   /**
    * Converts a stored number to pixels by type. Type 5 is taken as is; 6 is a percentage of the
    * saved width or height, as horizontal chooses; 7 multiplies the font height; 21 is a
    * percentage of width plus height; any other type gives 0. E.g. type 6, raw 25, horizontal,
    * width 240 gives 60; integer division truncates.
    */
   private int resolveInt(TypedValue tv, boolean horizontal) {
      int raw = tv.getInt();
      int result;
      switch (tv.type) {
         default:
            result = 0;
            break;
         case 5:
            result = raw;
            break;
         case 6: {
            ScreenLayout layout = ScreenLayout.getInstance();
            if (horizontal) {
               result = layout.savedWidth * raw / 100;
            } else {
               result = layout.savedHeight * raw / 100;
            }
            break;
         }
         case 7: {
            Font font = getFont();
            // getFont reads its values with getInt, not resolveInt, so this call does not come
            // back into this method.
            result = font.getHeight() * raw;
            break;
         }
         case 21: {
            ScreenLayout layout = ScreenLayout.getInstance();
            result = (layout.savedWidth + layout.savedHeight) * raw / 100;
            break;
         }
      }
      return result;
   }

   // In alternate mode the alternate key is tried before the plain one.
   private static TypedValue readFrom(int key, PropertyBag bag) {
      // A null bag yields null, so callers can pass bags that were never set.
      if (bag == null) {
         return null;
      }
      ScreenLayout layout = ScreenLayout.getInstance();
      if (!layout.isAlternateMode()) {
         return bag.get(key);
      }
      TypedValue tv = bag.get(KeyEncoder.withFlagHigh(key));
      if (tv != null) {
         return tv;
      }
      return bag.get(key);
   }

   /**
    * Searches only this resolver, not its parents; the result is null when neither bag has the
    * key.
    */
   public final TypedValue lookup(int key) {
      Object unused = null;
      TypedValue tv = readFrom(key, properties);
      if (tv != null) {
         return tv;
      }
      tv = readFrom(key, fallbackProperties);
      if (tv != null) {
         return tv;
      }
      return null;
   }

   /**
    * Same search order as lookup, but the value found is scaled by resolveInt; fallback is
    * returned unscaled.
    */
   public final int getIntOr(int key, boolean horizontal, int fallback) {
      Object unused = null;
      TypedValue tv = readFrom(key, properties);
      if (tv != null) {
         return resolveInt(tv, horizontal);
      }
      tv = readFrom(key, fallbackProperties);
      if (tv != null) {
         return resolveInt(tv, horizontal);
      }
      return fallback;
   }

   /**
    * Climbs the whole chain through properties before looking at any fallbackProperties, so an
    * ancestor's properties win over this resolver's fallback. E.g. if this.fallbackProperties and
    * parent.properties both hold the key, the parent's value is returned.
    */
   private TypedValue lookupInherited(int key) {
      Object unused = null;
      StyleResolver chain = this;
      while (chain != null) {
         TypedValue tv = readFrom(key, chain.properties);
         if (tv != null) {
            return tv;
         }
         chain = chain.parent;
      }
      chain = this;
      while (chain != null) {
         TypedValue tv = readFrom(key, chain.fallbackProperties);
         if (tv != null) {
            return tv;
         }
         chain = chain.parent;
      }
      return null;
   }

   /**
    * Mirrors lookupInherited's two passes but returns the resolveInt result, or fallback when no
    * bag on the chain has the key.
    */
   public final int getInheritedIntOr(int key, boolean horizontal, int fallback) {
      Object unused = null;
      StyleResolver chain = this;
      while (chain != null) {
         TypedValue tv = readFrom(key, chain.properties);
         if (tv != null) {
            return resolveInt(tv, horizontal);
         }
         chain = chain.parent;
      }
      chain = this;
      while (chain != null) {
         TypedValue tv = readFrom(key, chain.fallbackProperties);
         if (tv != null) {
            return resolveInt(tv, horizontal);
         }
         chain = chain.parent;
      }
      return fallback;
   }

   /**
    * A null URL and any exception from Bitmap.fromUrl both give null.
    */
   private static Bitmap parseUrl(String url) {
      if (url == null) {
         return null;
      }
      try {
         return Bitmap.fromUrl(url);
      } catch (Exception e) {
         return null;
      }
   }

   private static Painter createPainter(TypedValue tv) {
      Painter painter;
      if (tv == null) {
         return null;
      }
      switch (tv.type) {
         default:
            painter = null;
            break;
         case 3: {
            // When ColorUtil.alpha reports 0 or less, no painter is created, so that colour paints
            // nothing.
            int c = tv.getInt();
            painter = (Painter) (ColorUtil.alpha(c) > 0 ? new ColorBackground(c) : null);
            break;
         }
         case 15: {
            // Compound values pick the painter class by kind, and unknown kinds give null. Kinds 0
            // and 1 build the same GradientFill and differ only in its boolean. The two-colour
            // kinds read items[0] and items[1].
            DataBlock compound = tv.getObject();
            TypedValue[] typedValues = compound.items;
            switch (compound.kind) {
               case 0:
                  painter = new GradientFill(typedValues[0].getInt(), typedValues[1].getInt(), true);
                  break;
               case 1:
                  painter = new GradientFill(typedValues[0].getInt(), typedValues[1].getInt(), false);
                  break;
               case 2:
                  painter = new GradientPainter(typedValues[0].getInt(), typedValues[1].getInt());
                  break;
               case 3:
                  painter = new BorderPainter();
                  break;
               case 7:
                  painter = new StatusIcon();
                  break;
               default:
                  painter = null;
                  break;
            }
            break;
         }
      }
      return painter;
   }

   // Nine images make a framed panel, three a three-part item, any other count a single image.
   private Painter createBorder(TypedValue paramVal, TypedValue styleVal, TypedValue colorVal, int arg) {
      Object unused = null;
      Object unused2 = null;
      // Paths count only if at least one entry is non-null; otherwise just the background painter
      // from colorVal is returned, which may be null.
      String[] paths = paramVal != null ? paramVal.getStrings() : null;
      boolean hasPaths = false;
      if (paths != null) {
         for (int i = 0; i < paths.length; i++) {
            if (paths[i] != null) {
               hasPaths = true;
               break;
            }
         }
      }
      Painter bg = createPainter(colorVal);
      if (!hasPaths) {
         return bg;
      }
      // Without a style value the style defaults to 3.
      int style = styleVal != null ? styleVal.getInt() : 3;
      Painter border;
      if (paths.length == 9) {
         border = new FramedPanel(
            parseUrl(paths[0]), parseUrl(paths[1]), parseUrl(paths[2]),
            parseUrl(paths[3]), parseUrl(paths[4]), parseUrl(paths[5]),
            parseUrl(paths[6]), parseUrl(paths[7]), parseUrl(paths[8]), bg);
      } else if (paths.length == 3) {
         border = new ImageLayoutItem(
            parseUrl(paths[0]), parseUrl(paths[1]), parseUrl(paths[2]), arg, style, bg);
      } else {
         // paths[0] may be null here when only later entries are set; parseUrl then passes null to
         // CompositeCell.
         border = new CompositeCell(parseUrl(paths[0]), style, bg);
      }
      return border;
   }

   private Decoration createDecoration(TypedValue tv, TypedValue sizeVal, TypedValue colorVal) {
      // Size defaults to 1 and colour to 0xFF000000; a size of 0 or less, or a colour of exactly
      // 0, gives no decoration.
      int size = 1;
      if (sizeVal != null) {
         size = sizeVal.getInt();
      }
      int color = 0xFF000000;
      if (colorVal != null) {
         color = colorVal.getInt();
      }
      if (size <= 0 || color == 0) {
         return null;
      }
      Decoration result;
      switch (tv.type) {
         default:
            result = null;
            break;
         case 16: {
            // Type 16 carries a style id; id 0 gives no decoration.
            int styleId = tv.getInt();
            if (styleId == 0) {
               return null;
            }
            result = new BorderStyle(styleId, size, color);
            break;
         }
         case 15: {
            // Kind 8 reads an int and three image URLs from items[0..3]; unknown kinds give null.
            DataBlock compound = tv.getObject();
            TypedValue[] typedValues = compound.items;
            switch (compound.kind) {
               case 6:
                  result = new ImageDecoration(typedValues[0].getInt());
                  break;
               case 4:
                  result = new CornerBorder(size, color);
                  break;
               case 5:
                  result = new ShadowDecoration();
                  break;
               case 8:
                  result = new BitmapBorderPainter(
                     typedValues[0].getInt(),
                     parseUrl(typedValues[1].getString()),
                     parseUrl(typedValues[2].getString()),
                     parseUrl(typedValues[3].getString()));
                  break;
               default:
                  result = null;
                  break;
            }
            break;
         }
      }
      return result;
   }

   private Bitmap bitmapFromValue(TypedValue tv) {
      if (tv != null) {
         String url = tv.getString();
         Bitmap bmp = parseUrl(url);
         // An absent key returns null while a URL that fails to load returns Bitmap.getNone(), so
         // the two cases give different results.
         if (bmp == null) {
            bmp = Bitmap.getNone();
         }
         return bmp;
      }
      return null;
   }

   /**
    * Like bitmapFromValue, but the URL is chosen by pickString for the current screen size.
    */
   private Bitmap scaledBitmapFromValue(TypedValue tv) {
      if (tv != null) {
         String url = pickString(tv);
         Bitmap bmp = parseUrl(url);
         if (bmp == null) {
            bmp = Bitmap.getNone();
         }
         return bmp;
      }
      return null;
   }

   // Picks the first string whose size limit exceeds the larger screen side, else the last one.
   private static String pickString(TypedValue tv) {
      if (tv == null) {
         return null;
      }
      if (tv.type == 2) {
         return tv.getString();
      }
      ScreenLayout layout = ScreenLayout.getInstance();
      int maxDim = Math.max(layout.savedWidth, layout.savedHeight);
      TypedValue[] values = tv.getValues();
      String result = null;
      int j = 0;
      // Values are (string, limit) pairs. E.g. pairs (a,200), (b,400), (c,9999) on a 240x320
      // screen: 320 is not below 200 but is below 400, so b is chosen.
      while (j < values.length) {
         if (maxDim < values[j + 1].getInt()) {
            result = values[j].getString();
            break;
         }
         j += 2;
      }
      if (result == null) {
         // values[length-2] is the last pair's string, used when no limit exceeds the screen.
         result = values[values.length - 2].getString();
      }
      return result;
   }

   public final int getInt2(int key, int fallback) {
      TypedValue tv = lookup(key);
      if (tv != null) {
         return tv.getInt();
      }
      return fallback;
   }

   public final boolean getBoolean(int key, boolean fallback) {
      TypedValue tv = lookup(key);
      if (tv != null) {
         return tv.getBoolean();
      }
      return fallback;
   }

   public final Padding getInsets() {
      Padding p = new Padding();
      // Top and bottom resolve vertically and left and right horizontally, so percentage values
      // scale against height and width respectively.
      p.top = getIntOr(-2147483640, false, 0);
      p.left = getIntOr(-2147483639, true, 0);
      p.bottom = getIntOr(-2147483638, false, 0);
      p.right = getIntOr(-2147483637, true, 0);
      return p;
   }

   public final Painter getBorder() {
      TypedValue colorTv = lookup(Integer.MIN_VALUE);
      TypedValue paramTv = lookup(-2147483647);
      TypedValue styleTv = null;
      // Style id defaults to 2; the style value and style id are looked up only when an image-path
      // value exists.
      int styleId = 2;
      if (paramTv != null) {
         styleTv = lookup(-2147483596);
         TypedValue styleIdTv = lookup(-2147483566);
         if (styleIdTv != null) {
            styleId = styleIdTv.getInt();
         }
      }
      return createBorder(paramTv, styleTv, colorTv, styleId);
   }

   public final Painter getBorderInherited() {
      // Tries the KeyEncoder.withFlagMid variant of each key first and falls back to the plain
      // key, searching this resolver only. The style id has no plain-key fallback and otherwise
      // stays 2.
      TypedValue paramVal = lookup(KeyEncoder.withFlagMid(Integer.MIN_VALUE));
      TypedValue paramTv = lookup(KeyEncoder.withFlagMid(-2147483647));
      TypedValue styleTv = null;
      int styleId = 2;
      if (paramVal == null) {
         paramVal = lookup(Integer.MIN_VALUE);
      }
      if (paramTv == null) {
         paramTv = lookup(-2147483647);
      }
      if (paramTv != null) {
         styleTv = lookup(KeyEncoder.withFlagMid(-2147483596));
         if (styleTv == null) {
            styleTv = lookup(-2147483596);
         }
         TypedValue styleIdTv = lookup(KeyEncoder.withFlagMid(-2147483566));
         if (styleIdTv != null) {
            styleId = styleIdTv.getInt();
         }
      }
      // As in getBorder, the value under Integer.MIN_VALUE supplies the background and the one
      // under -2147483647 the image paths.
      return createBorder(paramTv, styleTv, paramVal, styleId);
   }

   public final int getFlags() {
      TypedValue tv = lookup(-2147483646);
      if (tv != null) {
         return tv.getInt();
      }
      return 0;
   }

   public final Decoration getDecoration() {
      return getDecorationAt(0);
   }

   public final Decoration getDecorationAt(int index) {
      // KeyEncoder.packEventFlags combines the base key with index, so each index has its own
      // type, size and colour entries; without a type entry there is no decoration.
      TypedValue typeTv = lookup(KeyEncoder.packEventFlags(-2147483619, index));
      if (typeTv != null) {
         TypedValue sizeTv = lookup(KeyEncoder.packEventFlags(-2147483618, index));
         TypedValue colorTv = lookup(KeyEncoder.packEventFlags(-2147483617, index));
         return createDecoration(typeTv, sizeTv, colorTv);
      }
      return null;
   }

   public final Painter getInheritedBorder() {
      // Built like getBorder, but with different keys, each searched along the whole parent chain.
      TypedValue colorTv = lookupInherited(-2147483645);
      TypedValue paramTv = lookupInherited(-2147483644);
      TypedValue styleTv = null;
      int styleId = 2;
      if (paramTv != null) {
         styleTv = lookupInherited(-2147483595);
         TypedValue styleIdTv = lookupInherited(-2147483548);
         if (styleIdTv != null) {
            styleId = styleIdTv.getInt();
         }
      }
      return createBorder(paramTv, styleTv, colorTv, styleId);
   }

   public final Font getFont() {
      // Size and style default to 0 when no resolver on the chain sets them; FontCache supplies
      // the Font.
      TypedValue sizeTv = lookupInherited(-2147483642);
      TypedValue styleTv = lookupInherited(-2147483641);
      int size = 0;
      if (sizeTv != null) {
         size = sizeTv.getInt();
      }
      int style = 0;
      if (styleTv != null) {
         style = styleTv.getInt();
      }
      return FontCache.getInstance().getFont(size, style);
   }

   public final int getStyleFlags() {
      TypedValue tv = lookupInherited(-2147483635);
      if (tv != null) {
         return tv.getInt();
      }
      return 0;
   }

   public final int getAlign(boolean horizontal) {
      // Horizontal and vertical alignment share one base key, packed with 256 or 0; the defaults
      // are 9 and 1.
      TypedValue tv = lookupInherited(KeyEncoder.packEventFlags(-2147483549, horizontal ? 256 : 0));
      if (tv != null) {
         return tv.getInt();
      }
      return horizontal ? 9 : 1;
   }

   public final int getSize(int key) {
      TypedValue tv = lookup(key);
      if (tv != null) {
         return tv.getInt();
      }
      // Unlike the other int getters here, a missing key gives 3.
      return 3;
   }

   public final int getIntFrom(int key, boolean inherited) {
      TypedValue tv;
      if (inherited) {
         tv = lookupInherited(key);
      } else {
         tv = lookup(key);
      }
      if (tv != null) {
         return tv.getInt();
      }
      return 0;
   }

   public final int getIntKeyed(int baseKey, int subKey, boolean inherited) {
      TypedValue tv;
      if (inherited) {
         tv = lookupInherited(KeyEncoder.packEventFlags(baseKey, subKey));
      } else {
         tv = lookup(KeyEncoder.packEventFlags(baseKey, subKey));
      }
      if (tv != null) {
         return tv.getInt();
      }
      return 0;
   }

   public final Bitmap getUrl(int key) {
      TypedValue tv = lookup(key);
      return bitmapFromValue(tv);
   }

   public final Bitmap getUrlKeyed(int baseKey, int subKey) {
      TypedValue tv = lookup(KeyEncoder.packEventFlags(baseKey, subKey));
      return bitmapFromValue(tv);
   }

   public final Bitmap getUrlDefault(int key) {
      TypedValue tv = lookup(key);
      return scaledBitmapFromValue(tv);
   }

   public final Painter makeBorderPair(int styleKey, int colorKey) {
      TypedValue styleTv = lookup(styleKey);
      // The value under colorKey is passed as the image-path list and the one under styleKey as
      // the background source, with no style value (so style 3) and arg 2.
      return createBorder(lookup(colorKey), null, styleTv, 2);
   }

   public final Painter makeBorderKeyed(int styleKey, int colorKey, int subKey) {
      TypedValue styleTv = lookup(KeyEncoder.packEventFlags(styleKey, subKey));
      // Same as makeBorderPair, with both keys packed with subKey.
      return createBorder(lookup(KeyEncoder.packEventFlags(colorKey, subKey)), null, styleTv, 2);
   }

   public final Painter makeBorderInt(int styleKey, int colorKey, int arg) {
      TypedValue styleTv = lookup(styleKey);
      // Same as makeBorderPair, but arg is passed through to the three-image case.
      return createBorder(lookup(colorKey), null, styleTv, arg);
   }

   public final Bitmap[] getUrls(int key) {
      TypedValue tv = lookup(key);
      if (tv == null) {
         // A missing key gives an empty array; unlike bitmapFromValue, a URL that fails to load
         // leaves a null entry rather than Bitmap.getNone().
         return new Bitmap[0];
      }
      String[] urls = tv.getStrings();
      Bitmap[] bitmaps = new Bitmap[urls.length];
      for (int i = 0; i < urls.length; i++) {
         try {
            bitmaps[i] = Bitmap.fromUrl(urls[i]);
         } catch (Exception e) {
            bitmaps[i] = null;
         }
      }
      return bitmaps;
   }

   public final ColorTable getColorTable(int key, int count, boolean inherited) {
      ColorTable table = new ColorTable(count);
      for (int i = 0; i < count; i++) {
         // Each index i is read three times, as i, i|0x200 and i|0x100, and stored in the table
         // under the same index; e.g. i=2 uses 2, 0x202 and 0x102. Missing entries store 0. count
         // must stay below 0x100 so the three index sets do not overlap.
         int idx = i | 0;
         int normal = getIntKeyed(key, idx, inherited);
         int active = getIntKeyed(key, i | 0x200, inherited);
         int disabled = getIntKeyed(key, i | 0x100, inherited);
         table.setColor(normal, idx);
         table.setColor(active, i | 0x200);
         table.setColor(disabled, i | 0x100);
      }
      return table;
   }

   public final LayoutGrid getUrlTable(int key, int count) {
      LayoutGrid grid = new LayoutGrid(count);
      for (int i = 0; i < count; i++) {
         // Same three index variants as getColorTable; a missing bitmap leaves a null cell and an
         // unloadable one Bitmap.getNone().
         int idx = i | 0;
         Bitmap normal = getUrlKeyed(key, idx);
         Bitmap active = getUrlKeyed(key, i | 0x200);
         Bitmap disabled = getUrlKeyed(key, i | 0x100);
         grid.setCell(normal, idx);
         grid.setCell(active, i | 0x200);
         grid.setCell(disabled, i | 0x100);
      }
      return grid;
   }
}
