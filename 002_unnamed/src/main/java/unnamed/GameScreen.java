/*
 * A full-screen GameCanvas that forwards key and pointer input to a KeyInputHandler. When the
 * platform does not double-buffer, getGraphics draws into an offscreen image sized to the screen,
 * and paint copies that image to the display. While the midlet runs, a size change is posted to
 * the handler and waited on; otherwise it is applied straight to the midlet's screens.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**A canvas that's the root of our rendering
 * 
 *
 */
public final class GameScreen extends GameCanvas implements ScreenCanvas {

    /**
     * Guards buffer so that getGraphics never sees it while ensureBuffer is replacing it.
     */
    private Object lock;
    private Image buffer;
    private final KeyInputHandler listener;
    private boolean skipNextEvent;

    public GameScreen(KeyInputHandler listener) {
        super(false);
        this.lock = new Object();
        this.listener = listener;
        ((Canvas) this).setFullScreenMode(true);

        if (!((Canvas) this).isDoubleBuffered()) {
            ensureBuffer(((Displayable) this).getWidth(), ((Displayable) this).getHeight());
        }
    }

    private void ensureBuffer(int width, int height) {
        synchronized (lock) {
            if ((buffer == null)
                    || (buffer.getWidth() != width)
                    || (buffer.getHeight() != height)) {
                // The buffer is replaced only when it is missing or its size differs, so repeated
                // calls with the same size keep the existing image and its contents.
                buffer = Image.createImage(width, height);
            }
        }
    }

    public Graphics getGraphics() {
        synchronized (lock) {
            return buffer != null ? buffer.getGraphics() : super.getGraphics();
        }
    }

    public int getColorDepth() {
        return 1;
    }

    public void sizeChanged(int w, int h) {
        if (!((Canvas) this).isDoubleBuffered()) {
            ensureBuffer(((Displayable) this).getWidth(), ((Displayable) this).getHeight());
        }
        GameMidlet driver = GameMidlet.getInstance();

        if (driver.running) {
            CountingSemaphore sem = new CountingSemaphore();
            listener.postItemEvent(w, h, sem);
            // Blocks this thread until the semaphore passed with the event is released, so the
            // resize has been handled before sizeChanged returns.
            sem.acquireUninterruptibly();
        } else {
            driver.screens.setSize(w, h);
            driver.screens.flushDirty();
        }
    }

    public void paint(Graphics g) {
        if (((Canvas) this).isDoubleBuffered()) {
            super.paint(g);
        } else {
            // Anchor 0 counts as top-left, so the buffer covers the canvas from its origin.
            g.drawImage(buffer, 0, 0, 0);
        }
    }

    public void keyPressed(int keyCode) {
        listener.postKeyPressed(keyCode, false, true);
    }

    public void keyRepeated(int keyCode) {
        listener.postKeyPressed(keyCode, true, true);
    }

    public void keyReleased(int keyCode) {
        listener.postKeyReleased(keyCode, true);
    }

    public void pointerPressed(int x, int y) {
        listener.pointerPressed(x, y);
    }

    public void pointerDragged(int x, int y) {
        listener.pointerDragged(x, y);
    }

    public void pointerReleased(int x, int y) {
        listener.pointerReleased(x, y);
    }

    public void beginFrame() {
        // Marks the next showNotify or hideNotify as one not to forward; either call clears the
        // mark again.
        skipNextEvent = true;
    }

    public void endFrame() {
        skipNextEvent = true;
    }

    public void showNotify() {
        if (!skipNextEvent) {
            listener.postFocusLost();
        }
        skipNextEvent = false;
    }

    public void hideNotify() {
        if (!skipNextEvent) {
            listener.postFocusGained();
        }
        skipNextEvent = false;
    }
}
