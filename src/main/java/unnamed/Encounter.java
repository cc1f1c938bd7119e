package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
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

public final class Encounter implements Runnable, DiscoveryListener {
	// Bluetooth service state and connection handles
	public int state = 0;
	private String serviceName;
	private Vector discoveredPeers;
	public Vector services;
	private LocalDevice localDevice;
	private DiscoveryAgent discoveryAgent;
	private UUID serviceUuid;
	private boolean stopRequested = false;
	private boolean serverMode = false;
	public static BluetoothConnection activePeer;
	public Vector packets = new Vector();
	public int packetCount = 0;
	private Thread worker;
	private Vector pendingPeers;
	public boolean running = false;
	private int savedDiscoverable = -1;
	public static StreamConnectionNotifier serverNotifier = null;
	public static StreamConnection connection;


	public final void setService(String aServiceName, String aServiceUuid) {
		serviceName = aServiceName;
		// false selects the full 128-bit UUID form of the hex string.
		serviceUuid = new UUID(aServiceUuid, false);
	}

	public final boolean initLocalDevice() {
		try {
			localDevice = LocalDevice.getLocalDevice();
			// remember the current mode so it can be restored on stop()
			savedDiscoverable = localDevice.getDiscoverable();
			// The previous mode was saved first so stop() can restore it after this switch to
			// LIAC.
			localDevice.setDiscoverable(DiscoveryAgent.LIAC);
			
			discoveryAgent = localDevice.getDiscoveryAgent();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			state = 666;
			return false;
		}
	}

	public final void startServer() {
		state = 5;
		serverMode = true;
		stopRequested = false;
		pendingPeers = new Vector();

		worker = new Thread(this);
		worker.start();
	}

	public final boolean connect() {
        try {
   			state = 4;
        	stopRequested = false;
            serverMode = false;
            
            // Takes the first matching service. An empty or never-filled list throws here, and
            // connect returns false.
            activePeer = (BluetoothConnection) services.firstElement();
            // open communication
            activePeer.open();
            activePeer.openInput();
            activePeer.openOutput();
        } catch (Exception e) {
            if (activePeer != null) activePeer.close();
            activePeer = null;
            return false;
        }

		running = true; // the link is open: the game may wait on it before the worker starts
		worker = new Thread(this);
		worker.start();
        return true;
    }
	
	public final void stop() {
		// There are three cases. A connected peer is closed. With no peer and no live worker there
		// is nothing to stop. With no peer but a live worker, the server is still blocked in
		// acceptAndOpen.
		if (activePeer != null || worker == null || worker.isAlive() == false)
			if (activePeer != null) {
				try { localDevice.setDiscoverable(savedDiscoverable); } catch (BluetoothStateException e) { e.printStackTrace(); }
				stopRequested = true;
				try { activePeer.close();
				} catch (Exception e) { e.printStackTrace(); }
				
				// Polls every 100 ms until run() has reset state to 0 or the worker thread has
				// ended.
				while (state != 0 & worker.isAlive() == true) {
					try {
						Thread.sleep(100);
					} catch (Exception e) { e.printStackTrace(); }
				}
			} else
				return;
		else {
			// still waiting for a client: close the server notifier
			stopRequested = true;
			try { localDevice.setDiscoverable(savedDiscoverable); } catch (BluetoothStateException e) { e.printStackTrace(); }
			// Closing the notifier makes the blocked acceptAndOpen return, so the worker can
			// finish and reset state to 0.
			try { serverNotifier.close();
			} catch (Exception e) { e.printStackTrace(); }
			serverNotifier = null;
			// wait until the connection is closed
			while (state != 0 & worker.isAlive() == true) {
				try { Thread.sleep(100); } catch (Exception e) { e.printStackTrace(); }
			}
		}
	}

	public final void run() {
		try {        
			if (true == serverMode) {
				// wait until remote side connects
				openServer();
				// stop() may have been called while waiting for a client, or no client was
				// accepted, so leave without entering the read loop. Only a stop resets the state.
				if (true == stopRequested || activePeer == null) {
					if (true == stopRequested) state = 0;
					running = false;
					return;
				}
			}
			running = true;
			while (false == stopRequested) // game or connection over?
				readPacket();
		} catch (Exception e) {
			System.err.println("ERROR, run");
			e.printStackTrace();
		}
		// Runs on both normal and exceptional exit, so the static peer is released and state
		// returns to 0.
		if (activePeer != null) {
			activePeer.close();
			activePeer = null;
		}
		state = 0;
		running = false;
	}

	public final void readPacket() {
		short[] pac;

		// read one packet from the remote device; its length depends on the type byte
		try {
			// The first byte selects the packet type and thus how many shorts follow. Each queued
			// array holds the type at index 0, so type 1 yields four entries: the type plus three
			// shorts.
			short b1 = activePeer.input.readByte();
			switch(b1) {
			case 0:
			case 5:
			case 6:
			case 10:
			case 12:
			case 15:
			case 16:
				pac = new short[2];
				pac[0] = b1;
				pac[1] = activePeer.input.readShort();
				packets.addElement(pac);
				break;
			case 1:
			case 11:
				pac = new short[4];
				pac[0] = b1;
				pac[1] = activePeer.input.readShort();
				pac[2] = activePeer.input.readShort();
				pac[3] = activePeer.input.readShort();
				packets.addElement(pac);
				break;
			case 2:
				pac = new short[5];
				pac[0] = b1;
				pac[1] = activePeer.input.readShort();
				pac[2] = activePeer.input.readShort();
				pac[3] = activePeer.input.readShort();
				pac[4] = activePeer.input.readShort();
				packets.addElement(pac);
				break;
			case 3:
			case 4:
			case 7:
			case 13:
			case 14:
				pac = new short[1];
				pac[0] = b1;
				packets.addElement(pac);
				break;
			case 8:
				pac = new short[3];
				pac[0] = b1;
				pac[1] = activePeer.input.readShort();
				pac[2] = activePeer.input.readShort();
				packets.addElement(pac);
				break;
			}
		} catch (Exception e) {
			// A read failure while not stopping is treated as a lost link. The opponent is
			// flagged, and the run loop ends because stopRequested is set.
			if (!stopRequested) {
				// connection dropped unexpectedly
				if (GameScreen.opponent != null) {
					GameScreen.opponent.lives = 0;
					GameScreen.connectionLost = true;
				}
				stopRequested = true;
			}
		}
		// Counts the packets queued, not the reads, under the lock pollPacket takes.
		synchronized (this) { packetCount = packets.size(); }
	}

	/**
	 * Returns the oldest queued packet, or null when the queue is empty.
	 */
	public final synchronized short[] pollPacket() {
	    // create result
		short[] packet = null;	
		// get oldest packet in queue
		try { packet = (short[]) packets.firstElement(); } catch (NoSuchElementException e) { return null; }

		packetCount--;
		packets.removeElementAt(0); // 0 = index of first element
		// return packet
		return packet;
	}

	/**
	 * A) creates a server socket 
	 * B) waits for a remote device to contact the server socket
	 */
	private void openServer() {
		// create service
		try {
			// Reuses the notifier from an earlier run. stop() clears it, so the next start opens a
			// fresh one.
			if (serverNotifier == null) {
				String m_connectionString = "btspp://localhost:" + serviceUuid.toString()
						+ ";name=" + serviceName
						+ ";authenticate=true";
				serverNotifier = (StreamConnectionNotifier) Connector.open(m_connectionString);
			}
			
			ServiceRecord record = localDevice.getRecord(serverNotifier);
			record.setAttributeValue(0x0008, new DataElement(DataElement.U_INT_1, 0xFFL)); // service availability
			record.setDeviceServiceClasses(4194304); // telephony service class
		} catch (Exception e) {
			e.printStackTrace();
			state = 666;
			return;
		} 
		state = 6; 
		try {
			connection = serverNotifier.acceptAndOpen();
			if (connection != null) {
				BluetoothConnection peer = new BluetoothConnection(connection);
				pendingPeers.addElement(peer);
				activePeer = takePendingPeer();
				// open communication
				activePeer.openInput();
				activePeer.openOutput();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when no peer is waiting.
	 */
	public final BluetoothConnection takePendingPeer() {
		BluetoothConnection peer = null;
		if (pendingPeers.size() > 0) {
			peer = (BluetoothConnection) pendingPeers.firstElement();
			pendingPeers.removeElement(peer);
		}
		return peer;
	}
	
	/**
	 * Blocks the caller. It polls every 200 ms until inquiryCompleted moves state off 1, then
	 * searches each found device one at a time until serviceSearchCompleted sets state 4.
	 */
	public final void startDiscovery() {
		discoveredPeers = new Vector();
		services = new Vector();

		// Starts BT device inquiry
		try {
			state = 1; // local BT device contacts all active BT slave devices to list them
			discoveryAgent.startInquiry(DiscoveryAgent.LIAC, this);
		} catch (BluetoothStateException e1) {
			e1.printStackTrace();
			state = 0;
			return;
		}
		while (state == 1) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Run services discovery and wait until servicesDiscovered() completes
		for (Enumeration e = discoveredPeers.elements() ; e.hasMoreElements() ;) {
		    BluetoothConnection cur = (BluetoothConnection) e.nextElement();
			try {
				// findPeerByTransaction matches callbacks by the stored transactionId.
				// The search may complete before it returns: state 3 is set first,
				// and servicesDiscovered waits on this lock for the ID.
				state = 3;
				synchronized (this) {
					cur.transactionId = discoveryAgent.searchServices(null, new UUID[]{ serviceUuid }, cur.device, this);
				}
				while (state == 3) { // local BT device requests avilability of specific service from all known BT slave devices
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			} catch (BluetoothStateException e1) {
				e1.printStackTrace();
			}
		}
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
		try {
			BluetoothConnection newPeer = new BluetoothConnection(device);
			discoveredPeers.addElement(newPeer);
		} catch (Exception e) { e.printStackTrace(); }
	}

	public final void inquiryCompleted(int discType) {
		state = 2;
	}

	public final synchronized void servicesDiscovered(int transID, ServiceRecord[] serviceRecord) {
		try {
			// One entry is added per record, so a device offering the service twice appears twice.
			for (int j = 0; j < serviceRecord.length; j++) {
				BluetoothConnection cur = findPeerByTransaction(transID);
				cur.setServiceRecord(serviceRecord[j]);
				services.addElement(cur);
			}
		} catch (Exception e ) { e.printStackTrace(); }
	}

	private BluetoothConnection findPeerByTransaction(int transID)
	{
		BluetoothConnection iter;
		for(Enumeration e = discoveredPeers.elements(); e.hasMoreElements(); ) {
			iter = (BluetoothConnection) e.nextElement();
			if(transID == iter.transactionId) return iter;
		}
		return null;
	}
	
	public final void serviceSearchCompleted(int transID, int respCode) {
		state = 4;
	}
	
}
