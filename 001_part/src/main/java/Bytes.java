/**
 * Wraps a byte sequence; each constructor hands an array, an offset and a length to
 * GameSprite.initBytes, which fills data. Numbers are written into a 16-byte buffer, and the
 * offset the writer returns marks where the encoded bytes begin, so they run from there to the end
 * of the buffer.
 */
public final class Bytes{
	public byte[] data;

	public Bytes(Bytes other) {
		GameSprite.initBytes(other.data, 0, GameSprite.byteLength(other.data), this);
	}

	public Bytes() {
		GameSprite.initBytes(new byte[]{0}, 0, 0, this);
	}

	public Bytes(byte b) {
		byte[] data = new byte[16];
		int n = GameSprite.writeByte(data, b);
		GameSprite.initBytes(data, n, 16 - n, this);
	}

	public Bytes(short s) {
		byte[] data = new byte[16];
		int n = GameSprite.writeShort(data, s);
		GameSprite.initBytes(data, n, 16 - n, this);
	}

	public Bytes(byte[] b) {
		GameSprite.initBytes(b, 0, GameSprite.byteLength(b), this);
	}

	public Bytes(Bytes other, int i, int j) {
		GameSprite.initBytes(other.data, i, j, this);
	}

	public final boolean equals(Object obj){
		if (obj instanceof Bytes) {
			// Equality is decided by GameSprite.bytesEqual.
			return GameSprite.bytesEqual((Bytes)obj, this);
		}
		else {
			return false;
		}
	}

	public Bytes(int n) {
		byte[] data = new byte[16];
		n = GameSprite.writeInt(data, n);
		GameSprite.initBytes(data, n, 16 - n, this);
	}
	
}
