/*
 * Manages one socket connection whose setup runs on its own thread. start launches run, which
 * calls connect up to three times over the stored server list and then starts a SendTask thread
 * and a ReceiveTask thread. Outgoing byte arrays go into sendQueue through enqueue; received
 * messages wait in receiveQueue until dispatchNext hands them to GameApp one at a time. The server
 * list, chosen index, failure count and packet sequence are static, so every instance shares them
 * and they survive reconnects. close sets the volatile closed flag and state 3, then shuts the
 * streams and the connection.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ServerConnection implements Runnable {
   private String address;
   private StreamConnection connection = null;
   private DataInputStream inputStream = null;
   private DataOutputStream outputStream = null;
   private Thread writerThread = null;
   private Thread readerThread = null;
   private volatile boolean closed = false;
   /**
    * Guarded by its own monitor; enqueue and close notify on it so that threads waiting there wake
    * up.
    */
   private final Vector sendQueue = new Vector();
   /**
    * Holds raw batch byte arrays or {ShortPair, byte[]} pairs; dispatch splits each batch and
    * appends its later pairs here.
    */
   private final Vector receiveQueue = new Vector();
   /**
    * 0 before start, 1 while connecting, 2 once both streams are open, 3 after close.
    */
   private int state = 0;
   private static String SERVER_LIST_KEY = "QQRMS_ServerList";
   /**
    * Each entry uses the host:port;mask form that filterServers and connect parse.
    */
   private static String[] defaultServers = new String[]{"203.0.113.26:14000;255", "203.0.113.26:14000;255"};
   private static String[] serverList = defaultServers;
   /**
    * Index into the filtered list; -1 makes connect pick a start from the clock, and run advances
    * it after every failed attempt.
    */
   public static int serverIndex = -1;
   private static int failCount = 0;
   public static byte serverMask = 0;
   /**
    * Index 0 gives 0, which every mask satisfies; index n from 1 to 8 gives bit n-1, so index 3
    * selects the bit value 4.
    */
   private int[] bitMasks = new int[]{0, 1, 2, 4, 8, 16, 32, 64, 128};
   private static short packetSeq = -1;
   private static byte pendingFlag = 0;
   private static byte pendingLevel = 0;

   public final void enqueue(byte[] data) {
      synchronized(this.sendQueue) {
         this.sendQueue.addElement(data);
         this.sendQueue.notifyAll();
      }
   }

   public final void close() {
      // Runs only once, because later calls find closed already set. An error while closing one
      // stream is ignored so that the other stream and the connection still get closed.
      if (!this.closed) {
          this.closed = true;
          this.state = 3;
         // Wakes any thread blocked on sendQueue so it can see that closed is set.
         synchronized(this.sendQueue) {
             this.sendQueue.notifyAll();
         }

         if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (Throwable e) {
            }
         }

         if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (Throwable e) {
            }
         }

         if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Throwable e) {
            }
         }

      }
   }

   public final void start() {
      // Only a call made in state 0 launches the thread; run and connect move state on, so repeat
      // calls do nothing.
      if (this.state == 0) {
          this.state = 1;
         Thread thread;
         (thread = new Thread(this)).setPriority(Thread.MIN_PRIORITY);
         thread.start();
      }
   }

   public final void run() {
      try {
         Thread.sleep(80L);
      } catch (Exception e) {
      }

      // Each failure bumps failCount and moves to the next index. The limit of three is checked
      // before the permission case, so a SecurityException (42) on the third attempt gets the
      // generic message. Success resets failCount.
      while(!this.closed) {
         int result;
         if ((result = this.connect()) == 0) {
             failCount = 0;
            break;
         }

         ++failCount;
          serverIndex++;
         if (failCount >= 3) {
             this.reportError(result, "建立网络连接失败！");
            return;
         }

         if (result == 42) {
             this.reportError(result, "程序无法获得访问网络的权限，请退出程序后在系统中设置允许程序访问网络，重新启动程序，看到允许访问网络的提示时选择“确认”。");
            return;
         }
      }

      try {
         Thread.sleep(80L);
      } catch (Exception e) {
      }

       // The thread stored as readerThread runs a SendTask and writerThread runs a ReceiveTask;
       // both start only after a connection succeeds.
       this.readerThread = new Thread(new SendTask(this));
       this.readerThread.setPriority(Thread.NORM_PRIORITY);
       this.readerThread.start();
       this.writerThread = new Thread(new ReceiveTask(this));
       this.writerThread.setPriority(Thread.NORM_PRIORITY);
       this.writerThread.start();
   }

   // Returns 0 on success, otherwise an error code from 40 to 46.
   private int connect() {
      try {
          this.state = 1;
         StringBuffer url = (new StringBuffer()).append("socket://");
         String[] servers;
         // Falls back to mask index 0, which keeps every entry that has a ';' suffix, then to the
         // built-in list when none does.
         if ((servers = filterServers(serverMask)) == null) {
            servers = filterServers((byte)0);
         }

         if (servers == null) {
            servers = defaultServers;
         }

         String[] candidates = servers;
         if (serverIndex < 0) {
             // Picks a start from the clock; for example, 12345678 ms gives 123456 % 2 = 0 with
             // two entries.
             serverIndex = (int)(System.currentTimeMillis() / 100L % candidates.length);
         }

         // run increments serverIndex after each failure, so here it wraps back to the first
         // entry.
         if (serverIndex >= candidates.length) {
             serverIndex = 0;
         }

         String entry = candidates[serverIndex];
         int separator;
         // Strip the ";mask" suffix from the entry
         if (entry != null && (separator = entry.indexOf(";")) != -1) {
            entry = entry.substring(0, separator);
         }

         this.address = url.append(entry).toString();
         // Exceptions from here map to codes 40 to 44, most specific first;
         // ConnectionNotFoundException extends IOException, so it must be caught before it.
         this.connection = (StreamConnection)Connector.open(this.address, Connector.READ_WRITE, false);
      } catch (IllegalArgumentException e) {
         return 40;
      } catch (ConnectionNotFoundException e) {
         return 41;
      } catch (SecurityException e) {
         return 42;
      } catch (IOException e) {
         return 43;
      } catch (Exception e) {
         return 44;
      }

      try {
          this.outputStream = this.connection.openDataOutputStream();
          this.inputStream = this.connection.openDataInputStream();
      } catch (IOException e) {
         return 45;
      } catch (Exception e) {
         return 46;
      }

       this.state = 2;
      return 0;
   }

   private void reportError(int code, String message) {
      // Only reports while logged in and not ready; otherwise failures are silent.
      if (!this.closed && !GameState.isReady() && GameState.loggedIn) {
         // Closes first so the closed flag blocks repeat reports, then returns to the login screen
         // and shows the code, followed by the message after a colon when the message is not null.
         this.close();
         GameState.resetFlags();
         LoginScreen.openLogin();
         PopupDialog.showConfirm((new StringBuffer()).append("连接错误(").append(code).append(")").append(message != null ? (new StringBuffer()).append(":").append(message).toString() : "").toString());
      }

   }

   /**
    * Read errors are printed and swallowed, so the caller may get a batch holding only what was
    * read before the failure.
    */
   private static ItemListData parseBatch(byte[] data) {
      ItemListData batch = null;

      try {
         batch = new ItemListData();
         batch.readFrom(new DataReader(data));
      } catch (Exception e) {
         e.printStackTrace();
      }

      return batch;
   }

   public static void saveServerList(String[] servers) {
       // The in-memory list changes even if writing fails; the serialized array is stored as the
       // single record under SERVER_LIST_KEY.
       serverList = servers;
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);

      try {
         DataReader.writeObject(dataStream, servers, -1, 0);
      } catch (Exception e) {
      }

      byte[][] records = new byte[][]{byteStream.toByteArray()};
      DataReader.saveRecords(SERVER_LIST_KEY, records);
   }

   public static void loadServerList() {
      byte[][] records;
      // With no stored record, or when reading fails, serverList keeps its current value, which
      // starts as the defaults.
      if ((records = DataReader.loadRecords(SERVER_LIST_KEY)) != null && records.length > 0) {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(records[0]);
         DataInputStream dataStream = new DataInputStream(byteStream);

         try {
             serverList = (String[])ResourceTable.readArray(dataStream, -1, 0);
         } catch (Exception e) {
         }
      }

   }

   // Entries look like "host:port;mask"; keeps those whose mask contains the requested bit.
   private String[] filterServers(byte maskIndex) {
      // A negative or too-large index returns null, which connect treats the same as no match.
      if (maskIndex >= 0 && maskIndex < this.bitMasks.length) {
         Vector matches = new Vector();

         try {
            // Entries without ';' are skipped. An unparseable mask counts as 128, so that entry
            // matches only index 8 or 0. For example, mask 255 with index 3 gives 255 & 4 = 4, so
            // the entry is kept.
            for(int i = 0; serverList != null && i < serverList.length; ++i) {
               int separator;
               if ((separator = serverList[i].indexOf(";")) != -1) {
                  String maskText = serverList[i].substring(separator + 1);
                  int mask;

                  try {
                     mask = Integer.parseInt(maskText);
                  } catch (Exception e) {
                     mask = 128;
                  }

                  if ((mask & this.bitMasks[maskIndex]) == this.bitMasks[maskIndex]) {
                     matches.addElement(serverList[i]);
                  }
               }
            }

            int size;
            // An empty result comes back as null rather than a zero-length array, and connect
            // relies on that for its fallbacks.
            if ((size = matches.size()) <= 0) {
               return null;
            } else {
               String[] result = new String[size];
               matches.copyInto(result);
               matches.removeAllElements();
               return result;
            }
         } catch (Exception e) {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Handles at most one message per call, taken from the head of receiveQueue.
    */
   public final void dispatchNext() {
      Object next = null;
      if (this.receiveQueue.size() > 0) {
         next = this.receiveQueue.elementAt(0);
          this.receiveQueue.removeElementAt(0);
      }

      if (next != null) {
         this.dispatch(next);
      }
   }

   public static void resetSequence(short sequence) {
       packetSeq = -1;
   }

   /**
    * Writes a fixed run of header fields, including the current packetSeq, the account id
    * truncated to an int and a fresh ClientId value, then returns the writer so the caller can
    * append the body.
    */
   public static ByteWriter buildPacketHeader(short command, short subCommand) {
      ByteWriter writer;
      (writer = new ByteWriter()).writeShort(0);
      writer.writeShort(1608);
      writer.writeShort(packetSeq);
      writer.writeShort(11009);
      writer.writeByte(113);
      writer.writeByte(0);
      writer.writeInt((int)GameApp.config.accountId);
      writer.writeByte(0);
      writer.writeShort(136);
      writer.writeShort(10);
      writer.writeLongString(ClientId.next());
      writer.setMark();
      writer.writeShort(0);
      writer.writeInt((int)GameApp.config.accountId);
      writer.writeInt(500);
      return writer;
   }

   private void dispatch(Object message) {
      if (message != null) {
         try {
            if (message instanceof byte[]) {
               // A batch: queue all but the first entry, handle the first now
               ItemListData batch = parseBatch((byte[])message);

               // Starts at 1 because entry 0 is handled right away below; an empty or failed batch
               // has no entry pairs, so nothing is handled.
               int count = Math.min(batch.itemList.size(), batch.blobList.size());
               for(int i = 1; i < count; ++i) {
                   // Later pairs go to the tail, after anything already queued, so they run on
                   // later dispatchNext calls.
                   this.receiveQueue.addElement(new Object[]{batch.itemList.elementAt(i), batch.blobList.elementAt(i)});
               }

               if (count > 0) {
                  this.dispatch(new Object[]{batch.itemList.elementAt(0), batch.blobList.elementAt(0)});
               }
            } else {
               // Any other message is a pair: the ShortPair supplies the command, and the byte
               // array becomes the DataReader passed to handleCommand.
               Object[] entry = (Object[])message;
               DataReader store = new DataReader((byte[])entry[1]);
               GameApp.getApp().handleCommand(((ShortPair)entry[0]).command, store);
            }
         } finally {
         }

      }
   }

   /**
    * Package-level accessors that expose private connection state to other classes in this
    * package.
    */
   static boolean isClosed(ServerConnection connection) {
      return connection.closed;
   }

   static DataInputStream getInputStream(ServerConnection connection) {
      return connection.inputStream;
   }

   static Vector getReceiveQueue(ServerConnection connection) {
      return connection.receiveQueue;
   }

   static void reportFailure(ServerConnection connection, int code) {
      connection.reportError(code, null);
   }

   static Vector getSendQueue(ServerConnection connection) {
      return connection.sendQueue;
   }

   static DataOutputStream getOutputStream(ServerConnection connection) {
      return connection.outputStream;
   }
}
