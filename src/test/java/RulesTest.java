/*
 * Tests the game rules: parsing a scenario file, loading an enemy fleet from another side's
 * serialized ships and refusing bad bytes, placing ships on water or land, hitting and marking
 * cells, a ship's byte round trip, the computer's follow-up shot, reading length-prefixed packets,
 * and wrapping text. Each test builds its own objects, so no state passes between tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * The rules the jobs rest on.
 */
public class RulesTest {

    @Test
    public void scenarioFileIsParsed() {
        // The expectations below fix what the rules fixture declares: a two-line description,
        // advanced mode, two player ships with one of type 5, and three enemy ships with two of
        // type 3.
        Scenario scenario = new Scenario("/rules.txt");
        assertEquals("Line one\nLine two", scenario.getScenarioDescription());
        assertEquals(Scenario.MODE_ADVANCED, scenario.getGameMode());
        assertEquals(2, scenario.getPlayerShipCount());
        assertEquals(1, scenario.countPlayerShipsOfType(5));
        assertEquals(3, scenario.getEnemyShipCount());
        assertEquals(2, scenario.countEnemyShipsOfType(3));
        // one shot a turn for each ship afloat in the advanced game
        assertEquals(2, scenario.countLivePlayerShips());
    }

    @Test
    public void enemyFleetIsLoadedAndBadDataRefused() throws IOException {
        // The sender must populate its grid before serializing so its ships have positions; the
        // receiver then replaces its enemy fleet with the six classic ships.
        Scenario sender = new Scenario("/scenarios/classic.txt");
        sender.populatePlayerGrid();
        Scenario receiver = new Scenario("/rules.txt");
        receiver.loadEnemyShips(sender.serializePlayerShips());
        assertEquals(6, receiver.getEnemyShipCount());
        Ship carrier = sender.getPlayerShip(0);
        assertEquals(0, receiver.getEnemyCellState(carrier.getPosX(), carrier.getPosY()));

        // A count of 1000 with no ship data behind it must fail, and the receiver keeps the six
        // ships it already had.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(1000);
        receiver.loadEnemyShips(bytes.toByteArray());
        assertEquals(6, receiver.getEnemyShipCount());

        // A count of one followed by -5 where ship data should be; after the reset, no enemy cell
        // may hold a ship.
        bytes.reset();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(-5);
        receiver.resetEnemyGrid();
        receiver.loadEnemyShips(bytes.toByteArray());
        // The board is 14 rows by 12 columns, row first; a negative state means no ship is there,
        // as a water hit also returns -1.
        for (int row = 0; row < 14; row++)
            for (int col = 0; col < 12; col++)
                assertTrue(receiver.getEnemyCellState(row, col) < 0);
    }

    @Test
    public void shipsGoOnWaterAndTheReconUnitOnLandWithinTheBoard() {
        BoardGrid grid = new BoardGrid();
        Ship carrier = new Ship(0);
        assertTrue(grid.canPlace(carrier, 2, 2));
        assertFalse(grid.canPlace(carrier, 2, 9));    // into the land at the right
        assertFalse(grid.canPlace(carrier, 8, 2));    // past the bottom edge
        carrier.setOrientation(1);
        assertTrue(grid.canPlace(carrier, 2, 2));
        assertFalse(grid.canPlace(carrier, 2, 4));    // across the land at the right
        Ship recon = new Ship(5);
        assertTrue(grid.canPlace(recon, 0, 0));
        assertTrue(grid.canPlace(recon, 5, 11));
        assertFalse(grid.canPlace(recon, 5, 5));
        assertFalse(grid.canPlace(recon, 14, 0));
        // The second argument is the value stored in the ship's cells, which hitCell later
        // returns.
        grid.placeShip(new Ship(5), 3);
        Ship placed = new Ship(3);
        placed.setPosition(4, 2);
        grid.placeShip(placed, 1);
        // A type 4 ship at row 3, column 2 would cover a cell of the ship placed at row 4.
        assertFalse(grid.canPlace(new Ship(4), 3, 2)); // no overlap
    }

    @Test
    public void cellsAreHitAndMarkedOnce() {
        BoardGrid grid = new BoardGrid();
        Ship ship = new Ship(4);
        ship.setPosition(1, 1);
        grid.placeShip(ship, 2);
        // The first hit returns the value 2 given to placeShip, a repeat on the same cell returns
        // -100, and water returns -1.
        assertEquals(2, grid.hitCell(1, 1));
        assertEquals(-100, grid.hitCell(1, 1));
        assertEquals(-1, grid.hitCell(5, 5));
        // addPoint refuses a point already marked; (13, 11) is the last cell of the board.
        assertTrue(grid.addPoint(3, 4));
        assertFalse(grid.addPoint(3, 4));
        assertTrue(grid.addPoint(13, 11));
        assertEquals(2, grid.pointCount());
        // Points keep the order they were added in, so index 1 is the second point, row 13.
        assertEquals(13, grid.pointX(1));
        // Clearing also unmarks the cells, so the same point can be added again.
        grid.clearPoints();
        assertEquals(0, grid.pointCount());
        assertFalse(grid.isMarked(3, 4));
        assertTrue(grid.addPoint(3, 4));
    }

    @Test
    public void shipRoundTripsAndSinksAfterEveryCellIsHit() {
        Ship ship = new Ship(2);
        ship.setPosition(6, 3);
        ship.setOrientation(1);
        ship.hit();
        // The one hit taken before serializing survives the round trip with the position and
        // orientation.
        Ship copy = new Ship(ship.toByteArray());
        assertEquals(2, copy.getType());
        assertEquals(6, copy.getPosX());
        assertEquals(3, copy.getPosY());
        assertEquals(1, copy.getOrientation());
        assertEquals(1, copy.getHits());
        // With that earlier hit this makes four, not enough to sink; the fifth hit sinks a type 2
        // ship.
        for (int i = 1; i < 4; i++)
            copy.hit();
        assertFalse(copy.isSunk());
        copy.hit();
        assertTrue(copy.isSunk());
    }

    @Test
    public void computerFollowsUpAHitOnAShipNotYetSunk() {
        for (int n = 0; n < 10; n++) {
            Scenario scenario = new Scenario("/scenarios/classic.txt");
            scenario.populatePlayerGrid();
            Ship destroyer = scenario.getPlayerShip(1);
            // This aims at the middle cell: a span of 3 adds 1 and a span of 1 adds 0.
            int row = destroyer.getPosX() + (destroyer.getSpanY() - 1) / 2;
            int col = destroyer.getPosY() + (destroyer.getSpanX() - 1) / 2;
            // The shot returns 1, the destroyer's index in the player's fleet.
            assertEquals(1, scenario.shootPlayerCell(row, col));
            ShotPlanner planner = new ShotPlanner(scenario);
            planner.chooseTarget();
            // A distance of exactly one means the planner chose a cell directly beside the hit.
            assertEquals(1, Math.abs(planner.targetX - row) + Math.abs(planner.targetY - col));
        }
    }

    /** Hands out at most three bytes a read, as a radio link may. */
    static final class Trickle extends InputStream {
        /**
         * Limiting each bulk read to three bytes forces readData to keep reading until the whole
         * packet has arrived.
         */
        private final ByteArrayInputStream data;
        Trickle(byte[] bytes) { data = new ByteArrayInputStream(bytes); }
        public int read() { return data.read(); }
        public int read(byte[] b, int off, int len) {
            return data.read(b, off, Math.min(len, 3));
        }
    }

    /**
     * Writes a four-byte length followed by the body; the length need not match the body, which
     * lets a test send a negative one.
     */
    static byte[] packet(int length, byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(length);
        out.write(body);
        return bytes.toByteArray();
    }

    @Test
    public void packetsAreReadWholeAndANegativeLengthRefused() throws Exception {
        BluetoothLink link = new BluetoothLink(null);
        byte[] body = "a packet longer than one read".getBytes();
        link.inputStream = new Trickle(packet(body.length, body));
        assertArrayEquals(body, (byte[]) Phone.call(link, "readData"));

        link.inputStream = new Trickle(packet(-2, body));
        try {
            Phone.call(link, "readData");
            fail("a negative length was read");
        } catch (RuntimeException e) {
            // Phone.call surfaces the failure as a RuntimeException whose cause is the
            // IOException.
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void textIsWrappedAtSpacesAndSplitKeepingEmptyLines() {
        StringUtils font = ((GameAssets) Phone.get(Phone.start(), "assets")).pixelFont;
        // Widths are counted in multiples of the width of one character.
        int cell = font.stringWidth("x");
        // "aaa bbb" fits in seven characters, "ccc" moves to the next line, and the blank line
        // stays.
        assertEquals("aaa bbb\nccc\n\nd", font.wrapText("aaa bbb ccc\n\nd", 7 * cell));
        // A word longer than the width is kept whole on its own line.
        assertEquals("aaaaaaaaaa\nb", font.wrapText("aaaaaaaaaa b", 7 * cell));
        // The separator comes first; two newlines in a row give an empty string between them.
        String[] lines = StringUtils.split("\n", "one\n\ntwo");
        assertEquals(3, lines.length);
        assertEquals("", lines[1]);
        assertEquals("two", lines[2]);
    }
}
