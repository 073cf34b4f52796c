import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Master class for a scenario, holds arrays of player and enemy <code>Ship</code> objects, grids
 * for enemy and player ships and methods for controlling the game.
 *
 *
 */
public final class  Scenario {

    /**
     * setGameMode accepts only values not above MODE_ADVANCED.
     */
    public static int MODE_NORMAL = 0;
    public static int MODE_ADVANCED = 1;

    // scenario name
    private String scenarioName = "";
    //scenario description
    private String scenarioDescription = "";
    // enemy ships
    private Ship[] enemyShips;
    // our ships
    private Ship[] playerShips;
    //enemy grid
    public BoardGrid enemyGrid;
    //our grid
    public BoardGrid playerGrid;
    //turns
    private boolean playerShootsFirst = true;
    // game mode (normal or advanced)
    private int gameMode = MODE_NORMAL;

    /**
     * An instance of the <code>Scenario</code> class represents a battle scenario.
     * It defines how many ships are used. The scenario text resource is loaded and parsed,
     * then empty enemy and player grids are created.
     * <p>
     * Scenarios are defined in local text files with a simple format describing which ships can be
     * used and other optional information.
     *
     *
     * @param scenarioName The path/name of a scenario text resource to load.
     */
    public Scenario(String scenarioName){
        // If the resource cannot be loaded, the ship arrays and both grids stay null, and the
        // methods that use them will throw.
        String scenarioText = "";
        if((scenarioText = loadResourceText(scenarioName))!=null){
            parseScenario(splitString("\n", scenarioText));
            // The grids are created after parsing, so they start empty whatever the file contains.
            enemyGrid = new BoardGrid();
            playerGrid = new BoardGrid();
        }
        else {
            System.out.println("Error: Unable to load scenario "+scenarioName);
        }

    }

    /**
     * Returns a scenario description string.
     *
     * @return The scenario description
     */
    public final String getScenarioDescription(){
        return scenarioDescription;
    }

    /**
     * Removes all ships from the targeting grid and sets position back to default.
     */
    public final void resetShips(){
        // Clears both grids and every ship's state. resetEnemyGrid clears only the enemy grid and
        // leaves ships untouched.
        enemyGrid.reset();
        playerGrid.reset();
        for(int i = 0; i < enemyShips.length; i++){
            enemyShips[i].reset();
        }
        for(int i = 0; i < playerShips.length; i++){
            playerShips[i].reset();
        }
    }

    /**
     * Removes all points from the grid avoiding the overhead of ship placement.
     */
    public final void resetEnemyGrid(){
        enemyGrid.reset();
    }

    /**
     * Resets the random source used for grid placement.
     */
    public final void resetRandomSources(){
        BoardGrid.resetRandom();
        BoardGrid.resetRandom();
    }

    /**
     * Return the game mode.
     *
     * @return MODE_NORMAL or MODE_ADVANCED
     */
    public final int getGameMode(){
        return gameMode;
    }

    /**
     * If the specified mode has a valid value it is used for the current scenario.
     *
     * @param newMode MODE_NORMAL or MODE_ADVANCED
     */
    public final void setGameMode(int newMode){
        if(newMode<=MODE_ADVANCED){
            gameMode = newMode;
        }
    }

    /**
     * Return the number of ships used by the player
     *
     * @return <code>playerShips.length</code>
     */
    public final int getPlayerShipCount(){
        return playerShips.length;
    }

    /**
     * Return the number of player ships of the specified type
     * @param type The ship type
     * @return The number of ships of the specified type
     */
    public final int countPlayerShipsOfType(int type){
        int count = 0;
        for(int i = 0; i < playerShips.length; i++){
            if(playerShips[i].getType() == type){
                count++;
            }
        }
        return count;
    }

    /**
     * Get a Ship object
     *
     * @param shipIndex Index into the player ships
     * @return Ship with shipIndex, or null if shipIndex is out of range of playerShips[]
     */
    public final Ship getPlayerShip(int shipIndex){
        Ship ship = null;
        // An out-of-range index is caught and returns null instead of throwing.
        try {
            ship = playerShips[shipIndex];
        }
        catch (Exception e){
            ship = null;
        }
        return ship;
    }

    /**
     * Get the total hits for all ships of the specified type
     *
     * @param type The ship type to measure
     * @return Sum of <code>Ship.getHits()</code> for each ship of type <code>type</code> in <code>
     * playerShips[]</code>
     */
    public final int sumPlayerShipHits(int type){
        int count = 0;
        for(int i = 0; i < playerShips.length; i++){
            if(playerShips[i].getType() == type){
                count+= playerShips[i].getHits();
            }
        }
        return count;
    }

    /**
     * Get the total area for all ships of the specified type
     *
     * @param type The ship type to measure
     * @return <code>Ship.getSpanX*Ship.getSpanY()</code> for each ship of type <code>type</code> in <code>playerShips[]
     * </code>
     */
    public final int sumPlayerShipAreas(int type){
        int count = 0;
        for(int i = 0; i < playerShips.length; i++){
            if(playerShips[i].getType() == type){
                count+= (playerShips[i].getSpanX() * playerShips[i].getSpanY());
            }
        }
        return count;
    }

    /**
     * Return the state of the player grid cell at the specified location.
     *
     * @param x The required <em>X</em> coordinate
     * @param y The required <em>Y</em> coordinate
     *
     * @return The grid value at the specified cell
     */
    public final int getPlayerCellState(int x, int y){
        return playerGrid.cellAt(x, y);
    }

    /**
     * Return true if the player grid reports a hit at the specified point
     *
     * @param x The <em>x</em> coordinate to look at
     * @param y The <em>y</em> coordinate to look at
     *
     * @return <code>true</code> if the player grid reports a hit at the specified location
     */
    public final boolean isPlayerCellHit(int x, int y){
        return playerGrid.isHit(x, y);
    }

    /**
     * Return true if the specified point on the player grid is marked
     *
     * @param x The <em>x</em> coordinate to look at
     * @param y The <em>y</em> coordinate to look at
     *
     * @return <code>true</code> if the specified point on the player grid is marked
     */
    public final boolean isPlayerCellMarked(int x, int y){
        return playerGrid.isMarked(x, y);
    }

    /**
     * Return true if the specified point on the enemy grid is marked
     *
     * @param x The <em>x</em> coordinate to look at
     * @param y The <em>y</em> coordinate to look at
     *
     * @return <code>true</code> if the specified point on the enemy grid is marked
     */
    public final boolean isEnemyCellMarked(int x, int y){
        return enemyGrid.isMarked(x, y);
    }

    /**
     * Return true if a sunk player ship covers the specified point
     *
     * @param x The <em>x</em> coordinate to look at
     * @param y The <em>y</em> coordinate to look at
     *
     * @return <code>true</code> if a sunk player ship covers x,y
     */
    public final boolean hasSunkPlayerShipAt(int x, int y){
        for(int i = 0; i < playerShips.length; i++){
            if(playerShips[i].isSunk() && playerShips[i].covers(x, y)){
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses a random cell of the player grid that has not been hit, passing the player ships and
     * whether each group of ships is entirely sunk.
     *
     * @param target Receives the chosen cell
     */
    public final void chooseRandomTarget(int[] target){
        // Both flags are computed at call time. With no recon ships at all, allReconUnitsSunk
        // reports true.
        playerGrid.chooseTarget(target, playerShips, allReconUnitsSunk(), allNonReconShipsSunk());        
    }

      /**
      * Populates the player grid and player positional data from random grid locations and orientation
      */
      public final void populatePlayerGrid(){
        //repopulate
        System.out.println("Populating player grid");
        int initX = 0;
        int initY = 0;
        int initD = 0;
        // Ships are placed in array order, and the grid records each ship's index s.
        // shootPlayerCell relies on this, because hitCell returns that index into playerShips.
        for(int s = 0; s < playerShips.length; s++){
            //start with a random position in plain coords
            initX = BoardGrid.randomInt(14);
            initY = BoardGrid.randomInt(12);
            initD = BoardGrid.randomInt(2);
            //set initial orientation
            playerShips[s].setOrientation(initD);
            // check position
            while(!playerGrid.canPlace(playerShips[s], initX, initY)){
                // try again
                initX = BoardGrid.randomInt(14);
                initY = BoardGrid.randomInt(12);
                initD = BoardGrid.randomInt(2);
            }
            // set grid coordinates
            playerShips[s].setPosition(initX, initY);
            // place into array
            playerGrid.placeShip(playerShips[s], s);
        }
        playerGrid.printGrid();
    }

    /**
     * Check that the ship may be placed at the specified location and orientation.
     *
     * @param shipIndex Index of the player ship
     * @param initX Position in cells on the X-axis
     * @param initY Position in cells on the Y-axis
     * @param initD Required ship orientation
     * @return <code>true</code> if the ship can be placed there
     */
     public final boolean tryPlacePlayerShip(int shipIndex, int initX, int initY, int initD){
        // Sets the orientation as a side effect, even when the placement is rejected.
        playerShips[shipIndex].setOrientation(initD);
        return playerGrid.canPlace(playerShips[shipIndex], initX, initY);
    }

     /**
      * Place the specified player ship at the position and orientation given
      *
      * @param shipIndex Id of ship to place
      * @param initX Position in cells on the X-axis for the top-left corner of the ship
      * @param initY Position in cells on the Y-axis for the top-left corner of the ship
      * @param initD Required ship orientation
      */
     public final void placePlayerShip(int shipIndex, int initX, int initY, int initD){
        // No placement check is made here, so callers should test with tryPlacePlayerShip first.
        // Position and orientation are both set before placeShip receives the ship.
        playerShips[shipIndex].setPosition(initX, initY);
        playerShips[shipIndex].setOrientation(initD);
        // place into array
        playerGrid.placeShip(playerShips[shipIndex], shipIndex);
    }

    /**
     * Attempt to hit the specified location on the enemy's grid. The integer value will contain the hit ship's index or -1 if it was a miss.
     *
     * @param tx Number of cells from the top-left corner
     * @param ty Number of cells from the top-left corner
     * @return The ship hit or -1 for a miss
     */
    public final int shootEnemyCell( int tx, int ty ){
        int hitShip = -1;
        // hitCell returns the index recorded by placeShip, so it indexes enemyShips directly. A
        // negative value means a miss, and no ship is touched.
        if((hitShip = enemyGrid.hitCell( tx, ty )) >= 0){
             enemyShips[hitShip].hit();
        }
        return hitShip;
    }
    
    /**
     * Attempt to hit the specified location on the player's own grid. The integer value will contain the hit ship's index or -1 if it was a miss.
     *
     * @param tx Number of cells from the top-left corner
     * @param ty Number of cells from the top-left corner
     * @return The ship hit or -1 for a miss
     */
    public final int shootPlayerCell( int tx, int ty ){
        int hitShip = -1;
        if((hitShip = playerGrid.hitCell( tx, ty )) >= 0){
            playerShips[hitShip].hit();
        }
        return hitShip;
    }

    /**
     * Mark the specified cell on the enemy grid as targeted
     *
     * @param tx The <code>x</code> coord
     * @param ty The <code>y</code> coord
     * @return <code>true</code> if the specified cell was not targeted before
     */
    public final boolean markEnemyCell(int tx, int ty){
        // Returns false for a cell that was already marked, so repeated shots can be detected.
        return enemyGrid.addPoint(tx, ty);
    }

    /**
     * Mark the specified cell on the player grid as targeted
     *
     * @param tx The <code>x</code> coord
     * @param ty The <code>y</code> coord
     * @return <code>true</code> if the specified cell was not targeted before
     */
    public final boolean markPlayerCell(int tx, int ty){
        return playerGrid.addPoint(tx, ty);
    }

    /**
     * Return the number of points recorded on the enemy grid
     *
     * @return The number of points recorded on the enemy grid
     */
    public final int countEnemyMarks(){
        return enemyGrid.pointCount();
    }

    /**
     * Return the number of points recorded on the player grid
     *
     * @return The number of points recorded on the player grid
     */
    public final int countPlayerMarks(){
        return playerGrid.pointCount();
    }

    /**
     * Return the <code>x</code> coordinate of the target at the specified index
     *
     * @param index The index to look up in the range <code>[0, countEnemyMarks())</code>
     * @return The <code>x</code> coordinate of the target at the specified index
     */
    public final int getEnemyMarkX(int index){
        return enemyGrid.pointX(index);
    }

    /**
     * Return the <code>y</code> coordinate of the target at the specified index
     *
     * @return The <code>y</code> coordinate of the target at the specified index
     */
    public final int getEnemyMarkY(int index){
        return enemyGrid.pointY(index);
    }

    /**
     * Return the <code>x</code> coordinate of the target at the specified index
     *
     * @param index The index to look up in the range <code>[0, countPlayerMarks())</code>
     * @return The <code>x</code> coordinate of the target at the specified index
     */
    public final int getPlayerMarkX(int index){
        return playerGrid.pointX(index);
    }

    /**
     * Return the <code>y</code> coordinate of the target at the specified index
     *
     * @return The <code>y</code> coordinate of the target at the specified index
     */
    public final int getPlayerMarkY(int index){
        return playerGrid.pointY(index);
    }

    /**
     * Removes all markers on the grid without removing ships
     */
    public final void clearPlayerGridMarks(){
        playerGrid.clearPoints();
    }

    /**
     * Removes all markers on the grid without removing ships
     */
    public final void clearEnemyGridMarks(){
        enemyGrid.clearPoints();
    }

    /**
     * Return the number of player ships still afloat
     *
     * @return The number of player ships still afloat
     */
    public final int countLivePlayerShips(){
        int liveShips = 0;
        // In normal mode this always reports 1, however many ships are sunk. Only advanced mode
        // counts the ships still afloat.
        if(gameMode == MODE_ADVANCED){
            for(int i = 0; i < playerShips.length; i++){
                if(!playerShips[i].isSunk()){
                    liveShips++;
                }
            }
        }
        else {
            liveShips = 1;
        }
        return liveShips;
    }

    /**
     * Return the number of enemy ships still afloat
     *
     * @return The number of enemy ships still afloat
     */
    public final int countLiveEnemyShips(){
        int liveShips = 0;
        if(gameMode == MODE_ADVANCED){
            for(int i = 0; i < enemyShips.length; i++){
                if(!enemyShips[i].isSunk()){
                    liveShips++;
                }
            }
        }
        else {
            liveShips = 1;
        }
        return liveShips;
    }

    /**
     * Check if all the player's ships are destroyed.
     *
     * @return Return <code>true</code> if all the player's ships are destroyed.
     */
    public final boolean allPlayerShipsSunk(){
        // An empty ship array reports true.
        for(int i = 0; i< playerShips.length; i++){
            //some ships still alive
            if(!playerShips[i].isSunk()){
                return false;
            }
        }
        //all ships sunk
        return true;
    }

    private boolean allReconUnitsSunk(){
        for(int i = 0; i< playerShips.length; i++){
            //some ships still alive
            if(playerShips[i].isRecon() && !playerShips[i].isSunk()){
                return false;
            }
        }
        //all ships sunk
        return true;
    }

    private boolean allNonReconShipsSunk(){
        for(int i = 0; i< playerShips.length; i++){
            //some ships still alive
            if(!playerShips[i].isRecon() && !playerShips[i].isSunk()){
                return false;
            }
        }
        //all ships sunk
        return true;
    }

    /**
     * Player data ready for transfer over the wire
     *
     * @return An array of bytes representing this scenario's player ships
     */
    public final byte[] serializePlayerShips(){
        byte[] shipStream = null;
        // The wire format is an int ship count, then for each ship an int byte length followed by
        // those bytes. loadEnemyShips reads the same layout. For example, two 10-byte ships give 4
        // + 2 * (4 + 10) = 32 bytes.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream sShips = new DataOutputStream(baos);
        byte[] serialisedShip = null;
        try {
            sShips.writeInt(playerShips.length);
            for(int i = 0; i < playerShips.length; i++){
                    serialisedShip = playerShips[i].toByteArray();
                    sShips.writeInt(serialisedShip.length);
                    sShips.write(serialisedShip);
            }
        }
        catch (Exception e){
            System.out.println("playerShipsToByteArray: "+e.toString());
        }
        // If writing failed part way, whatever was written so far is still returned.
        shipStream = baos.toByteArray();
        return shipStream;
    }

    /**
     * Return the number of ships used by the enemy
     *
     * @return <code>enemyShips.length</code>
     */
    public final int getEnemyShipCount(){
        return enemyShips.length;
    }

    /**
     * Return the number of enemy ships of the specified type
     * @param type The ship type
     * @return The number of ships of the specified type
     */
    public final int countEnemyShipsOfType(int type){
        int count = 0;
        for(int i = 0; i < enemyShips.length; i++){
            if(enemyShips[i].getType() == type){
                count++;
            }
        }
        return count;
    }

    /**
     * Get a Ship object
     *
     * @param shipIndex Index into the enemy ships
     * @return Ship with shipIndex, or null if shipIndex is out of range of enemyShips[]
     */
    public final Ship getEnemyShip(int shipIndex){
        Ship ship = null;
        try {
            ship = enemyShips[shipIndex];
        }
        catch (Exception e){
            ship = null;
        }
        return ship;
    }

    /**
     * Get the total hits for all ships of the specified type
     *
     * @param type The ship type to measure
     * @return Sum of <code>Ship.getHits()</code> for each ship of type <code>type</code> in <code>
     * enemyShips[]</code>
     */
    public final int sumEnemyShipHits(int type){
        int count = 0;
        for(int i = 0; i < enemyShips.length; i++){
            if(enemyShips[i].getType() == type){
                count+= enemyShips[i].getHits();
            }
        }
        return count;
    }

    /**
     * Get the total area for all ships of the specified type
     *
     * @param type The ship type to measure
     * @return <code>Ship.getSpanX*Ship.getSpanY()</code> for each ship of type <code>type</code> in <code>enemyShips[]
     * </code>
     */
    public final int sumEnemyShipAreas(int type){
        int count = 0;
        for(int i = 0; i < enemyShips.length; i++){
            if(enemyShips[i].getType() == type){
                count+= (enemyShips[i].getSpanX() * enemyShips[i].getSpanY());
            }
        }
        return count;
    }

    /**
     * Return the state of the enemy grid cell at the specified location.
     *
     * @param x The required <em>X</em> coordinate
     * @param y The required <em>Y</em> coordinate
     *
     * @return The grid value at the specified cell
     */
    public final int getEnemyCellState(int x, int y){
        return enemyGrid.cellAt(x, y);
    }

    /**
     * Return <code>true</code> if the enemy grid reports a hit at the specified point
     *
     * @param x The <em>x</em> coordinate to look at
     * @param y The <em>y</em> coordinate to look at
     *
     * @return <code>true</code> if the enemy grid reports a hit at the specified location
     */
    public final boolean isEnemyCellHit(int x, int y){
        return enemyGrid.isHit(x, y);
    }

    /**
     * Check if all the enemy's ships are destroyed.
     * @return Return <code>true</code> if all the enemy's ships are destroyed.
     */
    public final boolean allEnemyShipsSunk(){
        for(int i = 0; i< enemyShips.length; i++){
            //some ships still alive
            if(!enemyShips[i].isSunk()){
                return false;
            }
        }
        //all ships sunk
        return true;
    }

        /**
      * Populates the grid and enemy positional data from random grid locations and orientation
      */
      public final void populateEnemyGrid(){
        //repopulate
        System.out.println("Populating enemy grid");
        int initX = 0;
        int initY = 0;
        int initD = 0;
        for(int s = 0; s < enemyShips.length; s++){
            //start with a random position in plain coords
            initX = BoardGrid.randomInt(14);
            initY = BoardGrid.randomInt(12);
            initD = BoardGrid.randomInt(2);
            //set initial orientation
            enemyShips[s].setOrientation(initD);
            // check position
            while(!enemyGrid.canPlace(enemyShips[s], initX, initY)){
                // try again
                initX = BoardGrid.randomInt(14);
                initY = BoardGrid.randomInt(12);
                initD = BoardGrid.randomInt(2);
            }
            // set grid coordinates
            enemyShips[s].setPosition(initX, initY);
            // place into array
            enemyGrid.placeShip(enemyShips[s], s);
        }
        enemyGrid.printGrid();
    }

    /**
     * Create <code>enemyShips</code> from the specified serialised ship data
     *
     * @param shipStream Serialised ship data
     */
    public final void loadEnemyShips(byte[] shipStream){
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(shipStream));
        System.out.println("enemyShipsFromByteArray: Parsing enemy ship data");
        try {
            // For example, with 20 bytes left after the count, at most 5 ships are accepted.
            int shipCount = dis.readInt();
            // every ship entry carries at least its 4-byte length field
            if(shipCount < 0 || shipCount > dis.available() / 4){
                throw new IOException("Invalid ship count "+shipCount);
            }
            // Replaces any enemy ships parsed from the scenario file with the received set.
            enemyShips = new Ship[shipCount];
            for(int i = 0; i < shipCount; i++){
                int shipStreamSize = dis.readInt();
                // A length beyond the remaining bytes is rejected before the buffer is allocated.
                if(shipStreamSize < 0 || shipStreamSize > dis.available()){
                    throw new IOException("Invalid ship data length "+shipStreamSize);
                }
                byte[] shipBytes = new byte[shipStreamSize];
                // read ship stream
                if(dis.read(shipBytes) != shipStreamSize){
                    System.out.println("enemyShipsFromByteArray: Ship data length mismatch");
                }
                else {
                    // create ship object
                    enemyShips[i] = new Ship(shipBytes);
                }
                // add to targeting grid and print
                enemyGrid.placeShip(enemyShips[i], i);
            }
            enemyGrid.printGrid();
        }
        catch(Exception e){
            // A failure here leaves enemyShips holding the entries read so far, with the rest
            // null.
            System.out.println("enemyShipsFromByteArray: "+e.toString());
        }
    }

    /**
     * Debug info
     */
    public final void printGrids(){
        System.out.println("*** ENEMY GRID ***************************************************");
        enemyGrid.printGrid();
        System.out.println("*** PLAYER GRID **************************************************");
        playerGrid.printGrid();
    }

    /**
     * Create enemy and player ship arrays from the text contents of a scenario file.
     *
     * @param varsText The file contents
     */
    private void parseScenario(Vector varsText){
        String var = null;
        String data = null;
        for(int i = 0; i < varsText.size(); i++){
            var = ((String)varsText.elementAt(i)).trim();
            if(var != null){
                // Blank lines and lines starting with "#" are skipped. Names are lowercased, so
                // keys are case-insensitive.
                if(var.length() != 0 && !var.startsWith("#")){
                    int eq = var.indexOf( "=" );
                    // get value
                    if(eq >= 0)  {
                        // name string
                        String n = var.substring( 0, eq ).toLowerCase().trim();
                        // data string
                        String v = var.substring( eq + 1 ).trim();
                        System.out.println("Parsing var "+i+": "+n+"="+v);
                        if( n.equals("scenarioname") ){
                            // The first and last characters of the value are dropped, so it is
                            // expected to be wrapped in quotes.
                            scenarioName = v.substring(1, v.length() -1);
                        }
                        //extract and replace \n escaped newline chars with real NL chars
                        else if(n.equals("scenariodescription")){
                            scenarioDescription = v.substring(1, v.length() -1);
                            StringBuffer sb = new StringBuffer();
                            for(int u = 0; u < scenarioDescription.length(); u++){
                                // A literal backslash followed by "n" in the file becomes a real
                                // newline.
                                if(scenarioDescription.charAt(u) == '\\' && scenarioDescription.charAt(u + 1) == 'n'){
                                    sb.append("\n");
                                    u++;
                                }
                                else {
                                    sb.append(scenarioDescription.charAt(u));
                                }
                            }
                            scenarioDescription = sb.toString();
                        }
                        else if(n.equals("whoshootsfirst")){
                            // Any value other than "player" makes the enemy shoot first.
                            if(v.toLowerCase().equals("player")){
                                playerShootsFirst = true;
                            }
                            else {
                                playerShootsFirst = false;
                            }
                        }
                        else if(n.equals("gamemode")){
                            // Any value other than "normal" selects advanced mode.
                            if(v.toLowerCase().equals("normal")){
                                gameMode = MODE_NORMAL;
                            }
                            else {
                                gameMode = MODE_ADVANCED;
                            }
                        }
                        else if(n.equals("enemyships") || n.equals("playerships")){
                            // The value is a comma-separated list of integer ship types. A
                            // non-numeric entry throws NumberFormatException out of the
                            // constructor. A later line with the same key replaces the array.
                            boolean setEnemies = n.equals("enemyships");
                            Vector shipList;
                            shipList = splitString(",", v);
                            if(setEnemies){
                                enemyShips = new Ship[shipList.size()];
                            }
                            else {
                                playerShips = new Ship[shipList.size()];
                            }
                            int s = 0;
                            while(!shipList.isEmpty()){
                                int sType = Integer.parseInt(((String)shipList.firstElement()).trim());
                                shipList.removeElementAt(0);
                                if(setEnemies){
                                    enemyShips[s++] = new Ship(sType);
                                }
                                else {
                                    playerShips[s++] = new Ship(sType);
                                }
                            }
                            System.gc();
                        }
                    }
                    else {
                        System.out.println("parseScenario: Invalid setting "+var);
                    }
                }
            }
        }
    }

    /**
     *
     * @return A summary of this scenario's settings
     */
    public final String toString(){
        String str = "Scenario: "+scenarioName+"\n"+"Description: "+scenarioDescription+"\n"+
            "Player Shoots First: "+playerShootsFirst+"\n"+"Game Play Type: "+gameMode+"\n"+
            "Enemy Ships: "+enemyShips.length+"\n"+"Player Ships: "+playerShips.length+"\n";
        return str;
    }

    /**
     * Reads in resource text file.
     *
     * @param resName The file to retrieve
     * @return Resource text, if exists
     */
    private String loadResourceText(String resName){
        InputStream ios;
        int ch;
        StringBuffer sb = new StringBuffer();
        try {
            // Returns null when the resource does not exist or reading fails.
            if((ios = getClass().getResourceAsStream(resName)) != null){
                while((ch = ios.read()) != -1){
                    // Each byte becomes one char, so only single-byte text survives unchanged.
                    sb.append((char)ch);
                }
                ios.close();
            }
            else return null;
        }
        catch (Exception e){
            System.out.println("Unable to load text resource: "+resName);
            return null;
        }
        return sb.toString();
    }

    /**
     * Split a String by the specified separator
     *
     * @param stringsep Separator expression
     * @param str String to split
     * @return Segments of <code>str</code> split at <code>stringsep</code> characters
     */
    private static Vector splitString(String stringsep, String str){
        Vector elements;
        int stringlen, chunk;
        elements = new Vector();
        // Whitespace-only input yields an empty Vector.
        stringlen = str.trim().length();
        boolean finished = false;
        // the trimmed length bounds the number of splits
        while(!finished && stringlen != 0){
            // Adjacent separators produce empty segments. For example, "a,b,,c" gives "a", "b",
            // "", "c".
            if((chunk = str.indexOf(stringsep)) >= 0){
                elements.addElement(str.substring(0, chunk));
                str = str.substring(chunk + stringsep.length(), str.length());
                stringlen--;
            }
            else {
                // A trailing empty segment is not added, so a final newline adds no extra line.
                if(str.length() > 0)
                    elements.addElement(str);
                finished = true;
            }
        }
        return elements;
    }
}
