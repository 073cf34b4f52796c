/*
 * Keeps the game's shared images, bitmap fonts and sound settings in public fields that other code
 * reads directly. The constructor creates the sound player, applies the volume and restores the
 * saved sound on/off flag from the "set_sound" record store. loadAssets must run before any
 * drawing, because drawLeft and drawRight use pixelFont and fail while it is still null.
 * unloadImages drops the background and logo, and loadImages can load them again. toggleSound
 * flips the flag and saves it under the same record name.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameAssets {

    public boolean 		initialized		= false;
    public Image background;
    public Image 		canvasImage;
    public Image logo;

    public StringUtils smallFont; 		// BW mini font
    public StringUtils outlinedFont;
    public StringUtils pixelFont; 		// BW Mr Pixel Font
    public StringUtils fireFont; 			// fire colored font
    public StringUtils greyFont;

    // sound system
    public SoundPlayer 		player				= null;
    public boolean 		soundOn				= true;
    public String 			mimeType			= "audio/amr";
    public String 			fileExtension		= "amr";
    public String 			soundPath			= "/sounds/";
    public int 			volume				= 40;

    public GameAssets(){
        player = new SoundPlayer();

        // Volume starts at 40, so this branch runs; at 100 or more the player's volume control is
        // left untouched.
        if (volume < 100){
            player.setVolumeEnabled(true);
            player.setVolume(volume);
        }

        // If the record can't be read or parsed, the error is ignored and soundOn keeps its
        // default of true.
        try {
            if (RecordStoreUtil.recordStoreExists("set_sound")) {
                soundOn = RecordStoreUtil.parseBoolean(RecordStoreUtil.loadBytes("set_sound"));
            }
        } catch(Exception e){}
    }

    public final void loadAssets() {

        // Any failure stops loading at that step, leaves the later fields null and discards the
        // exception.
        try {
            loadImages();
            canvasImage = Image.createImage("/canvas.png");

            smallFont 			= new StringUtils("/fonts/bwmini");
            outlinedFont	= new StringUtils("/fonts/normal_2px_outlined");
            fireFont				= new StringUtils("/fonts/mrpixel_fire_2pixel");
            pixelFont 			= new StringUtils("/fonts/mrpixel_2pixel");
            greyFont				= new StringUtils("/fonts/mrpixel_grey_2pixel");

        } catch(Exception e) {}
    }

    public final void unloadImages(){
        background 		= null;
        logo 				= null;
        // Requests garbage collection so the memory held by the dropped images can be freed.
        System.gc();
    }

    // loads the images into memory
    public final void loadImages() {
        try {
            background 		= Image.createImage("/bg.jpg");
            logo 				= Image.createImage("/logo.png");
        } catch(Exception e) {}
    }

    //----------------------------------------------------- misc
    public final void drawLeft(Graphics g, String t, Canvas cv) {
        // Places the text 4 pixels in from the left and bottom edges, using the font height to
        // find the bottom.
        pixelFont.drawText(g, t, 4,  cv.getHeight() - pixelFont.getHeight() - 4);
    }

    public final void drawRight(Graphics g, String t, Canvas cv) {
        // Subtracts the string's width from the canvas width, so the text ends 4 pixels from the
        // right edge.
        pixelFont.drawText(g, t, cv.getWidth() - 4 - pixelFont.stringWidth(t),  cv.getHeight() - pixelFont.getHeight() - 4);
    }

    public final void playSound(String id){
        if (soundOn){
            // With the default settings, the id "click" becomes "/sounds/click.amr" and is played
            // as "audio/amr".
            player.play(soundPath+id+"."+fileExtension, mimeType);
        }
    }

    public final void toggleSound(){
        soundOn = !soundOn;

        try {
            // If saving fails, the error is ignored and the new setting lasts only for this run.
            RecordStoreUtil.saveBoolean(soundOn, "set_sound");
        } catch(Exception e){}
    }
}
