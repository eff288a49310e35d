/*
 * Stores colors in three bands of equal size, each chosen by bits 8 and 9 of a key, and marks each
 * entry once it has been set so that lookups can fall back to less specific entries.
 */
package unnamed;

public final class ColorTable {
   private final int[] colors;
   private final boolean[] colorSet;
   // bytes 1 to 3 hold the start of each of the three color bands
   private final int packedMask;

   public ColorTable(int bandSize) {
      int capacity = Math.max(bandSize * 3, 1);
      this.colors = new int[capacity];
      this.colorSet = new boolean[capacity];
      // Shifting by key>>>5 picks a byte, so key 261 (256+5) gives shift 8, band bandSize and
      // entry bandSize+5.
      this.packedMask = bandSize << 8 | 2 * bandSize << 16 | bandSize << 24;
   }

   public final int getColor(int key, boolean fallback) {
      // A key with both bit 256 and bit 512 set is handled as if only 512 were set.
      if ((key & 768) == 768) {
         key ^= 256;
      }

      int slot = key & 15;
      int band = this.packedMask >>> (key >>> 5) & 255;
      if (!this.colorSet[slot + band] && fallback) {
         // Fallback order is the slot without a band, then the first entry of the band, then entry
         // 0, each used only if it has been set.
         return this.colorSet[slot] ? this.colors[slot] : (this.colorSet[band] ? this.colors[band] : this.colors[0]);
      } else {
         return this.colors[slot + band];
      }
   }

   public final void setColor(int color, int key) {
      if ((key & 768) == 768) {
         key ^= 256;
      }

      int slot = key & 15;
      int band = this.packedMask >>> (key >>> 5) & 255;
      if (this.colors[slot + band] != color) {
         this.colors[slot + band] = color;
         this.colorSet[slot + band] = true;
      }

   }
}
