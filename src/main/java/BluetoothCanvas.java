/*
 * Draws the Bluetooth setup screens (hosting, searching, device choice, joining, error, message,
 * deployment choice) over centred background images and routes key presses either to the midlet or
 * to device selection. A single int state picks both what paint draws and how keyPressed reacts,
 * and setState clears the menu flag and forces an immediate repaint. While the canvas is shown, a
 * background thread repaints every 200 ms and cycles animFrame through 0–3 for the searching
 * animation. Clearing animThread ends that loop. The device list on screen comes from the
 * BluetoothLink passed in, while the paging in keyPressed reads game.bluetoothLink.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Custom canvas used for the Bluetooth game setup screens.<br>
 * Takes up the whole space and displays relevant background bitmaps and information.
 *
 */
public final class BluetoothCanvas extends Canvas implements Runnable{

    //reference to the top-level midlet
    private BattleShips game = null;
    /**
     * Supplies device names and counts for the selection screen; selectDevice hands the chosen
     * index back to it.
     */
    private BluetoothLink deviceList = null;
    private GameAssets resources = null;
    private int width,
                height,
                selectedOption = 0;
  
    /**
     * Text shown in STATE_MESSAGE; setMessage does not repaint, so set it before calling setState.
     */
    private String message = "";
    /**
     * When true, the error and message screens show "Devices" and key -7 opens device selection;
     * setState clears it and enableMenu sets it.
     */
    private boolean menuActive = false;
    private int state = 0;
    // view states
    public static int	STATE_HOST_WAIT = 0,
                        STATE_SEARCHING = 1,
                        STATE_SELECT_GAME = 2,
                        STATE_JOINING = 3,
        		STATE_DEPLOY_ENEMY = 4,
        		STATE_DEPLOY_PLAYER = 5,
                        STATE_ERROR = 6,
                        STATE_MESSAGE = 7,
                        STATE_WAIT_OPPONENT = 8;
    // device list shows 4 entries per page
    private int	visibleRows = 4,
                scrollOffset = 0;

    /**
     * The run loop keeps going only while this field refers to its own thread, so setting it to
     * null stops the loop after the current sleep and lets startAnimation create a new thread.
     */
    private Thread animThread = null;
    /**
     * Strip of 15-pixel-wide frames; paint shows one frame at a time through a 15x15 clip.
     */
    private Image searchingImage = null;
    private int animFrame = 0;

    /**
     * Upper-cased name of the device being joined, shown on the joining screen.
     */
    private String joinTarget = "";
    // deployment menu strings
    private String deployOptions[] = new String[]{
    	"Manual Deployment",
    	"Auto Deployment"
    };

    /**
     * Designated constructor, takes a reference to the top-level midlet class and
     * initial <em>width</em>/<em>height</em> arguments.
     */
    public BluetoothCanvas(BattleShips battleShipsIn, GameAssets assetsIn, BluetoothLink deviceListIn, int widthIn, int heightIn){
    	setFullScreenMode(true);
        // reference top-level for message handling etc
        game = battleShipsIn;
        resources = assetsIn;
        width = widthIn;
        height = heightIn;
        deviceList = deviceListIn;
    }

    public final void setDeviceList(BluetoothLink deviceListIn){
        deviceList = deviceListIn;
    }

    public final void loadImages(){
        //animation frames
        try {
            // If loading fails the exception is ignored and searchingImage stays null.
            searchingImage = Image.createImage("/searching.png");
        }
        catch (Exception e){}
    }

    public final void releaseImages(){
        animThread = null;
        searchingImage = null;
        System.gc();
    }

    public final void setState(int newState){
        state = newState;
        menuActive = false;
        // Entering device selection always restarts paging at the first page.
        if(state == STATE_SELECT_GAME){
            scrollOffset = 0;
        }
    	repaint();
        // serviceRepaints waits for the pending paint, so the new screen is drawn before the
        // caller continues.
        serviceRepaints();
    }

    public final void setMessage(String newMessage){
        message = newMessage;
    }

    public final void enableMenu(){
        menuActive = true;
        repaint();
    }

    /**
     * Writes text to the Custom Canvas.
     */
    public final void paint(Graphics g){
        g.setColor(0x000000);
        // Clears using the size given to the constructor, while the images below are centred with
        // getWidth and getHeight.
        g.fillRect(0, 0, width, height);

        // Centring example: a 240-pixel-wide screen and a 200-pixel-wide image give bgX = 20.
        int bgX = (getWidth() - resources.background.getWidth()) / 2;
    	int bgY = (getHeight() - resources.background.getHeight()) / 2;
        int canvasX = (getWidth() - resources.canvasImage.getWidth()) / 2;
    	int canvasY = (getHeight() - resources.canvasImage.getHeight()) / 2;
    						
    	g.drawImage(resources.background, bgX, bgY, Graphics.TOP|Graphics.LEFT);
    	g.drawImage(resources.canvasImage, canvasX, canvasY, Graphics.TOP|Graphics.LEFT);
        g.drawImage(resources.logo, (getWidth() - resources.logo.getWidth()) / 2, canvasY -10, Graphics.TOP|Graphics.LEFT);


		if(state == STATE_HOST_WAIT){
            String messageString = "Waiting for players to join your game. Your opponent should look for the handset named:" +
                    "\n\n'"+game.bluetoothLink.getLocalName().toUpperCase()+"'\n\nPlease wait...";
            drawWrappedText(g, messageString, canvasY + 80);
            resources.drawLeft(g, "Cancel", this);
        }
        else if(state == STATE_WAIT_OPPONENT){
            String messageString = "Waiting for your opponent\n\nPlease wait...";
            drawWrappedText(g, messageString, canvasY + 80);
            resources.drawLeft(g, "Cancel", this);
        }
        else if(state == STATE_SEARCHING){
             String messageString = "Searching for Bluetooth games\n\nPlease wait...";
            int y = drawWrappedText(g, messageString, canvasY + 80);
            // Example: getWidth 240 gives a clip at x = 112; with animFrame 2 the strip is drawn
            // at 112 - 30 = 82, so only strip pixels 30–44 show.
            g.setClip((getWidth() - 15) / 2, y + 20, 15, 15);
            g.drawImage(searchingImage, (getWidth() - 15) / 2 - animFrame * 15, y + 20, Graphics.TOP | Graphics.LEFT);
            // The clip is restored so that the soft key labels drawn next are not cut off.
            g.setClip(0, 0, getWidth(), getHeight());
            resources.drawLeft(g, "Cancel", this);
        }
        else if(state == STATE_ERROR){
            String messageString = "Bluetooth Error\n\nSorry an error has occurred trying to establish a Bluetooth connection.\n\nPlease check that you have turned on Bluetooth on your handset.";
            drawWrappedText(g, messageString, canvasY + 80);
            resources.drawLeft(g, "Menu", this);
            if(menuActive){
                resources.drawRight(g, "Devices", this);
            }
        }
        else if(state == STATE_MESSAGE){
            drawWrappedText(g, message, canvasY + 80);
            resources.drawLeft(g, "Menu", this);
            if(menuActive){
                resources.drawRight(g, "Devices", this);
            }
        }
        else if(state == STATE_SELECT_GAME){
        	String messageString = "Select game to join\n\nPress the corresponding keypad number to select the game you wish to join:\n\n";
        	int number = 1;
        	for(int i = 0 ; i < deviceList.getDeviceCount(); i++){
                // Only indices in [scrollOffset, scrollOffset + 4) are listed, numbered from 1 on
                // each page; with 6 devices and offset 4, devices 4 and 5 appear as "1." and "2.".
                if(i >= scrollOffset && i < visibleRows + scrollOffset){
                    messageString +=  number+". "+deviceList.getDeviceName(i).toUpperCase()+"\n";
                    number++;
                }        		
        	}
            // The "0" entry appears when there is more than one page or when a later page is
            // showing.
            if(deviceList.getDeviceCount() > visibleRows || scrollOffset > 0){
        	    messageString += "\n0. More Devices\n";
            }
            drawWrappedText(g, messageString, canvasY + 50);
            resources.drawLeft(g, "Cancel", this);
        }
        else if(state == STATE_JOINING){
            String messageString = "Joining Game...\n\nAttempting to connect to '"+joinTarget+"'.\n\nPLEASE WAIT...";
            drawWrappedText(g, messageString, canvasY + 80);
            resources.drawLeft(g, "Cancel", this);
        }
        else if(state == STATE_DEPLOY_PLAYER || state == STATE_DEPLOY_ENEMY){
            // deployment option menu
            int selOptionY = canvasY + 65;
            for(int i = 0; i < deployOptions.length; i++){
                if(selectedOption == i){
                    resources.fireFont.drawText(g, deployOptions[i], (getWidth() - resources.fireFont.stringWidth(deployOptions[i])) /2, selOptionY);
                }
                else {
                    resources.pixelFont.drawText(g, deployOptions[i], (getWidth() - resources.fireFont.stringWidth(deployOptions[i])) /2, selOptionY);
                }
                // Both options are spaced by the fireFont height plus 5 pixels.
                selOptionY = selOptionY + resources.fireFont.getHeight() + 5;
            }
            resources.drawLeft(g, "Cancel", this);
            resources.drawRight(g, "Start", this);
        }
    }

    /**
     * Draw text split into line chunks
     *
     * @param g Graphics context to draw on
     * @param messageString Text to wrap and draw
     * @param messageY Vertical position of the first line
     * @return Vertical position below the last line
     */
    private int drawWrappedText(Graphics g, String messageString, int messageY){
        // The text is wrapped to 30 pixels less than the canvas image width, and the wrapped
        // string is split at newline characters into lines.
        String messageLines[] = StringUtils.split("\n", resources.outlinedFont.wrapText(messageString, resources.canvasImage.getWidth() - 30));
        for(int i = 0; i < messageLines.length; i++){
            resources.outlinedFont.drawText( g, messageLines[i], (width - resources.outlinedFont.stringWidth(messageLines[i])) /2, messageY);
            // Lines advance by the font height minus 2, so consecutive lines sit 2 pixels closer
            // than the full font height.
            messageY = messageY + resources.outlinedFont.getHeight() - 2;
        }
        return messageY;
    }

    private void selectDevice(int option){
        // option is zero-based within the page, so key 1 gives 0; with scrollOffset 4, key 2
        // selects device 5.
        int targetDevice = scrollOffset +  option;
        // Options beyond the page (keys 5–9 while visibleRows is 4) and indices past the last
        // device are ignored.
        if(option < visibleRows && deviceList.getDeviceCount() > targetDevice){
            joinTarget = deviceList.getDeviceName(targetDevice).toUpperCase();
            deviceList.selectDevice(targetDevice);
            setState(BluetoothCanvas.STATE_JOINING);
    	}
    }

    /**
     * Override of keyPressed method for receiving key input.
     */
    public final void keyPressed(int keyCode){
        // left soft button: stop the animation and return to the menu
        if(keyCode == -6 || keyCode == -11){
            // Keys -6 and -11 act in every state: they stop the animation before returning to the
            // menu.
            stopAnimation();
            game.resumeMenu();
        }
        // check right soft button
        if(keyCode == -7){
            if(state == STATE_ERROR || state == STATE_MESSAGE){
                // On the error and message screens, key -7 does nothing until enableMenu has been
                // called.
                if(menuActive){
                    setState(BluetoothCanvas.STATE_SELECT_GAME);
                }
            }
        	else if (state == STATE_DEPLOY_ENEMY){
                // The first argument is false on the enemy deployment screen and true on the
                // player one; the second is true when "Auto Deployment" (index 1) is selected.
                game.startDeployment(false, selectedOption == 1);
            }
            else if (state == STATE_DEPLOY_PLAYER){
                game.startDeployment(true, selectedOption == 1);
            }
        }
        if(state == STATE_DEPLOY_ENEMY || state == STATE_DEPLOY_PLAYER){
               int action = getGameAction(keyCode);
                // toggle deployment option selection
                if(action == UP || keyCode == KEY_NUM2 || action == DOWN || keyCode == KEY_NUM8){
                    if(selectedOption == 0){
                        selectedOption = 1;
                    }
                    else {
                        selectedOption = 0;
                    }
                }
                else if(action == FIRE){
                    if(state == STATE_DEPLOY_ENEMY){
                        game.startDeployment(false, selectedOption == 1);
                    }
                    else if(state == STATE_DEPLOY_PLAYER){
                        game.startDeployment(true, selectedOption == 1);
                    }
               }
            repaint();
        }
        else if(state == STATE_SELECT_GAME){
            switch(keyCode) {
                case KEY_NUM0:
                    // A non-positive remainder means the current page is the last, so paging wraps
                    // to the start. With 6 devices: offset 0 leaves 2 and moves to 4, and at
                    // offset 4 the remainder is -2, so it returns to 0.
                    if(game.bluetoothLink.getDeviceCount() - scrollOffset - visibleRows <= 0){
                        scrollOffset = 0;
                    }
                    else if(game.bluetoothLink.getDeviceCount() - scrollOffset - visibleRows > 0){
                          scrollOffset += visibleRows;
                    }
                    repaint();
                    break;
                case KEY_NUM1:
                    selectDevice(0);
                    break;
                case KEY_NUM2:
                    selectDevice(1);
                    break;
                case KEY_NUM3:
                    selectDevice(2);
                    break;
                case KEY_NUM4:
                    selectDevice(3);
                    break;
                case KEY_NUM5:
                    // Keys 5–9 pass options 4–8, which selectDevice rejects while visibleRows is
                    // 4.
                    selectDevice(4);
                    break;
                case KEY_NUM6:
                    selectDevice(5);
                    break;
                case KEY_NUM7:
                    selectDevice(6);
                    break;
                case KEY_NUM8:
                    selectDevice(7);
                    break;
                case KEY_NUM9:
                    selectDevice(8);
                    break;
            }
        }
    }

    public final void showNotify(){
        // The animation thread runs only while the canvas is shown: it is started here and stopped
        // in hideNotify.
        startAnimation();
    }

    public final void hideNotify(){
        stopAnimation();
    }

    public final void startAnimation(){
        // The null check keeps a second thread from starting while one is still registered.
        if(animThread == null){
            animThread = new Thread(this);
            animThread.start();
        }
    }

    private void stopAnimation(){
        animThread = null;
    }

    public final void run(){
        animFrame = 0;
        Thread thisThread = Thread.currentThread();
        // Each thread compares itself with animThread, so an older thread stops once the field is
        // cleared or replaced.
        while(thisThread == animThread){
            try {
                repaint();
                serviceRepaints();
                animFrame++;
                // The frame index wraps after 3, so the strip must hold at least four 15-pixel
                // frames.
                if(animFrame == 4){
                    animFrame = 0;
                }
                Thread.sleep(200);
            }
            catch (Exception e){}
        }
    }
}
