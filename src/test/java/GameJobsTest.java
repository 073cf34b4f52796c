import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class GameJobsTest {

    @Test
    public void startsThroughSplashLoadingAndTitleToTheMainMenu() {
        BattleShips game = Phone.start();
        ((BoardCanvas) Phone.current(game)).keyReleased('5');
        List menu = (List) Phone.waitFor(game, List.class);
        assertEquals("New Game", menu.getString(0));
        assertEquals("Help", menu.getString(1));
        assertEquals("Exit", menu.getString(3));
    }
}
