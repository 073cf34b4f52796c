import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The LoadingScreen is the thread that displays a "loading" image while
 * resources are loaded.
 */
public final class LoadingScreen extends Canvas implements Runnable {

    private Thread thread = null;             // Thread that animates the screen.
    private Image loadingImage = null;        // PNG image displayed during load.
    private GameAssets assets = null;         // Object holding the background image.

    /**
     * Create a LoadingScreen object.
     */
    public LoadingScreen(GameAssets a_assets) {
        setFullScreenMode(true);
        assets = a_assets;
        // If the image fails to load, only the background is drawn.
        try { loadingImage = Image.createImage("/loading.png"); }
        catch (Exception e) { }
    }

    /**
     * Starts the thread going.
     */
    private void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Causes the screen to be periodically painted.
     */
    public final void run() {
        try {
            Thread thisThread = Thread.currentThread();
            // hideNotify clears thread, which ends this loop, and showNotify starts a new one.
            while (thisThread == thread) {
                repaint();
                serviceRepaints();
                try { Thread.sleep(100); } catch (Exception ie) { }
            }
        } catch (Exception e) { }
    }

    /**
     * Called before screen is hidden.
     */
    public final void hideNotify() {
        thread = null;
    }

    /**
     * Called before screen is displayed.
     */
    public final void showNotify() {
        startThread();
    }

    /**
     * Paints the loading screen. The loading image appears in the bottom-right
     * corner of the background image (or of the screen), 20 pixels in from
     * the right and bottom edges.
     */
    public final void paint(Graphics g) {
        int x, y;
        g.setColor(0x00000000);
        // The black fill covers whatever the background image does not.
        g.fillRect(0, 0, getWidth(), getHeight());
        final int borderSize = 20;
        if (assets.background != null) {
            x = (getWidth() - assets.background.getWidth()) / 2;
            y = (getHeight() - assets.background.getHeight()) / 2;
            g.drawImage(assets.background, x, y, Graphics.TOP | Graphics.LEFT);
            if (loadingImage != null)
                g.drawImage(loadingImage,
                    x + assets.background.getWidth() - loadingImage.getWidth() - borderSize,
                    y + assets.background.getHeight() - loadingImage.getHeight() - borderSize,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            if (loadingImage != null)
                g.drawImage(loadingImage,
                    getWidth() - loadingImage.getWidth() - borderSize,
                    getHeight() - loadingImage.getHeight() - borderSize,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
