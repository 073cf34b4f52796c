import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An effect (explosion or splash) played on the board. The strip image
 * holds the frames side by side, each of the same width.
 */
public final class Animation {

    public int frame = -1;              // -1 until the delay has passed
    public boolean finished = false;    // true once the last frame has shown

    private Image strip;
    private int frames;
    private int frameWidth;
    private int x;
    private int y;
    private int delay;

    /**
     * Creates an animation at pixel x,y on the board that starts
     * after <code>delay</code> ticks.
     */
    public Animation(Image strip, int frames, int x, int y, int delay) {
        this.strip = strip;
        this.frames = frames;
        this.frameWidth = strip.getWidth() / frames;
        this.x = x;
        this.y = y;
        this.delay = delay;
    }

    /**
     * Moves the animation on by one tick.
     */
    public final void advance() {
        if (finished)
            return;
        if (delay > 0) {
            delay--;
        } else if (frame == frames - 1) {
            finished = true;
        } else {
            frame++;
        }
    }

    /**
     * Draws the current frame with the board's origin at ox,oy.
     */
    public final void draw(Graphics g, Canvas c, int ox, int oy) {
        if (frame < 0 || finished)
            return;
        g.setClip(ox + x, oy + y, frameWidth, strip.getHeight());
        g.drawImage(strip, ox + x - frame * frameWidth, oy + y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, c.getWidth(), c.getHeight());
    }
}
