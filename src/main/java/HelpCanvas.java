/*
 * Shows a help screen with two modes on a full-screen canvas: a centred list of topic titles, and
 * the text of an opened topic, word-wrapped and scrollable one line at a time. keyPressed changes
 * selected, openTopic and scrollOffset and then calls repaint. paint reads those fields back to
 * draw either the list or the topic. Drawing a topic also sets hasMore, which keyPressed uses to
 * decide whether scrolling down is allowed, so scrolling follows what the last paint fitted on
 * screen. Images, fonts and the soft-key labels come from the shared GameAssets object, and
 * leaving the list hands control back to app.showMainMenu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpCanvas extends Canvas {

	private BattleShips app = null;
	private GameAssets resources = null;

	/**
	 * Entry i is the text shown for row i of menuItems, so the two arrays must stay in the same
	 * order and have the same length. The first line of each entry is its heading, followed by a
	 * blank line.
	 */
	private static final String[] topicTexts = {
		"Overview" +
		"\n\n" +
		"Sea Command is a game of skill and cunning. It is your mission to destroy your opponent's fleet of ships before they can do the same to yours.\n\n" +
		"Before play begins, each player arranges their fleet on the battle map, which takes the form of a grid. Each ship occupies a number of squares on the grid, the number of squares it takes up is determined by the type of the ship. The ships cannot overlap.\n\n" +
		"After each player has positioned their ships the game proceeds in a number of rounds. In each round each player has a turn, during a turn the player targets a square on the battle map to attack. If a ship occupies that square then it takes a hit and the player is given another go, once all the squares of a ship have been hit it will be sunk. If a player misses a ship on his turn then it is the other player's turn.\n\n" +
		"Once all of one player's ships have been sunk the game ends and the other player wins.",

		"New Game" +
		"\n\n" +
		"Single Player - Pit you wits against a virtual opponent\n" +
		"Multiplayer - Go head to head via bluetooth\n" +
		"\n" +
		"Classic Game - The original style of play\n" +
		"Salvo game - One shot per ship for intense action!\n" +
		"Scenario game - test your skills in a thrilling encounter\n" +
		"\n" +
		"Manual Deployment -" +
		"\n" +
		"In this game mode you deploy your ships manually before you start. Ships are deployed one at a time, from the largest to the smallest. You will be shown the ship you are about to deploy with some background information. Select the deploy button to position it. Once you have selected deploy you are taken to the battle area, use the joystick or keys 2, 4, 6 and 8 to move the ship around and press the joystick or the 5 button to rotate the ship, when you are happy with the positioning of the ship hit OK to deploy it. If the ship is red then you cannot deploy it in that position, if the ship is green then it is ok to deploy it there. The ships have to be deployed on water and the Recon Unit has to be deployed on land. The units cannot overlap.\n" +
		"\n" +
		"Auto Deployment -\n" +
		"If you want to jump straight into the game without having to deploy the ships yourself select 'Auto Deployment'. The computer will deploy the ships randomly on the battle map for you and you will be able to begin playing immediately.",

		"In-game Controls" +
		"\n\n" +
		"When it is your go, use the joystick or keys 2, 4, 6 and 8 to move the red crosshair to the square you want to attack and press the joystick or the 5 key to fire.\n\n" +
		"If you have hit a ship then the area will be highlighted in red and you will be awarded another shot.\n\n" +
		"If you miss then it will be your opponent's turn, during an opponents turn you will see your ships and their red crosshair as they take their shot.\n\n" +
		"When it is your turn the number of ships you have destroyed or shots fired is visible at the top of the screen.\n\n" +
		"Select 'Intel' at any time to view more detailed statistics on your fleet or your opponent's.",

		"Bluetooth Multiplayer" +
		"\n\nSea Command also allows you to play against other human players via Bluetooth. This is only supported by the following handsets:\n\n" +
		"Sony Ericsson k750, d750, w800, k600, v600, w550, w900, k800, k610\n" +
		"Nokia 3230, 3250, 6260, 6620, 6630, 6670, 6680, 6681, 6682, 7610, n70\n\n" +
		"Start a Game\n\n" +
		"Select this if you want to host a Bluetooth multiplayer game. Once you have selected this option you will be asked to wait for other players to join your game.\n\n" +
		"Connect to a Game\n\n" +
		"Select this to join a Bluetooth multiplayer game if your opponent has selected 'Start a Game'. You will be shown a list of available Bluetooth handsets in range, you will need to select the name of the phone that is hosting the game.\n\n" +
		"Once the phones are connected you will be asked if you want to deploy your ships manually or if you want the computer to deploy them for you. Select 'Manual' deploy them yourself or 'auto deployment' for the computer to do it. The user who has started the game on their phone has the first turn.\n\n" +
		"Troubleshooting\n\n" +
		"If you are having trouble make sure that your handset's Bluetooth is switched on, and set to discoverable (see your handset instructions for more details on this)\n\n" +
		"If the game encounters problems while you are playing make sure that you are within suitable range of the opponent or try reversing roles i.e. if you were joining your opponent's game, try hosting and have them join yours instead.\n\n",

		"About" +
		"\n\n" +
		"This game is brought to you by Harbor Games Co.\n\n" +
		"For more information visit www.games.example or contact us on support@games.example"
	};

	public static final String[] menuItems = {"Overview", "New Game", "In-Game Controls", "Bluetooth Multiplayer", "About"};
	private Image arrowImage;
	/**
	 * Used for wrap-around in keyPressed, so it has to match the number of entries in topicTexts.
	 */
	private int menuCount = menuItems.length;
	private int selected = 0;
	/**
	 * -1 means the topic list is shown, and any other value means a topic is open. While a topic
	 * is open, selected cannot change, so paint indexes topicTexts by selected.
	 */
	private int openTopic = -1;
	/**
	 * Written only by drawWrappedText during paint. It is true when the last drawn page of a topic
	 * ran past its height limit.
	 */
	private boolean hasMore = false;
	/**
	 * Number of wrapped lines skipped at the top of the open topic. It is reset to 0 each time a
	 * topic is opened.
	 */
	private int scrollOffset = 0;

	public HelpCanvas(BattleShips app, GameAssets resources) {
		super();
		this.app = app;
		this.resources = resources;
		setFullScreenMode(true);
	}

	/**
	 * Must run before a topic long enough to scroll is painted, because paint then draws
	 * arrowImage. If loading fails, the stack trace is printed and arrowImage keeps its previous
	 * value.
	 */
	public final void loadImages() {
		try {
			arrowImage = Image.createImage("/arrows.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the arrow image and requests a garbage collection, so loadImages has to run again
	 * before the arrows can be drawn.
	 */
	public final void releaseImages() {
		try {
			arrowImage = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	public final void paint(Graphics g) {
		int x, y;

		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());

		x = (getWidth() - resources.background.getWidth()) / 2;
		y = (getHeight() - resources.background.getHeight()) / 2;
		g.drawImage(resources.background, x, y, Graphics.TOP | Graphics.LEFT);

		x = (getWidth() - resources.canvasImage.getWidth()) / 2;
		y = (getHeight() - resources.canvasImage.getHeight()) / 2;
		g.drawImage(resources.canvasImage, x, y, Graphics.TOP | Graphics.LEFT);

		// The logo sits 10 pixels above the top edge of canvasImage, because at this point y still
		// holds that image's top.
		g.drawImage(resources.logo, (getWidth() - resources.logo.getWidth()) / 2, (y - 10), Graphics.TOP | Graphics.LEFT);

		// Content starts 55 pixels below the top of the canvas image, and topic text is moved back
		// up by 10 of those pixels.
		y += 55;

		if (openTopic >= 0) {
			y -= 10;
			drawWrappedText(g, topicTexts[selected], x + 20, y, 140);

			// The arrow hint shows when more text lies below or the page has been scrolled, so it
			// stays visible on the last page too.
			if (hasMore || scrollOffset > 0)
				g.drawImage(arrowImage, (getWidth() - arrowImage.getWidth()) / 2, getHeight() - arrowImage.getHeight() - 6, Graphics.TOP | Graphics.LEFT);
		} else {
			for (int i = 0; i < menuItems.length; i++) {
				if (selected == i) {
					// Both fonts are centred using the fireFont width, so a title keeps the same x
					// position whether or not it is highlighted.
					resources.fireFont.drawText(g, menuItems[i], (getWidth() - resources.fireFont.stringWidth(menuItems[i])) / 2, y);
				} else {
					resources.pixelFont.drawText(g, menuItems[i], (getWidth() - resources.fireFont.stringWidth(menuItems[i])) / 2, y);
				}

				y += resources.fireFont.getHeight() + 5;
			}

			resources.drawLeft(g, "Select", this);
		}

		resources.drawRight(g, "Back", this);
	}

	/**
	 * Draws text starting from wrapped line scrollOffset and stops once the drawn height exceeds
	 * h. Text is wrapped to the canvasImage width minus 36 and then split on newlines, so newlines
	 * in the topic texts remain line breaks. Each line advances by the font height minus 2. For
	 * example, with a step of 12 and h of 140, the check first passes at the twelfth line (ty =
	 * 144), so twelve lines are drawn and hasMore is set.
	 */
	private void drawWrappedText(Graphics g, String text, int x, int y, int h) {
		String[] multiLine;
		int ty;

		text = resources.outlinedFont.wrapText(text, resources.canvasImage.getWidth() - 36);
		multiLine = StringUtils.split("\n", text);

		ty = 0;
		hasMore = false;

		for (int i = 0; i < multiLine.length; i++) {
			if (i >= scrollOffset) {
				resources.outlinedFont.drawText(g, multiLine[i], x, y);
				y += resources.outlinedFont.getHeight() - 2;
				ty += resources.outlinedFont.getHeight() - 2;

				if (ty > h) {
					hasMore = true;
					break;
				}
			}
		}
	}

	/**
	 * The first two branches act as Select and Back, matching the labels drawn by drawLeft and
	 * drawRight, and which raw key codes count for each depends on resources.initialized. Select
	 * only opens a topic from the list and does nothing while a topic is open. Back closes an open
	 * topic, and only from the list does it leave the help screen.
	 */
	public final void keyPressed(int keyCode) {
		int gameAction;

		if ((!resources.initialized && keyCode == -6) || (resources.initialized && (keyCode == -21 || keyCode == 21))) {
			if (openTopic == -1) {
				openTopic = selected;
				scrollOffset = 0;
				repaint();
			}

			return;
		} else if ((!resources.initialized && (keyCode == -7 || keyCode == -11)) || (resources.initialized && (keyCode == -22 || keyCode == 22))) {
			if (openTopic >= 0) {
				openTopic = -1;
				repaint();
			} else {
				app.showMainMenu();
			}

			return;
		} else {
			gameAction = getGameAction(keyCode);
		}

		if (openTopic == -1) {
			if (gameAction == Canvas.UP || keyCode == '2') {
				// Moving up from the first row wraps to the last: with five items, selected goes
				// from 0 to -1 and is then set to 4. Moving down from 4 wraps back to 0.
				selected--;
				if (selected < 0)
					selected = menuCount - 1;
			} else if (gameAction == Canvas.DOWN || keyCode == '8') {
				selected++;
				if (selected >= menuCount)
					selected = 0;
			} else if (gameAction == Canvas.FIRE || keyCode == '5') {
				openTopic = selected;
				scrollOffset = 0;
			} else {
				return;
			}
		} else {
			if (gameAction == Canvas.UP || keyCode == '2') {
				// Scrolling up stops at the first line, and scrolling down is only allowed while
				// the last paint reported hasMore.
				if (scrollOffset > 0)
					scrollOffset--;
			} else if (gameAction == Canvas.DOWN || keyCode == '8') {
				if (hasMore)
					scrollOffset++;
			} else {
				return;
			}
		}

		repaint();
	}
}
