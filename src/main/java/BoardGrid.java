import java.util.Random;
import java.util.Vector;

/**
 * The BoardGrid is a game grid or board comprised of cells that either
 * contain ships or are empty (for a computer opponent) or cells that
 * represent whether the computer has hit a cell or not (for a human
 * opponent).
 */
public final class BoardGrid {
    
    /**
     * Arrays are indexed [first][second] with sizes 12 and 14. Public methods take (x, y) as
     * [y][x], so a public x ranges 0..13 and y ranges 0..11. chooseTarget returns its pair in that
     * same public order.
     */
    private int[][] cells = new int[12][14];
    private boolean[][] hit = new boolean[12][14];
    private boolean[][] visited = new boolean[12][14];
    private Vector points = new Vector();
    private static Random random = new Random();    
    
    public BoardGrid() {
        reset();
    }
    
    /**
     * Returns a random integer from 0 to max - 1.
     */
    public static int randomInt(int max) {
        if (max == 0) {
            System.out.println("Sanity check " + max);
            return 0;
        }
        return Math.abs(random.nextInt() % max);
    }
    
    /**
     * Reseed the random number generator.
     */
    public static void resetRandom() {
        random = new Random();
    }
    
    /**
     * Returns a token representing what is at the specified
     * location. If the location has already been hit, -100
     * is returned in which case it typically means a miss.
     */
    public final int hitCell(int x, int y) {
        // A repeat hit returns -100. Water and land both return -1, and a ship cell returns its
        // ship number.
        if (hit[y][x]) return -100;
        int ret = cells[y][x];
        hit[y][x] = true;
        if (ret < 0) return -1;
        else return ret;
    }
    
    /**
     * Adds a point to the specified grid coordinate.
     * This operation is ignored if the point is
     * already being tracked.
     */
    public final boolean addPoint(int x, int y) {
        if (!visited[y][x]) {
            points.addElement(new GridPoint(x, y));
            visited[y][x] = true;
            return true;
        }
        return false;
    }
    
    /**
     * Returns whether the point at the specified
     * coordinate is being tracked.
     */
    public final boolean isMarked(int x, int y) {
        return visited[y][x];
    }
    
    /**
     * Returns the number of points currently being tracked on the grid.
     */
    public final int pointCount() {
        return points.size();
    }
    
    /**
     * Removes all points from the grid.
     */
    public final void clearPoints() {
        for (int y = 0; y < 14; y++)
            for (int x = 0; x < 12; x++)
                visited[x][y] = false;
        points.removeAllElements();
    }
    
    /**
     * Returns the X coordinate of the point at the specified index.
     */
    public final int pointX(int a_index) {
        try { return ((GridPoint)points.elementAt(a_index)).x; } catch (Exception e) { }
        return -1;
    }
    
    /**
     * Returns the Y coordinate of the point at the specified index.
     */
    public final int pointY(int a_index) {
        try { return ((GridPoint)points.elementAt(a_index)).y; } catch (Exception e) { }
        return -1;
    }
    
    /**
     * Chooses a target cell that has not been hit yet, preferring
     * cells without hit neighbours for the first few attempts.
     */
    public final void chooseTarget(
            int[] a_coords,       // (out) The target X,Y.
            Ship[] a_ships,       // Used to look up the type of a ship in a cell.
            boolean a_skipLand,   // Whether to skip land and type-5 ships.
            boolean a_landOnly)   // Whether to skip water and ships other than type 5.
    {
        // First lets find an area that is probably free of ships
        // and hasn't been attacked yet.
        int tries = 0;
        int x = randomInt(12), y = randomInt(14);
        // tries counts only unhit cells rejected for having hit neighbours. The fifth such cell is
        // accepted without the neighbour check.
        while (hit[x][y] || (++tries != 5 && countHitNeighbours(x, y) != 0)) {
            x = randomInt(12);
            y = randomInt(14);
        }
        // Keep picking random cells until one passes all filters.
        boolean complete = false;
        // Type-5 ships count as land here: skipLand avoids them and landOnly accepts them. At
        // least one unhit cell must pass the filters, or the loop never ends.
        for (;!complete;) {
            int target = cells[x][y];
            if (hit[x][y]) {
                x = randomInt(12);
                y = randomInt(14);
            } else if (a_skipLand && target == -2) {
                x = randomInt(12);
                y = randomInt(14);
            } else if (a_skipLand && target >= 0 &&
                    a_ships[target].getType() == 5) {
                x = randomInt(12);
                y = randomInt(14);
            } else if (a_landOnly && target == -1) {
                x = randomInt(12);
                y = randomInt(14);
            } else if (a_landOnly && target >= 0 &&
                    a_ships[target].getType() != 5) {
                x = randomInt(12);
                y = randomInt(14);
            } else {
                complete = true;
            }
        }
        // Swapped back into public (x, y) order.
        a_coords[0] = y;
        a_coords[1] = x;
    }
    
    /**
     * Returns the raw value of a cell within the
     * grid. If the cell is beyond the grid, an
     * exception occurs and we return -100, which
     * means a miss.
     */
    public final int cellAt(int x, int y) {
        try {
            return cells[y][x];
        } catch (Exception e) { }
        return -100;
    }
    
    /**
     * Returns whether or not the specified
     * cell has been hit.
     */
    public final boolean isHit(int x, int y) {
        try {
            return hit[y][x];
        } catch (Exception e) { }
        // Off-grid cells count as already hit.
        return true;
    }
    
    /**
     * Returns the number of neighbours which have been hit already.
     */
    private int countHitNeighbours(int x, int y) {
        int hits = 0;
        // Counts only the four orthogonal neighbours. The limits 11 and 13 are the last indices of
        // each dimension.
        if (x > 0 &&  hit[x-1][y]) hits++;
        if (x < 11 && hit[x+1][y]) hits++;
        if (y > 0 &&  hit[x][y-1]) hits++;
        if (y < 13 && hit[x][y+1]) hits++;
        return hits;
    }
    
    /**
     * Reset the grid to its initial state -- no hits,
     * water everywhere except the fixed land cells.
     */
    public final void reset() {
        int x, y;
        for (y = 0; y < 14; y++) {
            for (x = 0; x < 12; x++) {
                cells[x][y] = -1;
                hit[x][y] = false;
                visited[x][y] = false;
            }
        }
        // Add land at the right side of the screen.
        for (y = 0; y < 14; y++) {
            cells[10][y] = -2;
            cells[11][y] = -2;
        }

        // Top-left corner land
        cells[0][0] = -2;
        cells[1][0] = -2;
        cells[0][1] = -2;

        // Fixed land block
        cells[3][9] = -2;
        cells[4][9] = -2;
        cells[3][10] = -2;
        cells[4][10] = -2;
    }
    
    /**
     * Returns whether the specified location on the board is free or not.
     */
    public final boolean canPlace(Ship ship, int x, int y) {
        // Ordinary ships need water (-1) and recon ships need land (-2). A cell already holding a
        // ship number fails both tests.
        int watermask = -1;
        if (ship.isRecon()) watermask = -2;
        try {
            for (int py = 0; py < ship.getSpanX(); py++)
                for (int px = 0; px < ship.getSpanY(); px++)
                    if (cells[y + py][x + px] != watermask) return false;
            return true;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }
    
    /**
     * Places the given ship number at the specified location on the board.
     */
    public final void placeShip(Ship ship, int shipnum) {
        try {
            for (int py = 0; py < ship.getSpanX(); py++)
                for (int px = 0; px < ship.getSpanY(); px++)
                    cells[ship.getPosY()+py][ship.getPosX()+px] = shipnum;            
        } catch (ArrayIndexOutOfBoundsException e) { }
    }
    
    /**
     * Prints the grid to stdout using System.out.println.
     */
    public final void printGrid() {
        String str = "-- Grid ---------------------------------------------------\n";
        for (int y = 0; y < 14; y++) {
            for (int x = 0; x < 12; x++) {
                // Non-negative values get a leading space so they line up with the minus sign of
                // negative values.
                str = (cells[x][y] < 0 ? str : str + " ") + Integer.toString(cells[x][y]);
                if (x < 11) str += ",";
            }
            str += "\n";
        }
        str += "-----------------------------------------------------------\n";
        System.out.println(str);
    }

}
