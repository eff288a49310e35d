package unnamed;

public final class ThemeImages {
   public static Bitmap getImage(String name, int flags) {
      Bitmap image = Bitmap.fromUrl(themeUrl(name, flags));
      // With nonzero flags, Bitmap.getNone() from the loader becomes null, so missing variants
      // show up as null cells; flags 0 keeps the returned object.
      if (flags != 0 && image == Bitmap.getNone()) {
         image = null;
      }

      return image;
   }

   private static String themeUrl(String name, int flags) {
      StringBuffer buf = new StringBuffer();
      buf.append("theme://");
      buf.append(name);
      buf.append(getSuffix(flags));
      return buf.toString();
   }

   public static LayoutGrid getImageSet(int imagesetID) {
      // 258 has the 256 bit set but not 512, so id-based sets get the plain and "_h" images only.
      int flags = 258;
      int states = 1;
      return getImageSetFor(imagesetID, flags, states);
   }

   public static LayoutGrid getImageSetByName(String name) {
      // 768 sets both 512 and 256, so named sets also load the "_d" image.
      int flags = 768;
      int states = 1;
      return buildImageSet(name, flags, states);
   }

   private static LayoutGrid getImageSetFor(int imagesetID, int flags, int states) {
      String base = GameMidlet.getInstance().resources.getImagesetBasename(imagesetID);
      return buildImageSet(base, flags, states);
   }

   /**
    * Exits early with the shared LayoutGrid.EMPTY when StringUtils.isNotEmpty rejects the base.
    * For each state index i it stores the plain image under i, then the 512 and 256 variants under
    * i|512 and i|256. Example: base "btn", one state, flags 768 loads btn_n.png, btn_d.png and
    * btn_h.png into cells 0, 512 and 256.
    */
   private static LayoutGrid buildImageSet(String base, int flags, int states) {
      if (!StringUtils.isNotEmpty(base)) {
         return LayoutGrid.EMPTY;
      } else {
         LayoutGrid imageSet = new LayoutGrid(states);

         for(int i = 0; i < states; ++i) {
            addImage(base, i | 0, imageSet);
            if ((flags & 512) != 0) {
               addImage(base, i | 512, imageSet);
            }

            if ((flags & 256) != 0) {
               addImage(base, i | 256, imageSet);
            }
         }

         return imageSet;
      }
   }

   private static void addImage(String base, int stateFlags, LayoutGrid imageSet) {
      imageSet.setCell(getImage(base, stateFlags), stateFlags);
   }

   /**
    * imagebase must be non-null since equals is called on it; identical names reuse one set for
    * both, and a null overlay name leaves the overlay images unset.
    */
   public static void loadImages(String imagebase, String overlayImagebase, MenuItem menuItem) {
      LayoutGrid menuItemImageSet = getImageSetByName(imagebase);
      LayoutGrid overlayImageSet = null;
      if (imagebase.equals(overlayImagebase)) {
         overlayImageSet = menuItemImageSet;
      } else if (overlayImagebase != null) {
         overlayImageSet = getImageSetByName(overlayImagebase);
      }

      menuItem.setImages(menuItemImageSet);
      if (overlayImageSet != null) {
         menuItem.setOverlayImages(overlayImageSet);
      }

   }

   /**
    * 512 takes priority over 256; with 256, bit 1 picks "_p" over "_h". Since states is 1 here,
    * only index 0 is built, so "_p" is never requested.
    */
   private static String getSuffix(int flags) {
      if ((flags & 512) != 0) {
         return "_d.png";
      } else if ((flags & 256) != 0) {
         return (flags & 1) != 0 ? "_p.png" : "_h.png";
      } else {
         return "_n.png";
      }
   }
}
