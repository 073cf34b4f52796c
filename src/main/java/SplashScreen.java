import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays the splash screen.
 */
public final class SplashScreen extends Canvas implements Runnable {

    private Image titleImage;         // Title image.
    private Image messageImage;       // Message image shown below the title.
    private BattleShips game = null;  // The BattleShips instance.
    private long timeoutMillis = -1;  // Time to wait before hiding this screen.
    private long startTime = 0;       // Screen start time (used for auto-hide)
    private Thread thread = null;     // Object's thread.
    private int width;
    private int height;

    /**
     * Paints within a_width by a_height, not the canvas size. A timeout of 0 or less turns off
     * auto-hide, so only a key press ends the screen.
     */
    public SplashScreen(BattleShips a_game, int a_timeoutMillis, int a_width, int a_height) {
        setFullScreenMode(true);
        game = a_game;
        timeoutMillis = a_timeoutMillis;
        width = a_width;
        height = a_height;
    }

    /**
     * Loads the PNG images used by the splash screen.
     */
    public final void loadImages() {
        try {
            titleImage = Image.createImage("/handyx.png");
            messageImage = Image.createImage("/handyx_msg.png");
        } catch (Exception e) { }
    }
    
    /**
     * Paint the splash screen.
     */
    public final void paint(Graphics g) {
        // Clear the screen.
        g.setColor(0x00000000);
        g.fillRect(0,  0, width, height);
        // Draw the screen.
        final int messageTop = 20;
        // Centres the title, the gap and the message as one block. Example: height 208, title 60,
        // message 20 and gap 20 give top 54, with the message at 134. loadImages must have loaded
        // both images before the first paint.
        int top = (height - (titleImage.getHeight() + messageImage.getHeight() + messageTop)) / 2;
        g.drawImage(
            titleImage, (width - titleImage.getWidth()) / 2, top,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(
            messageImage,
            (width - messageImage.getWidth()) / 2, top + titleImage.getHeight() + messageTop,
                Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Starts the thread.
     */
    private void startThread() {
        if (thread == null) {
            // The timeout runs from each show, so hiding and showing again restarts it.
            startTime = System.currentTimeMillis();
            thread = new Thread(this);
            thread.start();
        }
    }
    
    /**
     * The splash screen's thread. This periodically calls
     * repaint() if we haven't timed out.
     */
    public final void run() {
        try {
            Thread thisThread = Thread.currentThread();
            while (thread == thisThread) {
                repaint();
                // Stops after calling endSplash once. A key press calls endSplash independently of
                // the timer.
                if (timeoutMillis > 0 && (System.currentTimeMillis()
                        - startTime) > timeoutMillis) {
                    if (game != null) game.endSplash();
                    thread = null;
                    return;
                }
                try { Thread.sleep(100); }
                catch (Exception ie) { }
            }
        } catch (Exception e) { }
    }
    
    public final void showNotify() {
        startThread();
    }
    
    public final void hideNotify() {
        thread = null;
    }
    
    public final void keyPressed(int a_keyCode) {
        if (game != null) game.endSplash();
    }
}
