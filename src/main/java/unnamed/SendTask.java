package unnamed;

import java.io.IOException;

/**
 * Despite the name, this is the reader loop: it reads length-prefixed frames into the receive
 * queue.
 */
final class SendTask implements Runnable {
 private final ServerConnection connection;

 SendTask(ServerConnection connection) {
  super();

  this.connection = connection;
 }

 public void run() {
  while (!ServerConnection.isClosed(connection)) {
   try {
    int length;
    length = ServerConnection.getInputStream(connection).readUnsignedShort();
    // The length includes its own 2 bytes, so the payload is length - 2. Frames of length 2 or less
    // are skipped.
    if (length > 2) {
     GameState.resetState();
     final byte[] packet = new byte[length - 2];
     ServerConnection.getInputStream(connection).readFully(packet, 0, packet.length);
     ServerConnection.getReceiveQueue(connection).addElement(packet);
    }
    
   } catch (IOException err) {
    // Error 49 means an I/O failure while reading; 50 means any other failure.
    ServerConnection.reportFailure(connection, 49);
    break;
   } catch (Throwable err) {
    ServerConnection.reportFailure(connection, 50);
    break;
   }
  }
 }

}
