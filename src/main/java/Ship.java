/*
 * Models one of six ship kinds: a fixed size table indexed by type sets its footprint, plus board
 * position, orientation and hit count. Orientation swaps which dimension runs along X or Y, and
 * sinking depends on hits reaching the footprint area. A ship round-trips through a five-byte
 * record written by toByteArray and read by the byte-array constructor in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Ship {

	public static final String[] displayNames = {"Aircraft Carrier", "Destroyer", "Frigate", "Submarine", "Troop Transport", "Recon Unit"};
	public static final String[] lookupNames = {"carrier", "destroyer", "frigate", "submarine", "transport", "recon"};
	/**
	 * Each row is {length, width} for the same index in displayNames, so these tables must stay
	 * aligned.
	 */
	private static final int[][] sizes = {{2, 7}, {1, 7}, {1, 5}, {1, 3}, {1, 2}, {1, 1}};
	private String name;
	private int type;
	private int length;
	private int width;
	private int orientation = 0;
	private int posX;
	private int posY;
	private int hits;

	public Ship(int type) {
		this.type = type;
		this.length = sizes[type][0];
		this.width = sizes[type][1];
		this.name = displayNames[type];
		this.orientation = 0;
		this.posX = -1;
		this.posY = -1;
		this.hits = 0;
	}

	public Ship(byte[] data) {
		fromByteArray(data);
	}

	public final void reset() {
		this.posX = -1;
		this.posY = -1;
		this.hits = 0;
		this.orientation = 0;
	}

	public final int getType() {
		return type;
	}

	public final String getName() {
		return name;
	}

	public final boolean isRecon() {
		if (this.type == 5) {
			return true;
		} else {
			return false;
		}
	}

	public final void setPosition(int X, int Y) {
		this.posX = X;
		this.posY = Y;
	}

	public final int getPosX() {
		return this.posX;
	}

	public final int getPosY() {
		return this.posY;
	}

	public final boolean covers(int X, int Y) {
		if (X >= this.posX && X < (this.posX + getSpanY()) && Y >= this.posY && Y < (this.posY + getSpanX()))
			return true;

		return false;
	}

	public final void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public final int getOrientation() {
		return orientation;
	}

	/**
	 * Orientation 0 lays length along X and any other value uses width, so an unrotated carrier
	 * spans 2 in X and 7 in Y.
	 */
	public final int getSpanX() {
		if (this.orientation == 0) {
			return length;
		} else {
			return width;
		}
	}

	public final int getSpanY() {
		if (this.orientation == 0) {
			return width;
		} else {
			return length;
		}
	}

	public final void hit() {
		hits++;
	}

	public final int getHits() {
		return hits;
	}

	public final boolean isSunk() {
		// One hit per footprint cell is needed, e.g. 2*7 = 14 for a carrier, 1*5 = 5 for a
		// frigate.
		if (hits >= (this.length * this.width))
			return true;

		return false;
	}

	public final byte[] toByteArray() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);

		try {
			// Each value keeps only its low 8 bits; fromByteArray reads them back in this order,
			// posY before posX.
			os.writeByte(this.type);
			os.writeByte(this.posY);
			os.writeByte(this.posX);
			os.writeByte(this.orientation);
			os.writeByte(this.hits);
		} catch (Exception e) {
			System.out.println("Ship.toByteArray: " + e.toString());
		}

		return baos.toByteArray();
	}

	private void fromByteArray(byte[] data) {
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
		System.out.println("Parsing ship data");
		try {
			// readByte sign-extends, so an unplaced -1 position reads back as -1.
			this.type = is.readByte();
			this.posY = is.readByte();
			this.posX = is.readByte();
			this.orientation = is.readByte();
			this.hits = is.readByte();

			// Derived fields are rebuilt from type; a type outside 0-5 throws here and leaves name
			// null.
			this.length = sizes[type][0];
			this.width = sizes[type][1];
			this.name = displayNames[type];
		} catch (Exception e) {
			System.out.println("shipsFromByteArray: " + e.toString());
		}
	}
}
