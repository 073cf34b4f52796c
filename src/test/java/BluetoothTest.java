/*
 * Tests the Bluetooth path with two games in one JVM. join puts a connected loopback socket pair
 * where each BluetoothLink's streams go, so the link reads and writes real streams while the
 * events that would come from discovery are fired by hand. The first test takes a host and a guest
 * through deployment, one shot and a disconnect. The second fires event codes at one game and
 * checks the Bluetooth screen state each leaves.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

/**
 * Two BattleShips joined by a connected pair of streams, as BluetoothLink's
 * btspp: connection joins two handsets.
 */
public class BluetoothTest {

    /**
     * BattleCanvas values compared with its state and opponentState fields.
     */
    static final int DEPLOYED = 3, P1_TARGET = 4, P2_TARGET = 7, DISCONNECTED = 11, SHIP_STATS = 12;

    static void join(BattleShips a, BattleShips b, Socket[] sockets) throws Exception {
        // Port 0 takes any free port, and a backlog of 1 is enough for the single client. The
        // client can connect before accept because the connection waits in the backlog, so one
        // thread builds both ends.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        sockets[1] = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        sockets[0] = server.accept();
        // Only the listening socket closes; the connected pair stays open.
        server.close();
        // a gets the accepted end and b the client end, so each game reads what the other writes.
        for (int i = 0; i < 2; i++) {
            BluetoothLink link = (i == 0 ? a : b).bluetoothLink;
            link.inputStream = sockets[i].getInputStream();
            link.outputStream = sockets[i].getOutputStream();
        }
    }

    @Test
    public void fleetsStateChangesAndShotsPassBetweenTwoGames() throws Exception {
        BattleShips host = Phone.start();
        BattleShips guest = Phone.start();
        Socket[] sockets = new Socket[2];
        join(host, guest, sockets);

        host.onBluetoothEvent(104);   // a player joined this host
        guest.onBluetoothEvent(102);  // this side joined
        assertEquals(BluetoothCanvas.STATE_DEPLOY_PLAYER, Phone.getInt(Phone.get(host, "bluetoothCanvas"), "state"));
        assertEquals(BluetoothCanvas.STATE_DEPLOY_ENEMY, Phone.getInt(Phone.get(guest, "bluetoothCanvas"), "state"));

        // Both sides auto-deploy, the host passing true. Each side learns of the other's
        // deployment through the stream, so each is polled for up to 5000 ms.
        host.startDeployment(true, true);
        guest.startDeployment(false, true);
        BattleCanvas hostBattle = (BattleCanvas) Phone.get(host, "battleCanvas");
        BattleCanvas guestBattle = (BattleCanvas) Phone.get(guest, "battleCanvas");
        Phone.waitForInt(hostBattle, "opponentState", DEPLOYED, 5000);
        Phone.waitForInt(guestBattle, "opponentState", DEPLOYED, 5000);

        Scenario hostBoard = (Scenario) Phone.get(host, "scenario");
        Scenario guestBoard = (Scenario) Phone.get(guest, "scenario");
        // Each host ship must arrive, at the same index, on the guest's enemy side with the same
        // type, position and orientation.
        for (int i = 0; i < hostBoard.getPlayerShipCount(); i++) {
            Ship sent = hostBoard.getPlayerShip(i);
            Ship received = guestBoard.getEnemyShip(i);
            assertEquals(sent.getType(), received.getType());
            assertEquals(sent.getPosX(), received.getPosX());
            assertEquals(sent.getPosY(), received.getPosY());
            assertEquals(sent.getOrientation(), received.getOrientation());
        }

        // the host moves out and shoots first
        hostBattle.keyPressed(-7);
        assertEquals(P1_TARGET, Phone.getInt(hostBattle, "state"));
        // Intel, Menu, No: the intel again; Hide Intel: back to the target screen
        hostBattle.keyPressed(-7);
        hostBattle.keyPressed(-6);
        hostBattle.keyPressed(-6);
        assertEquals(SHIP_STATS, Phone.getInt(hostBattle, "state"));
        hostBattle.keyPressed(-7);
        assertEquals(P1_TARGET, Phone.getInt(hostBattle, "state"));
        // The guest reaches P2_TARGET only through the link, so it is polled.
        Phone.waitForInt(guestBattle, "state", P2_TARGET, 5000);
        // '5' fires at the host's cursor, still at 0,0. The guest is polled up to 100 times every
        // 20 ms until the cell shows hit.
        hostBattle.keyPressed('5');
        for (int i = 0; i < 100 && !guestBoard.isPlayerCellHit(0, 0); i++)
            Phone.sleep(20);
        assertTrue(guestBoard.isPlayerCellHit(0, 0));
        assertEquals(1, Phone.getInt(guestBattle, "enemyShotsFired"));
        // Both boards must agree on cell 0,0.
        assertEquals(hostBoard.isEnemyCellHit(0, 0), guestBoard.isPlayerCellHit(0, 0));

        // the host leaves: it reports a server's disconnection, and the guest is told
        host.bluetoothLink.serverMode = true;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The only trace of the event is onBluetoothEvent's log line, so System.out goes to a
        // buffer. finally restores it even if disconnect throws.
        System.setOut(new PrintStream(printed, true));
        try {
            host.bluetoothLink.disconnect();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().indexOf("onBluetoothEvent(105)") >= 0);
        // No call is made on the guest; it must reach DISCONNECTED within 5000 ms.
        Phone.waitForInt(guestBattle, "state", DISCONNECTED, 5000);
        sockets[1].close();
    }

    @Test
    public void eventCodesBecomeBluetoothScreens() {
        BattleShips game = Phone.start();
        Object screen = Phone.get(game, "bluetoothCanvas");
        // 0 is DiscoveryListener.INQUIRY_COMPLETED in the Bluetooth API.
        game.onBluetoothEvent(0);
        assertEquals(BluetoothCanvas.STATE_SELECT_GAME, Phone.getInt(screen, "state"));
        // two full pages of handsets: 0 shows the next page, then the first again
        Vector devices = (Vector) Phone.get(game.bluetoothLink, "devices");
        for (int i = 0; i < 8; i++)
            devices.addElement("handset " + i);
        ((BluetoothCanvas) screen).keyPressed('0');
        // From 0, a press moves the offset by 4; with 8 entries the next press goes back to 0.
        assertEquals(4, Phone.getInt(screen, "scrollOffset"));
        ((BluetoothCanvas) screen).keyPressed('0');
        assertEquals(0, Phone.getInt(screen, "scrollOffset"));
        game.onBluetoothEvent(101);
        assertEquals(BluetoothCanvas.STATE_MESSAGE, Phone.getInt(screen, "state"));
        assertTrue(((String) Phone.get(screen, "message")).startsWith("No Bluetooth handsets"));
        // The no-handset message leaves the menu off; 107 then turns it on.
        assertFalse(((Boolean) Phone.get(screen, "menuActive")).booleanValue());
        game.onBluetoothEvent(107);
        assertEquals(BluetoothCanvas.STATE_MESSAGE, Phone.getInt(screen, "state"));
        assertTrue(((Boolean) Phone.get(screen, "menuActive")).booleanValue());
        // 7 is DiscoveryListener.INQUIRY_ERROR, which ends in the error state.
        game.onBluetoothEvent(7);
        assertEquals(BluetoothCanvas.STATE_ERROR, Phone.getInt(screen, "state"));
        game.onBluetoothError(new Exception("no radio"));
        assertEquals(BluetoothCanvas.STATE_ERROR, Phone.getInt(screen, "state"));
    }
}
