/*
 * Draws a full-screen splash: a black fill, a shared background image centred on the display, then
 * two overlay images at fixed offsets from that background's corner. loadImages must run before
 * paint, and releasing any key calls the game's startGame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardCanvas extends Canvas {

	private BattleShips game = null;
	private GameAssets resources = null;
	private int width;
	private int height;
	private Image splashImage = null;
	private Image spriteImage = null;
	private int[] splashOffset = {13, 41};
	/**
	 * Field initialisers run in order, so splashOffset must be declared first; this works out to
	 * {72, 295}.
	 */
	private int[] spriteOffset = {splashOffset[0] + 27 + 32, splashOffset[1] + 254};

	public BoardCanvas(BattleShips game, GameAssets resources, int width, int height) {
		setFullScreenMode(true);
		this.game = game;
		this.resources = resources;
		this.width = width;
		this.height = height;
	}

	public final void loadImages() {
		try {
			splashImage = Image.createImage("/splash_overlay.png");
			spriteImage = Image.createImage("/sprite_overlay.png");
		} catch (Exception e) {
		}
	}

	public final void releaseImages() {
		splashImage = null;
		System.gc();
	}

	public final void paint(Graphics g) {
		int x, y;

		g.setColor(0);
		g.fillRect(0, 0, width, height);

		// Centres the background, e.g. a 176-pixel image on a 240-pixel screen gives x = 32.
		x = (width - resources.background.getWidth()) / 2;
		y = (height - resources.background.getHeight()) / 2;
		g.drawImage(resources.background, x, y, Graphics.TOP | Graphics.LEFT);

		g.drawImage(splashImage, x+splashOffset[0], y+splashOffset[1], Graphics.TOP | Graphics.LEFT);
		g.drawImage(spriteImage, x+spriteOffset[0], y+spriteOffset[1], Graphics.TOP | Graphics.LEFT);
	}

	public final void keyReleased(int keyCode) {
		game.startGame();
	}
}
