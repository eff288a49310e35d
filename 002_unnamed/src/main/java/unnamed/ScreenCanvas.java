package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen surface that the UI draws to.
 */
public interface ScreenCanvas {

   /**
    * Drawing through getGraphics is framed by beginFrame and endFrame.
    */
   public void beginFrame();

   public void endFrame();

   public Graphics getGraphics();

   public int getColorDepth();

   public int getWidth();

   public int getHeight();

   public int getGameAction(int keyCode);

   /**
    * Blit graphics to the screen
    * 
    * @param x first x coordinate
    * @param y first y coordinate
    * @param width width to blit
    * @param height height to blit
    */
   public void flushGraphics(int x, int y, int width, int height);

   /**
    * Blits the whole surface rather than a region.
    */
   public void flushGraphics();

}
