/**
 * Holds a run of grid cells from a start to an optional end; an end of (-1,-1) marks no end yet,
 * which length reports as 0 and toString prints without an arrow.
 */
final class HitSegment {
    public int startX;
    public int startY;
    public int endX;
    public int endY;

    public HitSegment(int start_x, int start_y) {
        endX = -1;
        endY = -1;
        startX = start_x;
        startY = start_y;
    }

    public final void setEnd(int x, int y) {
        endX = x;
        endY = y;
    }

    public final int length() {
        if (endY == -1 && endX == -1)
            return 0;
        int n = endX - startX;
        int m = endY - startY;

        // Takes the larger axis span plus one to count both ends: start (3,5) to end (3,8) gives
        // n=0, m=3, so 4.
        if (n > m)
            return n + 1;
        else
            return m + 1;
    }

    public final String toString() {
        if (endX == -1 && endY == -1)
            return "Link (" + startX + "," + startY + ")";
        else
            return "Link (" + startX + "," + startY + ") --> (" + endX + "," + endY + ") len=" + length();
    }
}
