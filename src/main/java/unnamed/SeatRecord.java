/*
 * Holds one seat's record and moves it through DataWriter and DataReader using field tags 0 to 13.
 * equals compares every field, name included. Exceptions while writing or reading are printed and
 * swallowed, so a failed call leaves the stream or the record partly done.
 */
package unnamed;

public final class SeatRecord extends EventHandler {
 public long id = 0;
 public String name = "";
 public byte seatState = 0;
 public short iconIndex = 0;
 public short seat = 0;
 public int score = 0;
 public int flags = 0;
 public short winRate = 0;
 public short mode = 0;
 public short state = 0;
 public long timestamp = 0;
 private int extra1 = 0;
 private int extra2 = 0;
 private int extra3 = 0;
 
 /**
  * Throws ClassCastException for a non-SeatRecord argument and NullPointerException for null.
  */
 public final boolean equals(Object b) {
  final SeatRecord other = (SeatRecord) b;
  return (GameWrapper.isEqual(id, other.id)
    && name.equals(other.name) 
    && GameWrapper.isEqual(seatState, other.seatState) 
    && GameWrapper.isEqual(iconIndex, other.iconIndex)
    && GameWrapper.isEqual(seat, other.seat) 
    && GameWrapper.isEqual(score, other.score)
    && GameWrapper.isEqual(flags, other.flags)
    && GameWrapper.isEqual(winRate, other.winRate)
    && GameWrapper.isEqual(mode, other.mode)
    && GameWrapper.isEqual(state, other.state)
    && GameWrapper.isEqual(timestamp, other.timestamp)
    && GameWrapper.isEqual(extra2, other.extra2)
    && GameWrapper.isEqual(extra1, other.extra1)
    && GameWrapper.isEqual(extra3, other.extra3));
  }
 
 /**
  * Field tags 0 to 13 must match the read order in readFrom.
  */
 public final void writeTo(DataWriter mapper) {
  try {
   // Only the low 32 bits of id are written, and readFrom reads them back as unsigned.
   mapper.writeInt((int) id, 0);
   mapper.writeObject(name, 1);
   mapper.writeByte(seatState, 2);
   mapper.writeShort(iconIndex, 3);
   mapper.writeShort(seat, 4);
   mapper.writeInt(score, 5);
   mapper.writeInt(flags, 6);
   mapper.writeShort(winRate, 7);
   mapper.writeShort(mode, 8);
   mapper.writeShort(state, 9);
   mapper.writeLong(timestamp, 10);
   mapper.writeInt(extra1, 11);
   mapper.writeInt(extra2, 12);
   mapper.writeInt(extra3, 13);
  } catch (Exception err) {
   err.printStackTrace();
  }
 }
 
 public final void readFrom(DataReader resources) {
  try {
   // Each field is reset before its read. If a read throws, that field stays at its default while
   // the later fields keep their previous values.
   id = 0;
   // The mask keeps the int unsigned, so a stored -1 reads back as 4294967295 and not as -1.
   id = resources.read((int) id, 0, true) & 0xFFFFFFFFL;
   name = "";
   name = resources.read(name, 1, true);
   seatState = 0;
   seatState = resources.read(seatState, 2, true);
   iconIndex = 0;
   iconIndex = resources.read(iconIndex, 3, true);
   seat = 0;
   seat = resources.read(seat, 4, true);
   score = 0;
   score = resources.read(score, 5, true);
   flags = 0;
   flags = resources.read(flags, 6, true);
   winRate = 0;
   winRate = resources.read(winRate, 7, true);
   mode = 0;
   mode = resources.read(mode, 8, true);
   state = 0;
   state = resources.read(state, 9, true);
   timestamp = 0;
   timestamp = resources.read(timestamp, 10, true);
   extra1 = 0;
   extra1 = resources.read(extra1, 11, true);
   extra2 = 0;
   extra2 = resources.read(extra2, 12, true);
   extra3 = 0;
   extra3 = resources.read(extra3, 13, true);
  } catch (Exception err) {
   err.printStackTrace();
  }
 }
 
 public SeatRecord() {
 }
 
}
