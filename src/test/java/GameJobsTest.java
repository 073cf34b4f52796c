/*
 * Tests the single player game end to end. Each test starts a new emulated game and reaches
 * screens through the same menus, keys and canvases a player uses. atMainMenu and newGame supply
 * the common route from the title to a battle. Because the game moves its state on its own
 * threads, the tests poll BattleCanvas's private fields. nearestEnemyCell and assertLegalFleet
 * read the Scenario directly to pick targets and check placement.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * One test a job, each through BattleShips as a player drives it.
 */
public class GameJobsTest {

    // BattleCanvas states
    static final int INSTRUCTIONS = 0, DEPLOY_INFO = 1, DEPLOYED = 3, P1_TARGET = 4, P1_WIN = 6,
            P2_TARGET = 7, SHIP_STATS = 12, BRIEFING = 17;

    static BattleShips atMainMenu() {
        BattleShips game = Phone.start();
        ((BoardCanvas) Phone.current(game)).keyReleased('5');
        Phone.waitFor(game, List.class);
        return game;
    }

    /**
     * Follows New Game, Single Player, the game type and the deployment. Each choose waits for the
     * next list to appear.
     */
    static BattleCanvas newGame(BattleShips game, String type, String deployment) {
        Phone.choose(game, "New Game");
        Phone.choose(game, "Single Player");
        Phone.choose(game, type);
        Phone.choose(game, deployment);
        return (BattleCanvas) Phone.waitFor(game, BattleCanvas.class);
    }

    @Test
    public void startsThroughSplashLoadingAndTitleToTheMainMenu() {
        BattleShips game = Phone.start();
        ((BoardCanvas) Phone.current(game)).keyReleased('5');
        List menu = (List) Phone.waitFor(game, List.class);
        // With no Continue item the menu starts at New Game. Index 2 holds the sound label, which
        // follows the setting, so it isn't checked.
        assertEquals("New Game", menu.getString(0));
        assertEquals("Help", menu.getString(1));
        assertEquals("Exit", menu.getString(3));
    }

    @Test
    public void helpOpensATopicScrollsItAndGoesBack() {
        BattleShips game = atMainMenu();
        Phone.choose(game, "Help");
        HelpCanvas help = (HelpCanvas) Phone.waitFor(game, HelpCanvas.class);
        // After '8' and then key -6, topic 1 is open.
        Phone.press(help, '8');
        Phone.press(help, -6);
        assertEquals(1, Phone.getInt(help, "openTopic"));
        // hasMore is polled before scrolling; '8' then moves scrollOffset to 1.
        for (int i = 0; i < 100 && !((Boolean) Phone.get(help, "hasMore")).booleanValue(); i++)
            Phone.sleep(20);
        Phone.press(help, '8');
        assertEquals(1, Phone.getInt(help, "scrollOffset"));
        // The first -7 closes the topic (openTopic becomes -1); the second leaves help for the
        // main menu.
        Phone.press(help, -7);
        assertEquals(-1, Phone.getInt(help, "openTopic"));
        Phone.press(help, -7);
        Phone.waitFor(game, List.class);
    }

    @Test
    public void soundToggleIsKeptInTheRecordStore() {
        BattleShips game = atMainMenu();
        // A new GameAssets reads the stored setting, so each check sees what was saved, not the
        // running game's copy.
        boolean before = new GameAssets().soundOn;
        Phone.choose(game, before ? "Sound On" : "Sound Off");
        assertEquals(!before, new GameAssets().soundOn);
        Phone.choose(game, before ? "Sound Off" : "Sound On"); // the label follows the setting
        assertEquals(before, new GameAssets().soundOn);
    }

    @Test
    public void classicGameDeployedByKeysHitsMissesAndTheComputerShoots() {
        BattleShips game = atMainMenu();
        BattleCanvas battle = newGame(game, "Classic Game", "Manual Deployment");
        Scenario board = (Scenario) Phone.get(battle, "board");
        assertEquals(INSTRUCTIONS, Phone.getInt(battle, "state"));
        // Key -7 leaves the instructions.
        Phone.press(battle, -7);

        // carrier, destroyer, frigate, submarine, transport upright on water, the recon unit on land
        int[] columns = {2, 4, 5, 6, 7, 0};
        // For ship i the test waits for DEPLOY_INFO with deployIndex i, dismisses it with -7,
        // moves right columns[i] cells from row 0 and places the ship with -7. The ship's PosY
        // must then equal that column.
        for (int i = 0; i < columns.length; i++) {
            Phone.waitForInt(battle, "state", DEPLOY_INFO, 5000);
            Phone.waitForInt(battle, "deployIndex", i, 100);
            Phone.press(battle, -7);
            Phone.moveCursor(battle, 0, columns[i]);
            Phone.press(battle, -7);
            assertEquals(columns[i], board.getPlayerShip(i).getPosY());
        }
        Phone.waitForInt(battle, "state", DEPLOYED, 5000);
        Phone.press(battle, -7);
        assertEquals(P1_TARGET, Phone.getInt(battle, "state"));

        // The cursor is at 0,0 after deployment, so moving by the cell's own row and column
        // reaches it.
        int[] hit = nearestEnemyCell(board, true, 0, 0);
        Phone.moveCursor(battle, hit[0], hit[1]);
        Phone.press(battle, '5');
        assertEquals(1, Phone.getInt(battle, "shotsHit"));
        assertTrue(board.isEnemyCellHit(hit[0], hit[1]));
        // A hit keeps the turn, so the state returns to P1_TARGET.
        Phone.waitForInt(battle, "state", P1_TARGET, 5000);

        // The miss is searched from the hit cell onwards, and the cursor moves by the difference,
        // rows first.
        int[] miss = nearestEnemyCell(board, false, hit[0], hit[1]);
        Phone.moveCursor(battle, miss[0] - hit[0], 0);
        Phone.moveCursor(battle, 0, miss[1] - hit[1]);
        Phone.press(battle, '5');
        assertEquals(2, Phone.getInt(battle, "shotsFired"));
        assertEquals(1, Phone.getInt(battle, "shotsHit"));
        // A miss passes the turn. The computer's first shot is awaited for up to 15 s.
        Phone.waitForInt(battle, "state", P2_TARGET, 5000);
        Phone.waitForInt(battle, "enemyShotsFired", 1, 15000);

        // Menu goes to the main menu, Continue comes back to the battle
        Phone.press(battle, -6);
        List menu = (List) Phone.waitFor(game, List.class);
        assertEquals("Continue", menu.getString(0));
        Phone.choose(game, "Continue");
        assertSame(battle, Phone.waitFor(game, BattleCanvas.class));
    }

    @Test
    public void sinkingTheLastEnemyShipWinsTheGame() {
        BattleShips game = atMainMenu();
        BattleCanvas battle = newGame(game, "Classic Game", "Auto Deployment");
        Scenario board = new Scenario("/rules.txt");   // a small enemy fleet
        // The board is swapped in and the canvas restarted the way startSinglePlayer does; -7 then
        // starts the shooting.
        board.setGameMode(Scenario.MODE_NORMAL);
        board.populateEnemyGrid();
        board.populatePlayerGrid();
        battle.setBoard(board);
        battle.startGame(false, false);
        battle.setBriefingMode(false);
        Phone.press(battle, -7);
        int row = 0, col = 0;
        // Each pass shoots the nearest unhit ship cell from 0,0, moving the cursor from the last
        // target by the difference. The loop ends when no ship cell is left unhit, and because
        // hits keep the turn, the state must stay P1_TARGET throughout.
        for (int[] cell = nearestEnemyCell(board, true, 0, 0); cell != null; cell = nearestEnemyCell(board, true, 0, 0)) {
            assertEquals(P1_TARGET, Phone.getInt(battle, "state"));
            Phone.moveCursor(battle, cell[0] - row, cell[1] - col);
            row = cell[0];
            col = cell[1];
            Phone.press(battle, '5');
            // Waits for bannerStage to return to 0 before the next shot.
            Phone.waitForInt(battle, "bannerStage", 0, 5000);
        }
        assertEquals(P1_WIN, Phone.getInt(battle, "state"));
    }

    /** The enemy's cell, not shot yet, nearest below and right of row,col,
     *  that holds a ship, or that does not. */
    static int[] nearestEnemyCell(Scenario board, boolean ship, int fromRow, int fromCol) {
        // best keeps the cell with the smallest row + col; on a tie the first found, row by row,
        // stays. fromCol limits every row, so from 2,3 only rows 2 to 13 and columns 3 to 11 are
        // searched. A ship cell is one whose state is 0 or more, and null comes back when none
        // fits.
        int[] best = null;
        for (int row = fromRow; row < 14; row++)
            for (int col = fromCol; col < 12; col++)
                if (!board.isEnemyCellHit(row, col) && (board.getEnemyCellState(row, col) >= 0) == ship
                        && (best == null || row + col < best[0] + best[1]))
                    best = new int[] {row, col};
        return best;
    }

    @Test
    public void autoDeploymentPlacesEveryShipLegally() {
        BattleShips game = atMainMenu();
        BattleCanvas battle = newGame(game, "Classic Game", "Auto Deployment");
        // Auto deployment leaves the battle at DEPLOYED at once.
        assertEquals(DEPLOYED, Phone.getInt(battle, "state"));
        assertLegalFleet((Scenario) Phone.get(battle, "board"));
        // Placement is repeated on 30 new mission boards, since each may come out differently.
        for (int i = 0; i < 30; i++) {
            Scenario board = new Scenario("/scenarios/mission.txt");
            board.populatePlayerGrid();
            assertLegalFleet(board);
        }
    }

    /**
     * Every cell a ship covers, rows from PosX over SpanY and columns from PosY over SpanX, must
     * hold that ship's index on the player grid. Its terrain must be -2 for a recon unit and -1
     * for any other ship.
     */
    static void assertLegalFleet(Scenario board) {
        BoardGrid terrain = new BoardGrid();
        for (int i = 0; i < board.getPlayerShipCount(); i++) {
            Ship ship = board.getPlayerShip(i);
            for (int row = ship.getPosX(); row < ship.getPosX() + ship.getSpanY(); row++) {
                for (int col = ship.getPosY(); col < ship.getPosY() + ship.getSpanX(); col++) {
                    assertEquals("ship " + i + " at " + row + "," + col, i, board.getPlayerCellState(row, col));
                    assertEquals(ship.isRecon() ? -2 : -1, terrain.cellAt(row, col));
                }
            }
        }
    }

    @Test
    public void salvoFiresTheMarkedCellsAndTheComputerFiresBack() {
        BattleShips game = atMainMenu();
        BattleCanvas battle = newGame(game, "Salvo Game", "Auto Deployment");
        Scenario board = (Scenario) Phone.get(battle, "board");
        Phone.press(battle, -7);
        // Six shots are given. Each '5' marks a cell along row 0, columns 0 to 5, and nothing is
        // fired until the sixth mark.
        assertEquals(6, Phone.getInt(battle, "shotsLeft"));
        for (int col = 0; col < 6; col++) {
            Phone.press(battle, '5');
            assertTrue(board.isEnemyCellMarked(0, col));
            if (col < 5)
                Phone.moveCursor(battle, 0, 1);
        }
        assertEquals(0, Phone.getInt(battle, "shotsFired"));
        Phone.waitForInt(battle, "state", P2_TARGET, 20000);
        assertEquals(6, Phone.getInt(battle, "shotsFired"));
        for (int col = 0; col < 6; col++)
            assertTrue(board.isEnemyCellHit(0, col));
        // Counted after the player's salvo: the computer's reply must be one shot per live enemy
        // ship.
        int enemyShips = board.countLiveEnemyShips();
        Phone.waitForInt(battle, "state", P1_TARGET, 60000);
        assertEquals(enemyShips, Phone.getInt(battle, "enemyShotsFired"));
    }

    @Test
    public void scenarioGameOpensWithItsBriefing() {
        BattleShips game = atMainMenu();
        BattleCanvas battle = newGame(game, "Scenario Game", "Manual Deployment");
        assertEquals(BRIEFING, Phone.getInt(battle, "state"));
        Scenario board = (Scenario) Phone.get(battle, "board");
        assertTrue(board.getScenarioDescription().startsWith("An enemy convoy of troop transports"));
        assertEquals(5, board.getPlayerShipCount());
        Phone.press(battle, -7);
        assertEquals(INSTRUCTIONS, Phone.getInt(battle, "state"));

        // a long briefing scrolls; the instructions and the ship's briefing start at the top
        board = new Scenario("/briefing.txt");
        battle.setBoard(board);
        battle.startGame(false, true);
        // textOverflowed is polled before scrolling. '8' moves the briefing to offset 1; after -7
        // the next text starts at 0, and '8' leaves it there.
        for (int i = 0; i < 100 && !((Boolean) Phone.get(battle, "textOverflowed")).booleanValue(); i++)
            Phone.sleep(20);
        Phone.press(battle, '8');
        assertEquals(1, Phone.getInt(battle, "textScrollOffset"));
        Phone.press(battle, -7);
        Phone.press(battle, '8');
        assertEquals(0, Phone.getInt(battle, "textScrollOffset"));
    }

    @Test
    public void intelShowsBothFleetsAndGoesBack() {
        BattleShips game = atMainMenu();
        BattleCanvas battle = newGame(game, "Classic Game", "Auto Deployment");
        // The first -7 leaves the deployed screen and the second opens the intel on the enemy's
        // side; '6' switches away from it.
        Phone.press(battle, -7);
        Phone.press(battle, -7);
        assertEquals(SHIP_STATS, Phone.getInt(battle, "state"));
        assertTrue(((Boolean) Phone.get(battle, "showEnemyStats")).booleanValue());
        Phone.press(battle, '6');
        assertFalse(((Boolean) Phone.get(battle, "showEnemyStats")).booleanValue());
        Phone.press(battle, -7);
        assertEquals(P1_TARGET, Phone.getInt(battle, "state"));
    }
}
