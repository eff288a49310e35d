/*
 * Draws one line of text, or a substring given by offset and count, at x,y within a box of the
 * given width. drawInBox measures the substring with the font. If it fits, drawWithAlignment
 * places it at the start, end or centre. Otherwise drawByMode picks an overflow strategy: draw the
 * fitting prefix, clip to the box, or insert "..." at the front, back or middle, removing
 * characters until the text plus the ellipsis fits. Every draw call uses anchor 0, which MIDP
 * treats as TOP|LEFT.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text to the graphics context, paying attention to alignment and
 * overflow.
 */
public final class TextRenderer {

   private TextRenderer() {}

   /**
    * Draws the whole string, passing align through as the mode that drawInBox uses for both
    * alignment and overflow.
    */
   public static void drawAligned(String text, int x, int y, int width,
         Graphics g, Font font, int height, int align) {
      drawInBox(text, 0, text.length(), x, y, width, g, font, align);
   }

   public static void drawInBox(String text, int offset, int count, int x,
         int y, int width, Graphics g, Font font, int overflowMode) {
      // An empty substring returns before the font is set, so g is left untouched.
      if (count == 0) {
         return;
      }

      // translate the alignment and draw the text
      g.setFont(font);
      int textWidth = font.substringWidth(text, offset, count);

      // handle non-overflowing text first
      if (textWidth <= width) {
         drawWithAlignment(text, offset, count, x, y, width, textWidth, g,
               overflowMode);
         return;
      }

      // text is too long for normal alignments, so use overflow mode
      drawByMode(text, offset, count, x, y, width, textWidth, g, font,
            overflowMode);
   }

   private static void drawWithAlignment(String text, int offset, int count,
         int x, int y, int width, int textWidth, Graphics g, int overflowMode) {
      // translate the alignment type into the x position
      int drawX;
      // For example, x=10, width=100 and textWidth=60 draw at 50 for mode 1 and at 30 for mode 2;
      // any other mode, including 3 to 5, starts at 10.
      switch (overflowMode) {
         case 1 : {
            // aligned to the end
            drawX = x + width - textWidth;
            break;
         }
         case 2 : {
            // centered
            drawX = x + (width - textWidth) / 2;
            break;
         }
         default : {
            drawX = x;
            break;
         }
      }
      g.drawSubstring(text, offset, count, drawX, y, 0);
   }

   private static void drawByMode(String text, int offset, int count, int x,
         int y, int width, int textWidth, Graphics g, Font font, int overflowMode) {
      // A mode outside 0 to 5 draws nothing when the text overflows.
      switch (overflowMode) {
         case 0 :
         case 1 : {
            // draw as many characters as fit
            drawFitted(text, offset, count, x, y, width, g, font);
            break;
         }
         case 2 : {
            // clip the text to the box
            drawClipped(text, offset, count, x, y, width, g, font);
            break;
         }
         case 3 : {
            // ellipsis at the beginning of the string
            drawTruncatedEnd(text, offset, count, x, y, width, textWidth, g,
                  font);
            break;
         }
         case 4 : {
            // ellipsis at the end of the string
            drawTruncatedStart(text, offset, count, x, y, width, textWidth, g,
                  font);
            break;
         }
         case 5 : {
            // ellipsis inserted in the middle of the string
            drawTruncatedMiddle(text, offset, count, x, y, width, textWidth, g,
                  font);
            break;
         }
      }
   }

   private static void drawFitted(String text, int offset, int count, int x,
         int y, int width, Graphics g, Font font) {
      // Asks TextWrapper how many leading characters of the substring fit in width, and draws
      // nothing when that count is zero.
      int fittedCount = TextWrapper.fitWidth(width, font, text.substring(offset,
            offset + count), 0);
      if (fittedCount > 0) {
         g.drawSubstring(text, offset, fittedCount, x, y, 0);
      }
   }

   private static void drawClipped(String text, int offset, int count, int x,
         int y, int width, Graphics g, Font font) {
      // Saves the current clip and restores it after drawing, so later drawing on g is not limited
      // to this box; the box is one font height tall.
      int oldX = g.getClipX();
      int oldY = g.getClipY();
      int oldWidth = g.getClipWidth();
      int oldHeight = g.getClipHeight();

      g.clipRect(x, y, width, font.getHeight());
      g.drawSubstring(text, offset, count, x, y, 0);
      g.setClip(oldX, oldY, oldWidth, oldHeight);
   }

   /**
    * Drops leading characters one at a time and remeasures the remaining tail until the tail plus
    * "..." fits, then draws "..." followed by that tail. For example, width 50 and an ellipsis 9
    * wide require a tail at most 41 wide. If every character is dropped, nothing is drawn.
    */
   private static void drawTruncatedEnd(String text, int offset, int count,
         int x, int y, int width, int textWidth, Graphics g, Font font) {
      int ellipsisWidth = font.stringWidth("...");
      int i = offset;
      int truncatedWidth = textWidth;

      while (truncatedWidth + ellipsisWidth > width) {
         if (++i == offset + count) {
            return;
         }
         truncatedWidth = font.substringWidth(text, i, offset + count - i);
      }

      String truncated = "..." + text.substring(i, offset + count);
      g.drawString(truncated, x, y, 0);
   }

   private static void drawTruncatedStart(String text, int offset, int count,
         int x, int y, int width, int textWidth, Graphics g, Font font) {
      int ellipsisWidth = font.stringWidth("...");
      // The loop drops one trailing character before it first measures.
      int i = offset + count;
      int truncatedWidth = textWidth;

      while (truncatedWidth + ellipsisWidth > width) {
         // Gives up without drawing once no character would remain before the ellipsis.
         if (--i <= offset) {
            return;
         }
         truncatedWidth = font.substringWidth(text, offset, i - offset);
      }

      String truncated = text.substring(offset, i) + "...";
      g.drawString(truncated, x, y, 0);
   }

   private static void drawTruncatedMiddle(String text, int offset, int count,
         int x, int y, int width, int textWidth, Graphics g, Font font) {
      int ellipsisWidth = font.stringWidth("...");
      // Starts with an empty cut at the middle of the substring. Each pass widens the cut by one
      // character on each side; for offset 0 and count 10, the first pass keeps characters 0 to 3
      // and 6 to 9. Drawing is abandoned when the cut reaches either end.
      int j = offset + count / 2;
      int i = j;
      int truncatedWidth = textWidth;

      // widen the cut out of the middle until the text fits
      while (truncatedWidth + ellipsisWidth > width) {
         --i;
         ++j;
         if (i <= offset || j >= offset + count) {
            return;
         }
         truncatedWidth = font.substringWidth(text, offset, i - offset)
               + font.substringWidth(text, j, offset + count - j);
      }

      String truncated = text.substring(offset, i) + "..."
            + text.substring(j, offset + count);
      g.drawString(truncated, x, y, 0);
   }

}
