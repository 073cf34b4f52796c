/*
 * Stores single values in RMS record stores, one store per slot, with the value kept as record 1.
 * saveBoolean serialises a boolean with DataOutputStream and passes the bytes to saveRecord.
 * Reading a value back goes through loadBytes and then parseBoolean. Storage failures reach the
 * caller as RecordStoreException.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreUtil {

	public static void saveBoolean(boolean val, String slot) throws IOException, RecordStoreException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(baos);

		try {
			output.writeBoolean(val);
			saveRecord(baos.toByteArray(), slot);
		} catch (RecordStoreException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}

	private static void saveRecord(byte[] record, String store) throws RecordStoreException {
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(store, true);
			// Overwriting record 1 throws InvalidRecordIDException in a store that has no record
			// yet, and the handler below then adds the record instead. In a new store the first
			// added record gets ID 1, so later saves succeed on this line.
			rs.setRecord(1, record, 0, record.length);
			rs.closeRecordStore();
		} catch (InvalidRecordIDException e) {
			// No first record yet, so add it instead
			try {
				rs = RecordStore.openRecordStore(store, true);
				rs.addRecord(record, 0, record.length);
				rs.closeRecordStore();
			} catch (RecordStoreFullException e2) {
				// The specific RMS exceptions are rewrapped with the store name included. The
				// messages say "save" for the add path and "update" for the overwrite path.
				throw new RecordStoreException("RecordStore full trying to save " + store + "\n\n" + e2.toString());
			} catch (RecordStoreNotFoundException e2) {
				throw new RecordStoreException("RecordStore not found trying to save " + store + "\n\n" + e2.toString());
			} catch (RecordStoreNotOpenException e2) {
				throw new RecordStoreException("RecordStore not open trying to save " + store + "\n\n" + e2.toString());
			} finally {
				try {
					rs.closeRecordStore();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (RecordStoreFullException e) {
			throw new RecordStoreException("RecordStore full trying to update " + store + "\n\n" + e.toString());
		} catch (RecordStoreNotFoundException e) {
			throw new RecordStoreException("RecordStore not found trying to update " + store + "\n\n" + e.toString());
		} catch (RecordStoreNotOpenException e) {
			throw new RecordStoreException("RecordStore not open trying to update " + store + "\n\n" + e.toString());
		}
	}

	public static byte[] loadBytes(String store) throws RecordStoreException {
		byte[] record = null;
		RecordStore rs = null;

		try {
			// Opening with create set to true creates an absent store empty, so a missing slot
			// returns null rather than throwing. recordStoreExists can check for a store without
			// creating one.
			rs = RecordStore.openRecordStore(store, true);

			if (rs.getNumRecords() > 0) {
				record = rs.getRecord(1);
			}

			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreException e2) {
				throw e2;
			}

			throw e;
		}

		return record;
	}

	public static boolean recordStoreExists(String name) {
		String[] stores = RecordStore.listRecordStores();

		// listRecordStores returns null when the MIDlet suite owns no record stores.
		if (stores == null)
			return false;

		for (int i = 0; i < stores.length; i++) {
			if (stores[i].equals(name))
				return true;
		}

		return false;
	}

	public static boolean parseBoolean(byte[] b) throws IOException {
		// A null input, which loadBytes returns for an empty store, reads as false, so a value
		// that was never saved comes back as false.
		if (b == null)
			return false;

		DataInputStream d = new DataInputStream(new ByteArrayInputStream(b));

		try {
			return d.readBoolean();
		} catch (IOException e) {
			throw e;
		}
	}
}
