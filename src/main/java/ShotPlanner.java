import java.util.Random;
import java.util.Vector;

/////////////////////////////////////////////////////////////
//
// ShotPlanner
//
// This class encapsulates the logic used by the computer to track down
// 	the enemy.
//
public final class ShotPlanner {
    private Scenario board = null;

    public int targetX = -1;
    public int targetY = -1;

    private Vector linkedHits = new Vector();
    private Vector isolatedHits = new Vector();
    private Vector undestroyedHits = new Vector(); // hit cells next to other hits but not part of a link
    private Vector salvoHits = new Vector();
    private Random random = new Random();
    private int[] fireOrder = new int[4]; // random permutation of the four directions

    ///////////////////////////////////////////////////////////
    private int randomBelow(int i) {
        // A zero bound would make % throw ArithmeticException, so 0 is returned instead.
        if (i == 0) {
            System.out.println("Sanity check " + i);
            return 0;
        }
        // The remainder keeps the sign of nextInt(), so abs maps it into 0..i-1; e.g. -7 % 4 is
        // -3, returned as 3.
        int ret = random.nextInt() % i;
        return Math.abs(ret);
    }


    public ShotPlanner(Scenario b) {
        board = b;
    }


    public final void reset() {
        targetX = -1;
        targetY = -1;
        random = new Random();
        salvoHits.removeAllElements();
    }

    public final void chooseTarget() {
        //defines the target.
        System.out.println("\n--- Choosing Target ------------------------");

        // Classification must run first because selectTarget reads the three lists it fills.
        classifyHits();
        selectTarget();
        if (board.getGameMode() == Scenario.MODE_ADVANCED) {
            System.out.println("Adding hit " + targetX + "," + targetY);
            // In advanced mode each chosen cell is remembered, so later picks avoid it until reset
            // clears the list.
            salvoHits.addElement(new HitSegment(targetX, targetY));
        }
    }

    ////////////////////////////////////////////
    // Locate the next best target using the following decision tree:
    //  1. if there are isolated locations (segments of only len 1) try a random neighbouring location
    //  2. if there are adjacent (horizontally or vertically) hit locations that can be connected
    //     (i.e. are attached to an existing player's ship), try to shot at one of that location's free neighbours
    //     Attempt in shot of different size, starting with the biggest so to cover more surface with the first shots
    //  3. if there are hit locations that are adjacent to a not attached cell, try a random neighbouring location
    //  4. if not 1, 2 or 3 try a random location
    private void selectTarget() {
        // Every path ends by setting targetX and targetY, with targetRandom as the fallback when
        // no neighbour is free.
        HitSegment test_hit;

        //--------------------------- try isolated first in random order ------------------------
        if (isolatedHits.size() > 0) { //there are somes....try around them in random order
            int count = 0;

            for (int j = 0; j < 4; j++) {
                fireOrder[j] = -1;
            }
            // Each rank 0..3 is retried until it lands in a slot still at -1, which gives a random
            // permutation; the reset to -1 above is what marks slots as empty.
            for (int i = 0; i < 4; i++) {
                while (true) {
                    int r = randomBelow(4);
                    if (fireOrder[r] == -1) {
                        fireOrder[r] = i;
                        break;
                    }
                }
            }
            for (int i = 0; i < isolatedHits.size(); i++) {
                test_hit = (HitSegment) isolatedHits.elementAt(i);

                System.out.println("Investigating hit " + test_hit.toString());

                for (int j = 0; j < 4; j++) {
                    // fireOrder[j] holds a rank, and ranks 2 and 3 map to direction codes 3 (west)
                    // and 2 (east), so each hit has all four neighbours tried in shuffled order.
                    if (fireOrder[j] == 0 && tryShot(test_hit.startX, test_hit.startY, 0))
                        return;
                    if (fireOrder[j] == 1 && tryShot(test_hit.startX, test_hit.startY, 1))
                        return;
                    if (fireOrder[j] == 2 && tryShot(test_hit.startX, test_hit.startY, 3))
                        return;
                    if (fireOrder[j] == 3 && tryShot(test_hit.startX, test_hit.startY, 2))
                        return;
                }
            }
        }

        //--------------------------- try hits next ------------------------
        test_hit = null; //null for garbage collecting
        for (int i = 0; i < linkedHits.size(); i++) {
            test_hit = (HitSegment) linkedHits.elementAt(i);
            // A column segment is extended above its start, then below its end; a row segment to
            // the left of its start, then to the right of its end. Cells already hit or in the
            // salvo are skipped.
            if (test_hit.startX == test_hit.endX) { //vertical Link
                if (!board.isPlayerCellHit(test_hit.startX, test_hit.startY - 1) && !inSalvo(test_hit.startX, test_hit.startY - 1)) {
                    targetX = test_hit.startX;
                    targetY = test_hit.startY - 1;
                    return;
                } else if (!board.isPlayerCellHit(test_hit.endX, test_hit.endY + 1) && !inSalvo(test_hit.endX, test_hit.endY + 1)) {
                    targetX = test_hit.endX;
                    targetY = test_hit.endY + 1;
                    return;
                }
            } else { //Horizontal Link
                if (!board.isPlayerCellHit(test_hit.startX - 1, test_hit.startY) && !inSalvo(test_hit.startX - 1, test_hit.startY)) {
                    targetX = test_hit.startX - 1;
                    targetY = test_hit.startY;
                    return;
                } else if (!board.isPlayerCellHit(test_hit.endX + 1, test_hit.endY) && !inSalvo(test_hit.endX + 1, test_hit.endY)) {
                    targetX = test_hit.endX + 1;
                    targetY = test_hit.endY;
                    return;
                }
            }
        }

        //--------------------------- then try undestroyed segments, in random order ---------
        if (undestroyedHits.size() > 0) {

            for (int j = 0; j < 4; j++) {
                fireOrder[j] = -1;
            }

            for (int i = 0; i < 4; i++) {
                while (true) {
                    int r = randomBelow(4);
                    if (fireOrder[r] == -1) {
                        fireOrder[r] = i;
                        break;
                    }
                }
            }

            for (int i = 0; i < undestroyedHits.size(); i++) {
                test_hit = (HitSegment) undestroyedHits.elementAt(i);

                System.out.println("Investigating unknown hit " + test_hit.toString());

                for (int j = 0; j < 4; j++) {
                    if (fireOrder[j] == 0 && tryShot(test_hit.startX, test_hit.startY, 0)) {
                        return;
                    } else if (fireOrder[j] == 1 && tryShot(test_hit.startX, test_hit.startY, 1)) {
                        return;
                    } else if (fireOrder[j] == 2 && tryShot(test_hit.startX, test_hit.startY, 3)) {
                        return;
                    } else if (fireOrder[j] == 3 && tryShot(test_hit.startX, test_hit.startY, 2)) {
                        return;
                    }
                }
            }
        }
        targetRandom();
    }

    ///////////////////////////////////////////////////////////////
    private boolean coversCell(int x, int y) {
        //see if a the coordinates is part of the vector of linked hits
        HitSegment test_hit = null;//null for garbage collecting
        for (int i = 0; i < linkedHits.size(); i++) {
            test_hit = (HitSegment) linkedHits.elementAt(i);
            if (test_hit.startX == test_hit.endX) { //vertical Link
                // Relies on start <= end along the running axis, which holds because classifyHits
                // scans in rising order.
                if (test_hit.startX == x && test_hit.startY <= y && test_hit.endY >= y)
                    return true;
            } else if (test_hit.startY == y && test_hit.startX <= x && test_hit.endX >= x)
                return true;
        }
        return false;
    }

    ////////////////////////////////////////////////////////
    private boolean tryShot(int x, int y, int sens) {

        if (sens == 0) { //n
            y--;
        } else if (sens == 1) { //s
            y++;
        } else if (sens == 3) { //w
            x--;
        } else if (sens == 2) { //e
            x++;
        }

        System.out.println("Checking " + x + "," + y);

        if (!board.isPlayerCellHit(x, y) && !inSalvo(x, y)) {
            System.out.println("Got It!!");
            targetX = x;
            targetY = y;
            return true;
        }
        return false;
    }

    //////////////////////////
    private void insertLink(HitSegment hiti) {
        System.out.println("Found " + hiti.toString());
        HitSegment test_hit = null;

        boolean inserted = false; //determine if to call addLink

        for (int i = 0; i < linkedHits.size(); i++) {
            test_hit = (HitSegment) linkedHits.elementAt(i);
            // Keeps linkedHits in non-increasing length order so the longest segment is extended
            // first; e.g. lengths [4,2] plus a new 3 gives [4,3,2].
            if (hiti.length() >= test_hit.length()) {
                if (hiti.length() == test_hit.length()) {
                    // On a tie the new segment goes after or before the equal one with even odds,
                    // so ties are not always broken the same way.
                    if (randomBelow(100) < 50) { //insert new hit after existing
                        linkedHits.insertElementAt(hiti, i + 1);
                        inserted = true;
                        break;
                    }
                }
                //insert new hit before existing
                linkedHits.insertElementAt(hiti, i);
                inserted = true;
                break;
            }
        }
        if (!inserted)
            linkedHits.addElement(hiti);
    }

    private void classifyHits() {
        HitSegment hiti = null;
        HitSegment vhiti = null;

        // All three lists are rebuilt from the board on every call, so nothing from the previous
        // turn carries over.
        linkedHits.removeAllElements();
        undestroyedHits.removeAllElements();
        isolatedHits.removeAllElements();

        //*************  horizontal links first  **************/
        System.out.println("Finding horizontally linked hits");

        // This pass walks each column (fixed x, rising y), so its segments have startX == endX,
        // which selectTarget and coversCell treat as vertical.
        for (int x = 0; x < 14; x++) {
            for (int y = 0; y < 12; y++) {
                if (board.isPlayerCellHit(x, y)) { //a successful shot at that location
                    if (board.getPlayerCellState(x, y) >= 0) { //at a cell with something valid
                        if (!board.hasSunkPlayerShipAt(x, y)) { //not a sunk player's ship
                            if (hiti != null)
                                hiti.setEnd(x, y);
                            else
                                hiti = new HitSegment(x, y);

                        } else { //a sunk player's ship cell
                            if (hiti != null && hiti.endX != -1)
                                insertLink(hiti);
                            hiti = null;
                        }
                    } else { //beyond the player's board limit
                        if (hiti != null && hiti.endX != -1) {
                            // A negative state ends the run, and the segment is kept only if the
                            // cell just before its start is not already hit.
                            if (!board.isPlayerCellHit(hiti.startX, hiti.startY - 1))
                                insertLink(hiti);
                        }
                        hiti = null;
                    }
                } else {
                    //bad hit
                    if (hiti != null && hiti.endX != -1) {
                        insertLink(hiti);
                    }
                    hiti = null;
                }
            }
            // A run still open at the end of the column is flushed here; runs of one cell (endX ==
            // -1) are never linked.
            if (hiti != null && hiti.endX != -1)
                insertLink(hiti);
            hiti = null;
        }

        //*************  vertical links then  **************/
        System.out.println("Finding vertically linked hits");
        // This pass walks each row (fixed y, rising x), so its segments share startY and have
        // startX < endX.
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 14; x++) {
                if (board.isPlayerCellHit(x, y)) { //a successful shot at that location
                    if (board.getPlayerCellState(x, y) >= 0) { //at a cell with something valid
                        if (!board.hasSunkPlayerShipAt(x, y)) { //not a sunk player's ship
                            if (vhiti != null)
                                vhiti.setEnd(x, y);
                            else
                                vhiti = new HitSegment(x, y);

                        } else { //a sunk player's ship cell
                            if (vhiti != null && vhiti.endX != -1)
                                insertLink(vhiti);
                            vhiti = null;
                        }
                    } else { //beyond the player's board limit
                        if (vhiti != null && vhiti.endX != -1) {
                            // Same rule as the column pass: keep the run only when the cell left
                            // of its start is not hit.
                            if (!board.isPlayerCellHit(vhiti.startX - 1, vhiti.startY))
                                insertLink(vhiti);
                        }
                        vhiti = null;
                    }
                } else {
                    //bad hit
                    if (vhiti != null && vhiti.endX != -1)
                        insertLink(vhiti);
                    vhiti = null;
                }
            }
            if (vhiti != null && vhiti.endX != -1)
                insertLink(vhiti);
            vhiti = null;
        }

        //*************  single fire, single connections  **************/
        System.out.println("Finding isolated hits");
        for (int x = 0; x < 14; x++) {
            for (int y = 0; y < 12; y++) {

                if (board.isPlayerCellHit(x, y)) { //a successful shot at that location
                    if (board.getPlayerCellState(x, y) >= 0) { //a bit of player's ship there
                        //check if any neighbour is also a hit ship cell
                        if (((board.isPlayerCellHit(x - 1, y) && (!board.isPlayerCellHit(x - 1, y) || board.getPlayerCellState(x - 1, y) >= 0))) ||
                                ((board.isPlayerCellHit(x + 1, y) && (!board.isPlayerCellHit(x + 1, y) || board.getPlayerCellState(x + 1, y) >= 0))) ||
                                ((board.isPlayerCellHit(x, y - 1) && (!board.isPlayerCellHit(x, y - 1) || board.getPlayerCellState(x, y - 1) >= 0))) ||
                                ((board.isPlayerCellHit(x, y + 1) && (!board.isPlayerCellHit(x, y + 1) || board.getPlayerCellState(x, y + 1) >= 0)))) {
                            // Cells already inside a linked segment are left out, so
                            // undestroyedHits only holds hit cells next to hits that no segment
                            // covers.
                            if (!board.hasSunkPlayerShipAt(x, y) && !coversCell(x, y)) { //not a sunk player's ship
                                hiti = new HitSegment(x, y);
                                System.out.println("Undestroyed: " + hiti.toString());
                                undestroyedHits.addElement(hiti);
                            }
                        } else { //only surrounded by blank cells
                            // Single hits with no hit neighbour go to isolatedHits, which
                            // selectTarget probes before any segment.
                            if (!board.hasSunkPlayerShipAt(x, y)) {
                                hiti = new HitSegment(x, y);
                                System.out.println(hiti.toString());
                                isolatedHits.addElement(hiti);
                            }
                        }
                    }
                }
            }
        }

    }

    private void targetRandom() {
        System.out.println("Targetting Random Location");

        int[] tcell = new int[2];
        boolean found = false;

        // Random cells already chosen for this salvo are drawn again; tcell receives x, then y.
        while (!found) {
            board.chooseRandomTarget(tcell);
            if (!inSalvo(tcell[0], tcell[1]))
                found = true;
        }

        targetX = tcell[0];
        targetY = tcell[1];
        System.out.println("New Target:" + targetX + "," + targetY);
    }

    ///////////////////////////////////////////////////////
    // used by the AI to predict possible hits during advanced mode
    private boolean inSalvo(int x, int y) {

        // Normal mode keeps no salvo, so no cell is ever reported as already targeted.
        if (board.getGameMode() == Scenario.MODE_NORMAL) {
            return false;
        }
        for (int i = 0; i < salvoHits.size(); i++) {
            HitSegment shot = (HitSegment) salvoHits.elementAt(i);
            System.out.println("inSalvo():  " + shot.toString());
            if (shot.startX == x && shot.startY == y)
                return true;
        }
        return false;
    }


}
