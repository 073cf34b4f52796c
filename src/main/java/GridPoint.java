/**
 * A grid point that caches its pixel coordinates. The coordinates
 * are calculated from the X and Y once and cached thereafter.
 */
public final class GridPoint {
    public int x, y, pixelX, pixelY;
    
    public GridPoint(int a_x, int a_y) {
        setPosition(a_x, a_y);
    }
    
    private void setPosition(int a_x, int a_y) {
        x = a_x;
        y = a_y;
        pixelX = x * 20;
        pixelY = y * 20;
    }
    
    public final String toString() {
        return (x + "," + y + " (" + pixelX + "," + pixelY + ")");
    }
    
}
