import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Provides access to the Bluetooth network.
 */
public final class BluetoothLink implements DiscoveryListener, Runnable {

    private static int STATE_IDLE = -1;
    private static int STATE_SEARCH_DEVICES = 1;     // Search for other devices.
    private static int STATE_SEARCH_SERVICES = 2;    // Search for services.
    private static int STATE_CONNECT = 3;            // Connect to a service.
    private static int STATE_SERVER_START = 4;       // Start server mode.
    private static int STATE_WAIT_FOR_DATA = 5;      // Wait for data from a remote BluetoothLink
    
    private int state = STATE_IDLE;                  // The thread's current state.
    private DiscoveryAgent discoveryAgent = null;    // Bluetooth discovery agent.
    private LocalDevice localDevice = null;          // Local Bluetooth device manager.
    
    private boolean logEnabled = true;               // Enables or disables logging.
    private Vector devices = new Vector();           // Discovered devices.
    private Vector services = new Vector();          // Discovered services.
    private Vector deviceNames = new Vector();       // Resolved device names.
    private UUID[] uuids = new UUID[1];              // UUIDs of services to discover.
    
    /**
     * 32 hex digits form a 128-bit UUID, and false selects the long form. The server URL is built
     * from this same text.
     */
    private static String serviceUuidText =
        "00112233445566778899AABBCCDDEEEE";          // UUID of the BattleShip service.
    private static final UUID SIO_SERVICE_UUID = new UUID(serviceUuidText, false);
    
    private int[] searchIds;                         // Used when searching for services.
    private int selectedIndex = -1;                  // Selected device index.
    private boolean resolveNames = false;            // Are we resolving device names?

    private BattleShips game;                        // Instance of the game object.
    
    Thread worker;                                   // Worker thread.
    public boolean serverMode = false;               // Is Battle Ships running as a server?
    public boolean suppressErrors = true;            // Should we suppress error messages?
    
    public StreamConnectionNotifier serverNotifier;
    public StreamConnection connection;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;
    
    private PacketQueue sendQueue = null;
    
    /**
     * Create a BluetoothLink object.
     */
    public BluetoothLink(BattleShips a_game) {
        game = a_game;
        sendQueue = new PacketQueue();
    }
    
    /**
     * Represents a data packet sent between the local and remote BattleShips instance.
     */
    private static final class Packet {
        public byte[] data = null;
        
        /**
         * Create a Packet object to use as a parcel of data.
         */
        Packet(byte[] bytes) {
            // Copies the bytes, so the caller may reuse its array once it is queued.
            data = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) data[i] = bytes[i];
        }
    }
    
    /**
     * A data packet queue implemented using a Vector. A worker thread monitors the
     * queue for new entries, removes the oldest entry, and transmits it. This process
     * continues until all data has been transmitted.
     */
    private final class PacketQueue implements Runnable {
        
        private Vector queue;
        private Thread worker;
        
        PacketQueue() {
            worker = null;
            queue = new Vector();
        }
        
        private void startWorker() {
            if (worker == null) {
                worker = new Thread(this);
                worker.start();
            }
        }
        
        public final void clear() {
            worker = null;
            queue.removeAllElements();
        }
        
        public final void enqueue(byte[] data) {
            queue.addElement(new Packet(data));
            if (worker == null) startWorker();
        }
        
        public final void run() {
            try {
                Thread thisThread = Thread.currentThread();
                // clear() nulls worker, which stops this loop after the current step. The next
                // enqueue then starts a fresh thread.
                while (worker == thisThread) {
                    if (queue.size() > 0) {
                        Packet packet = (Packet)queue.firstElement();
                        queue.removeElementAt(0);
                        writeData(packet.data);
                        // Waits 50 ms between packets and polls every 100 ms when the queue is
                        // empty.
                        try { Thread.sleep(50); } catch (Exception ie) { }
                    } else {
                        try { Thread.sleep(100); } catch (Exception ie) { }
                    }
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Starts up Bluetooth.
     */
    public final boolean initBluetooth() {
        try {
            localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            discoveryAgent = localDevice.getDiscoveryAgent();
            return true;
        } catch (javax.bluetooth.BluetoothStateException e) {
            return false;
        }
    }

    /**
     * Obtains the user-friendly name for the Bluetooth service.
     */
    public final String getLocalName() {
        return localDevice.getFriendlyName();
    }
    
    /**
     * Starts the worker thread to complete a particular stage.
     */
    private void startStage(int a_newState) {        
        // Only one stage runs at a time. A request made while a stage is still running is logged
        // and dropped, not queued.
        if (worker == null) {
            log("doStage(" + a_newState + ")");
            state = a_newState;
            worker = new Thread(this);
            worker.start();
        } else {
            log("doStage(" + a_newState + ") : thread running, aborting.");
        }
    }
    
    /**
     * Sets the discoverable mode of the device.
     */
    private void setDiscoverable(boolean a_state) {
        if (a_state) {
            try {
                if (localDevice != null) {
                    localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                    log("This device is now discoverable.");
                }
            } catch (javax.bluetooth.BluetoothStateException e) {
                log("Error setting localDevice to discoverable");
                e.printStackTrace();
            }
        } else {
            try {
                if (localDevice != null) localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
                log("This device is now hidden.");
            } catch (javax.bluetooth.BluetoothStateException e) {
                log("Error setting localDevice to hidden");
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Handles work as a separate thread. If we're in STATE_SEARCH_DEVICES this will search
     * for and enumerate devices. If we're in STATE_SEARCH_SERVICES this will search
     * for services. If in STATE_CONNECT then we will start a connection to a service.
     * STATE_SERVER_START waits for a client and STATE_WAIT_FOR_DATA reads incoming packets.
     */
    public final void run() {
        try {
            if (state == STATE_WAIT_FOR_DATA) {
                boolean bContinue = true;
                byte[] bytes = null;
                // Reads frames until any IOException, which ends the loop. The loss is reported as
                // 105 or 106 in server mode and as 103 for a client.
                while (bContinue) {
                    try {
                        if ((bytes = readData()) != null) game.onBluetoothData(bytes);
                    } catch (IOException ioe) {
                        log(ioe.toString());
                        bContinue = false;
                        worker = null;
                        if (serverMode) {
                            if (suppressErrors) game.onBluetoothEvent(105);
                            else game.onBluetoothEvent(106);
                        } else {
                            game.onBluetoothEvent(103);
                        }
                    }
                }
            } else if (state == STATE_SEARCH_DEVICES) {
                log("Searching for devices ...");
                setDiscoverable(true);
                searchDevices();
            } else if (state == STATE_SEARCH_SERVICES) {
                log("Searching for services for " + selectedIndex + " ...");
                searchServices(selectedIndex);
            } else if (state == STATE_CONNECT) {
                boolean bSuccess = false;
                String connectionUrl = "";
                // Service records are tried from last found to first, and the first one that opens
                // wins. A record that fails has its connection closed before the next one is
                // tried.
                for (int i = services.size() - 1; i >= 0; i--) {
                    try {
                        ServiceRecord rec = (ServiceRecord)services.elementAt(i);
                        // Passes 0 (no authentication, no encryption) and false (master role not
                        // required).
                        connectionUrl = rec.getConnectionURL(0, false);
                        if (connectionUrl == null) {
                            // No URL from the record: build it from the host address
                            // and the channel in the protocol descriptor list.
                            long channelId = 0;
                            try {
                        		RemoteDevice remote = rec.getHostDevice();
                                // 0x0004 is the SDP ProtocolDescriptorList, a sequence of protocol
                                // sequences. The second entry is RFCOMM, and the second element of
                                // that entry is the channel number.
                                DataElement dataElementL1 = rec.getAttributeValue(0x0004);
                        		Enumeration e3 = (Enumeration)dataElementL1.getValue();
                        		e3.nextElement();
                                DataElement dataElementL2 = (DataElement)e3.nextElement();
                        		Enumeration e4 = (Enumeration)dataElementL2.getValue();
                        		e4.nextElement();
                                DataElement dataElementL3 = (DataElement)e4.nextElement();
                                channelId = dataElementL3.getLong();
                                connectionUrl = "btspp://" + remote.getBluetoothAddress() + ":"
                                            + channelId + ";authenticate=false;encrypt=false;master=false";
                            } catch (Exception e) {
                                // Fall back to channel 0.
                                RemoteDevice remote = rec.getHostDevice();
                                connectionUrl = "btspp://" + remote.getBluetoothAddress()
                                            + ":0;authenticate=false;encrypt=false;master=false";
                            }
                        }
                        log("Attempting to open connection to " + connectionUrl);
                        connection = (StreamConnection)Connector.open(connectionUrl, Connector.READ_WRITE, true);
                        setDiscoverable(false);
                        inputStream = connection.openInputStream();
                        outputStream = connection.openOutputStream();
                        bSuccess = true;
                        break;
                    } catch (Exception e) {
                        try { if (connection != null) connection.close(); }
                        catch (IOException ioe) { }
                        connection = null;
                    }
                }
                // worker is cleared before each game callback so that the game can start the next
                // stage from inside it.
                if (bSuccess) {
                    // A connection to a remote server is open. Notify the game.
                    worker = null;
                    game.onBluetoothEvent(102);
                } else {
                    // Three outcomes: 102 means connected, SERVICE_SEARCH_NO_RECORDS means there
                    // was nothing to try, and 107 means every record failed.
                    if (services.size() == 0) {
                        // No connection was opened and no services were found.
                        worker = null;
                        game.onBluetoothEvent(DiscoveryListener.SERVICE_SEARCH_NO_RECORDS);
                    } else {
                        // Services were found but none of them could be connected to.
                        worker = null;
                        game.onBluetoothEvent(107);
                    }
                }
            } else if (state == STATE_SERVER_START) {
                try {
                    // Start listening for an incoming connection.
                    setDiscoverable(true);
                    // Uses the same UUID text the client searches for, so clients find this
                    // service. acceptAndOpen below blocks until a client connects or the notifier
                    // is closed.
                    serverNotifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" +
                        serviceUuidText + ";name=Sprite");
                    if (serverNotifier == null) game.onBluetoothError(new Exception("Unable to start Bluetooth server."));
                    connection = (StreamConnection)serverNotifier.acceptAndOpen();
                    if (connection != null) log("Client connection obtained... we have a client!");
                    // The device stays discoverable only while it waits for a client.
                    setDiscoverable(false);
                    if ((inputStream = connection.openInputStream()) != null) log("Server obtained InputStream to client");
                    if ((outputStream = connection.openOutputStream()) != null) log("Server obtained OutputStream to client");
                    worker = null;
                    game.onBluetoothEvent(104);
                } catch (Exception ioe) {
                    worker = null;
                    // Errors are reported only after startServer; disconnect sets suppressErrors
                    // first, so a close during accept stays silent.
                    if (!suppressErrors) game.onBluetoothError(ioe);
                }
            }
        } catch (Exception e) { }
        worker = null;
    }
    
    /**
     * Reads a length-prefixed data packet from the already-opened input stream.
     */
    private byte[] readData() throws IOException {
        byte[] preamble = new byte[4];
        byte[] buffer = null;
        if (inputStream != null) {
            log("readData: Reading data...");
            try {
                int ret;
                // Frame format: a 4-byte big-endian length followed by that many payload bytes. If
                // the first read returns -1, one more read is attempted before EOF is declared.
                if ((ret = inputStream.read(preamble)) == -1) ret = inputStream.read(preamble);
                // A partial read of the length prefix is topped up until all 4 bytes arrive.
                while (ret > 0 && ret < 4) {
                    int count = inputStream.read(preamble, ret, 4 - ret);
                    ret = (count == -1) ? -1 : ret + count;
                }
                if (ret == -1) {
                    log("readData: EOF reached.");
                    throw (new IOException("readData: EOF reached on InputStream"));
                } else {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(preamble));
                    try {
                        int bytes = dis.readInt();
                        if (bytes < 0) throw (new IOException("invalid packet length " + bytes));
                        // A single read may return fewer bytes than requested, so the
                        // packet is collected in chunks as the data arrives.
                        byte[] chunk = new byte[Math.min(bytes, 1024)];
                        ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
                        int offset = 0;
                        while (offset < bytes) {
                            int count = inputStream.read(chunk, 0, Math.min(chunk.length, bytes - offset));
                            if (count == -1) throw (new IOException("EOF reached inside a packet"));
                            received.write(chunk, 0, count);
                            offset += count;
                        }
                        buffer = received.toByteArray();
                    } catch (Exception e) {
                        // Every failure, including a negative length, comes out as an IOException,
                        // which stops the waiting loop in run().
                        throw (new IOException("readData: " + e.toString()));
                    }
                }
            } catch (IOException ioe) {
                throw ioe;
            }
        } else {
            throw (new IOException("readData: InputStream is not open, " +
                "cannot read data."));
        }
        return buffer;
    }
    
    /**
     * Stores the specified data on the packet queue for transmission
     * to the remote computer.
     */
    public final void queueData(byte[] bytes) {
        sendQueue.enqueue(bytes);   
    }
    
    /** 
     * Writes a length-prefixed packet to the output stream. Called by the
     * packet queue's worker thread.
     */
    private void writeData(byte[] bytes) {
        ByteArrayOutputStream bufBytes = new ByteArrayOutputStream();
        DataOutputStream buf = new DataOutputStream(bufBytes);
        if (outputStream != null) {
            try {
                log("writeData: Writing " + bytes.length + " bytes...");
                // The prefix and payload are built in one buffer and sent in a single write.
                // Example: 300 bytes go out as a 304-byte frame. A write error is only logged and
                // the packet is lost.
                buf.writeInt(bytes.length);
                buf.write(bytes);
                outputStream.write(bufBytes.toByteArray());
                outputStream.flush();
            } catch (IOException ioe) {
                log("writeData: " + ioe.toString());
            }
        } else {
            log("writeData: OutputStream is not open, cannot write data.");
        }
    }

    /**
     * Start a search for other devices.
     */
    private void searchDevices() {
        // The lists are replaced, not cleared. Results arrive through the DiscoveryListener
        // callbacks.
        devices = new Vector();
        services = new Vector();
        deviceNames = new Vector();
        if (discoveryAgent != null) {
            try {
                discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
            } catch (BluetoothStateException e) {
                game.onBluetoothError(e);
            }
        } else {
            log("searchDevices Error: discoveryAgent is null");
        }
    }
    
    /**
     * Called when (any) remote device is discovered.
     */
    public final void deviceDiscovered(RemoteDevice a_device, DeviceClass a_deviceClass) {
        // A device reported twice is added once.
        if (devices.indexOf(a_device) == -1) {
            // Only phones (major device class 0x200) are added to the
            // list of available devices.
            if (a_deviceClass.getMajorDeviceClass() == 0x200) {
                log("deviceDiscovered: device found!");
                devices.addElement(a_device);
                // Names are stored only while resolveNames is on, so deviceNames stays aligned
                // with devices only if the setting does not change during a search.
                if (resolveNames) {
                    String name = null;
                    // false means a cached name may be used instead of a fresh query to the
                    // device. A failed lookup is stored as "Unknown".
                    try { name = a_device.getFriendlyName(false); }
                    catch (Exception e) { name = "Unknown"; }
                    deviceNames.addElement(name);
                }
            }
        }
    }
    
    /**
     * Called when the discovery operation completes.
     */
    public final void inquiryCompleted(int discType) {
        // A normal completion that found no devices is reported as 101. Every other outcome passes
        // discType through.
        if (discType == DiscoveryListener.INQUIRY_COMPLETED && devices.size() == 0)
            game.onBluetoothEvent(101);
        else game.onBluetoothEvent(discType);
    }

    /**
     * Search for services on the selected device.
     */
    private void searchServices(int a_selectedIndex) {
        uuids[0] = SIO_SERVICE_UUID;
        // Sized to the device count, but only the selected slot receives a search ID.
        searchIds = new int[devices.size()];
        if (devices.size() > a_selectedIndex) {
            RemoteDevice device = (RemoteDevice)devices.elementAt(a_selectedIndex);
            try {
                // null requests the default attribute set. The search looks only for the single
                // service UUID.
                searchIds[a_selectedIndex] = discoveryAgent.searchServices(
                        null, uuids, device, this);
            } catch (BluetoothStateException e) {
                game.onBluetoothEvent(DiscoveryListener.SERVICE_SEARCH_ERROR);
                searchIds[a_selectedIndex] = -1;
            }
        } else {
            log("searchServices: Invalid device index");
            game.onBluetoothEvent(DiscoveryListener.SERVICE_SEARCH_ERROR);
        }
    }

    /**
     * Receives notification that service(s) were found on a device.
     */
    public final void servicesDiscovered(int a_searchId, ServiceRecord[] a_records) {
        log("servicesDiscovered: Service found... (" + a_searchId + ")");
        for (int i = 0; i < a_records.length; i++) services.addElement(a_records[i]);
    }

    /**
     * Notification of when a search is completed.
     */
    public final void serviceSearchCompleted(int a_searchId, int a_responseCode) {
        game.onBluetoothEvent(a_responseCode);
    }
    
    /**
     * Starts searching for other devices on the network.
     */
    public final void startSearch() {
        serverMode = false;
        startStage(STATE_SEARCH_DEVICES);
    }
    
    /**
     * Cancels any search operation in progress.
     */
    private void cancelSearches() {
        synchronized(this) {
            if (state == STATE_SEARCH_DEVICES) discoveryAgent.cancelInquiry(this);
            else if (state == STATE_SEARCH_SERVICES && searchIds != null)
                for (int i = 0; i < searchIds.length; i++)
                    discoveryAgent.cancelServiceSearch(searchIds[i]);
        }
    }

    /**
     * Disconnects the Bluetooth connection and closes any open streams or connections.
     */
    public final void disconnect() {
        synchronized(this) {
        sendQueue.clear();
        selectedIndex = -1;
        worker = null;
        devices = new Vector();
        services = new Vector();
        suppressErrors = true;
        cancelSearches();
        searchIds = null;
        setDiscoverable(false);

        // A stream whose close() throws stays set, and then no disconnect event is sent below.
        try { if (inputStream != null) inputStream.close(); inputStream = null; }
        catch (IOException ioe) { }
        
        try { if (outputStream != null) outputStream.close(); outputStream = null; }
        catch (IOException ioe) { }
        
        try { if (connection != null) connection.close(); connection = null; }
        catch (IOException ioe) { }
        
        try { if (serverNotifier != null) serverNotifier.close(); serverNotifier = null; }
        catch (IOException ioe) { }

        // The local device and discovery agent are fetched again and made discoverable, ready for
        // a new search or server start.
        try {
        	localDevice = null;
        	discoveryAgent = null;
        	System.gc();
	        localDevice = LocalDevice.getLocalDevice();
	        localDevice.setDiscoverable(DiscoveryAgent.GIAC);
	        discoveryAgent = localDevice.getDiscoveryAgent();
        } catch (javax.bluetooth.BluetoothStateException e) {
        	game.onBluetoothError(e);
        }
        // Sends 105 in server mode and 103 otherwise. serverMode is read before it is cleared on
        // the next line.
        if (inputStream == null && outputStream == null && connection == null) {
            log("disconnect: Disconnected");
            if (game != null)
                if (serverMode) game.onBluetoothEvent(105);
                else game.onBluetoothEvent(103);
        }
        serverMode = false;
        } // synchronized
    }

    /**
     * Starts BattleShips as a server.
     */
    public final void startServer() {
        serverMode = true;
        suppressErrors = false;
        startStage(STATE_SERVER_START);
    }

    /**
     * Starts waiting for incoming data on the open connection.
     */
    public final void waitForData() {
        log("waitForData()");
        startStage(STATE_WAIT_FOR_DATA);
    }

    /**
     * Returns the number of discovered devices.
     */
    public final int getDeviceCount() {
        return devices.size();
    }

    /**
     * Returns the name of the specified device.
     */
    public final String getDeviceName(int a_index) {
        try {
            // Returns null for an index out of range or a failed name lookup.
            if (resolveNames) return (String)deviceNames.elementAt(a_index);
            return ((RemoteDevice)devices.elementAt(a_index)).getFriendlyName(false);
        } catch (Exception e) { return null; }
    }

    /**
     * Sets whether the object will attempt to resolve Bluetooth friendly names or not.
     */
    public final void setNameResolution(boolean a_value) {
        resolveNames = a_value;
    }

    /**
     * Selects the current device for processing. Searches for the Battle Ships service.
     */
    public final void selectDevice(int a_index) {
        try {
            selectedIndex = a_index;
            startStage(STATE_SEARCH_SERVICES);
        } catch (Exception e) { }
    }

    /**
     * Connects to the selected device's Battle Ships service.
     */
    public final void connect() {
        startStage(STATE_CONNECT);
    }

    /**
     * Outputs a log message.
     */
    private void log(String a_message) {
        if (logEnabled) System.out.println(a_message);
    }

}
