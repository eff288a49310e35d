/*
 * Serializes a record's key as field 0, plus field 1 set to 0 when RecordStoreCache.getVersion()
 * is above 0; fromBytes restores id and key (default "") and reports any failure as
 * ErrorCodeException 60005.
 */
package unnamed;

public abstract class BinaryRecord extends RecordEntry2 {
    public byte[] toBytes() {
        ValueCodec codec;
        (codec = new ByteRecordStream()).writeString(0, this.key);
        if (RecordStoreCache.getVersion() > 0) {
            codec.writeInt(1, 0);
        }

        return codec.toByteArray();
    }

    public void fromBytes(byte[] data, int id) {
        try {
            ValueCodec codec = ValueCodec.createCoder(data);
            this.id = id;
            this.key = codec.readString(0, "");
        } catch (Exception e) {
            throw new ErrorCodeException(60005);
        }
    }
}
