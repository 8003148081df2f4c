/*
 * Writes outgoing packets until the connection is closed. Each pass takes the oldest packet from
 * the send queue, writes it and flushes it, then waits on the queue for up to 5 seconds if the
 * queue is empty. An IOException reports failure code 51 and any other throwable reports 52, and
 * both end the loop.
 */
package unnamed;

import java.io.IOException;

final class ReceiveTask implements Runnable {
 private final ServerConnection connection;

 ReceiveTask(ServerConnection connection) {
  super();

  this.connection = connection;
 }

 public void run() {
  while (!ServerConnection.isClosed(connection)) {
   try {
    byte[] packet = null;
    if (!ServerConnection.getSendQueue(connection).isEmpty()) {
     packet = (byte[]) ServerConnection.getSendQueue(connection).elementAt(0);
     ServerConnection.getSendQueue(connection).removeElementAt(0);
    }
    if (packet != null) {
     ServerConnection.getOutputStream(connection).write(packet, 0, packet.length);
     ServerConnection.getOutputStream(connection).flush();
    } 
   } catch (IOException err) {
    ServerConnection.reportFailure(connection, 51);
    break;
   } catch (Throwable err) {
    ServerConnection.reportFailure(connection, 52);
    break;
   }
   
   synchronized (ServerConnection.getSendQueue(connection)) {     
    if (ServerConnection.getSendQueue(connection).isEmpty()) {
     try {
      ServerConnection.getSendQueue(connection).wait(5000L);
     } catch (Throwable err) {
     }
    }
   }
  }
 }

}
