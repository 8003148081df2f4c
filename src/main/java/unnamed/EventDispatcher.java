/*
 * Downloads resource files, keeps a stored list of which files are already on the device, and
 * tells a Widget when all are present. configure posts one request naming the wanted resource ids.
 * handleResponse collects the returned download records; once there is one per id, checkUpdates
 * compares them with the stored list, deletes outdated copies, and publishes url and version
 * tables in static fields. run, started on its own thread by startAsync, waits for any
 * confirmation dialog and for those tables, then sends one GET per missing file and polls until
 * that file appears in the stored list, which writeFile updates. Nearly all this state is static
 * and shared by every instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class EventDispatcher implements Runnable {
    private Widget listener;
    /**
     * Ids requested by configure. Every per-resource array below is sized from this, and
     * handleResponse goes on only once it has this many records.
     */
    private static int[] resourceIds = new int[]{1, 2, 3};
    /**
     * These vectors build up download records across handleResponse calls, until configure clears
     * them.
     */
    private static Vector resourceUrls = new Vector();
    private static Vector resourcePaths = new Vector();
    private static Vector resourceMinVersions = new Vector();
    private static Vector resourceMaxVersions = new Vector();
    private static String[] urlArray = new String[resourceIds.length];
    private static String[] pathArray = new String[resourceIds.length];
    private static int[] minVersionArray = new int[resourceIds.length];
    private static int[] maxVersionArray = new int[resourceIds.length];
    /**
     * Files that run fetches, in order. progressLabels gives a text prefix per file, and the
     * progress label is created only when progressLabels is non-null.
     */
    private static String[] fileNames = null;
    private static String[] progressLabels = null;
    private HttpMessage currentRequest;
    /**
     * Loaded copy of the stored list as {path, version} pairs. saveCache sets it back to null so
     * that the next loadCache reads the record store again.
     */
    private static String[][] cachedEntries;
    /**
     * Published by checkUpdates: file names, their download urls and their maximum versions,
     * matched by index. run waits until maxVersions is non-null.
     */
    private static String[] keys;
    private static String[] values;
    private static int[] maxVersions;
    /**
     * Set by checkUpdates when an optional update needs the user's answer. run waits while its
     * waiting flag is set, then clears it.
     */
    public static PopupDialog confirmDialog;

    public EventDispatcher(Widget listener) {
        this.listener = listener;
    }

    /**
     * Resets the published tables and the collected records and resizes the per-resource arrays.
     * It then sends one POST whose body wraps a separately encoded sub-request for each resource
     * id. Exceptions are only printed.
     */
    public static void configure(int[] resourceIds, String[] fileNames, String[] progressLabels) {
        // Clearing these makes a run started afterwards wait for the new answer instead of using
        // tables from an earlier one.
        EventDispatcher.keys = null;
        EventDispatcher.values = null;
        EventDispatcher.maxVersions = null;
        EventDispatcher.resourceUrls.removeAllElements();
        EventDispatcher.resourcePaths.removeAllElements();
        EventDispatcher.resourceMinVersions.removeAllElements();
        EventDispatcher.resourceMaxVersions.removeAllElements();
        EventDispatcher.resourceIds = resourceIds;
        EventDispatcher.urlArray = new String[resourceIds.length];
        EventDispatcher.pathArray = new String[resourceIds.length];
        EventDispatcher.minVersionArray = new int[resourceIds.length];
        EventDispatcher.maxVersionArray = new int[resourceIds.length];
        EventDispatcher.progressLabels = progressLabels;
        EventDispatcher.fileNames = fileNames;
        DataWriter encoder = new DataWriter();
        try {
            Vector bodyEntries = new Vector();
            for(int i = 0; i < EventDispatcher.resourceIds.length; i++) {
                Rgb param = new Rgb();
                param.gameId = 1002;
                param.resourceId = EventDispatcher.resourceIds[i];
                param.blue = 0;
                Vector params = new Vector();
                params.addElement(param);
                DataWriter subWriter = new DataWriter();
                subWriter.writeVector(params, 0);
                ByteRecord bodyEntry = new ByteRecord();
                // Evaluates to requestType 4; the HttpMessage below uses the same value.
                bodyEntry.requestType = (short)(504 - 500);
                bodyEntry.body = subWriter.toByteArray();
                bodyEntries.addElement(bodyEntry);
            }
            RoomInfoPacket request = new RoomInfoPacket();
            request.channelType = GameHall.channelType;
            request.sessionId = 10002;
            request.protocolVersion = GameHall.protocolVersion;
            request.appId = GameHall.appId;
            request.deviceId = GameHall.deviceId;
            request.platformName = GameHall.platformName;
            // The screen size string goes in the screenSize field, which writeTo writes as tag 6.
            request.screenSize = "240_320";
            request.accountId = GameApp.config.accountId;
            request.gameId = 1002;
            request.requests = bodyEntries;
            request.writeTo(encoder);
            HttpMessage httpRequest = new HttpMessage((short)(504 - 500), GameHall.defaultUrl, encoder.toByteArray(), null);
            httpRequest.method = "POST";
            GameApp.getApp().sendCommand(httpRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Ignores anything other than a Token with status 0, and swallows parse errors. Records from
     * successive calls add up until configure clears them. checkUpdates runs with prompting and
     * deletion both enabled.
     */
    public static void handleResponse(Object response) {
        try {
            if (!(response instanceof Token)) {
                return;
            }

            Token payload;
            if ((payload = (Token)response).status != 0) {
                return;
            }

            DataReader dataReader = new DataReader(payload.data);
            Vector schema = new Vector();
            // The single SaveRecord tells the reader the element type of the vector to decode.
            schema.addElement(new SaveRecord());
            Vector records = (Vector)dataReader.read(schema, 0, true);
            int count;
            if ((count = records.size()) > 0) {
                for(int i = 0; i < count; ++i) {
                    SaveRecord entry = (SaveRecord)records.elementAt(i);
                    EventDispatcher.resourceUrls.addElement(entry.downloadUrl);
                    EventDispatcher.resourcePaths.addElement(entry.fileName);
                    EventDispatcher.resourceMinVersions.addElement(new Integer(entry.minVersion));
                    EventDispatcher.resourceMaxVersions.addElement(new Integer(entry.maxVersion));
                }
            }

            // For example, with three ids, a reply carrying two records waits; a later reply with
            // one more brings the total to three and starts the check. Any further record pushes
            // the total past three, so it never matches again.
            if (EventDispatcher.resourceUrls.size() == resourceIds.length) {
                EventDispatcher.resourceUrls.copyInto(urlArray);
                EventDispatcher.resourcePaths.copyInto(pathArray);

                for(int i = 0; i < resourceIds.length; ++i) {
                    EventDispatcher.minVersionArray[i] = (Integer)EventDispatcher.resourceMinVersions.elementAt(i);
                    EventDispatcher.maxVersionArray[i] = (Integer)EventDispatcher.resourceMaxVersions.elementAt(i);
                }

                checkUpdates(EventDispatcher.pathArray, EventDispatcher.urlArray, EventDispatcher.minVersionArray, EventDispatcher.maxVersionArray, true, true);
            }
        } catch (Exception e) {
            return;
        }

    }

    public final void startAsync() {
        (new Thread(this)).start();
    }

    /**
     * Steps run in a fixed order: the dialog must be dismissed first, and the tables from
     * checkUpdates must be present, before any download starts. Files are fetched one after
     * another, and the next request goes out only once the previous file is in the stored list.
     */
    public final void run() {
        int i;
        if (confirmDialog != null) {
            confirmDialog.setOwner(GameApp.getInstance());

            while(confirmDialog.waiting) {
                try {
                    Thread.sleep(300L);
                } catch (Exception e) {
                }
            }

            confirmDialog = null;
        }

        RichTextLabel label = null;
        if (progressLabels != null) {
            label = new RichTextLabel();
            label.setAlignment(4);
            label.foreground = 255;
            // Places the label about centred on the width of the first file name plus "00%", moved
            // 8 pixels left and 20 pixels below the middle of the screen.
            label.setPosition((AppManager.getCurrentScreen().getWidth() - GameApp.defaultFont.stringWidth(fileNames[0] + "00%")) / 2 - 8, AppManager.getCurrentScreen().getHeight() / 2 + 20);
            GameApp.getInstance().addOverlay(label);
        }

        // Polls every 300 ms until checkUpdates has published the tables.
        while(maxVersions == null) {
            try {
                Thread.sleep(300L);
            } catch (Exception e) {
            }
        }

        for(i = 0; i < fileNames.length; ++i) {
            String fileName;
            String url;
            // Files already in the stored list, or whose names start with a slash, are not
            // requested. The url and version are looked up by name in the published tables, and
            // stay null and -1 when the name is not listed.
            if (!isLocal(fileNames[i]) && (fileName = fileNames[i]) != null) {
                int index;
                url = null;
                if (keys != null && (index = UiHelper.indexOfString(fileName, keys)) >= 0) {
                    url = values[index];
                }

                int maxVersion = -1;
                if (keys != null && (index = UiHelper.indexOfString(fileName, keys)) >= 0) {
                    maxVersion = maxVersions[index];
                }

                // The ResponseSaver is given this dispatcher, the file name and the expected
                // version for when the download completes.
                currentRequest = new HttpMessage(url, null, new ResponseSaver(this, fileName, maxVersion));
                currentRequest.method = "GET";
                currentRequest.timeout = 50;
                GameApp.getApp().sendCommand(currentRequest);
            }

            // The loop ends only when the file is in the stored list. Meanwhile it refreshes the
            // label from the request's byte counters every 300 ms.
            while(!isLocal(fileNames[i])) {
                if (progressLabels != null && i < progressLabels.length && progressLabels[i] != "") {
                    url = null;
                    if (progressLabels != null) {
                        url = progressLabels[i];
                    }

                    fileName = url;
                    if (currentRequest != null && url != null) {
                        // For example, 15360 of 20480 bytes received shows the prefix followed by
                        // 75%. When the total is 10240 or less, the prefix is followed by 0%.
                        long total = currentRequest.totalBytes;
                        long received = currentRequest.receivedBytes;
                        // Percentages are only shown once the download is larger than 10 KB
                        if (total > 10240L) {
                            fileName = url + received * 100L / total + "%";
                        } else {
                            fileName = url + "0%";
                        }
                    }

                    label.setText(fileName);
                }

                try {
                    Thread.sleep(300L);
                } catch (Exception e) {
                }
            }
        }

        if (label != null) {
            GameApp.getInstance().removeOverlay(label);
        }

        // Once every file is present, the listener gets this dispatcher as the source and null as
        // the argument.
        if (listener != null) {
            listener.handleEvent(this, null);
        }

    }

    /**
     * Each record holds a path and a version, split at the first newline. When no stored list
     * exists the result is an empty array, so callers never get null. This method is synchronized,
     * as are saveCache and writeFile, so the list is not read while it is being rewritten.
     */
    private static synchronized String[][] loadCache() {
        if (cachedEntries == null) {
            byte[][] records = DataReader.loadRecords("QQGameResList");
            if (records != null) {
                String[][] pairs = new String[records.length][];

                for(int i = 0; i < pairs.length; ++i) {
                    String content = new String(records[i]);
                    int split = content.indexOf("\n");
                    pairs[i] = new String[2];
                    pairs[i][0] = content.substring(0, split);
                    pairs[i][1] = content.substring(split + 1);
                }

                cachedEntries = pairs;
            } else {
                cachedEntries = new String[0][];
            }
        }

        return cachedEntries;
    }

    /**
     * Writes every entry back as path, newline, version, using the platform default encoding. It
     * then drops the loaded copy so the next loadCache reflects the store.
     */
    private static synchronized void saveCache(String[][] entries) {
        byte[][] records = new byte[entries.length][];

        for(int i = 0; i < records.length; ++i) {
            String content = entries[i][0] + "\n" + entries[i][1];
            records[i] = content.getBytes();
        }

        DataReader.saveRecords("QQGameResList", records);
        cachedEntries = null;
    }

    /**
     * keys, values, minVersions and maxVersions are parallel arrays, indexed by the position of a
     * name in keys. A stored entry that is missing from keys or out of date has its record stores
     * deleted and is dropped from the list. The remaining entries are saved once at the end, and
     * only after that are the tables published for run.
     */
    public static void checkUpdates(String[] keys, String[] values, int[] minVersions, int[] maxVersions, boolean promptOptional, boolean allowDelete) {
        String[][] cache;
        int i = 0;
        boolean needUpdate = false;
        if ((cache = loadCache()) != null) {
            while(true) {
                if (i >= cache.length) {
                    break;
                }

                String path = cache[i][0];
                int version = -1;

                try {
                    // A version that cannot be parsed stays -1, which falls outside the allowed
                    // range unless the minimum is -1 or lower.
                    version = Integer.parseInt(cache[i][1]);
                } catch (Exception e) {
                }

                // Required: the cached version is outside [min, max]; optional: it is below max
                boolean required = true;
                boolean optional = false;
                int j;
                // For example, with min 1 and max 3: stored version 2 is optional only; version 3
                // is neither and is kept; version 0, or a name not in keys, is required.
                if ((j = UiHelper.indexOfString(path, keys)) >= 0 && version >= minVersions[j] && version <= maxVersions[j]) {
                    required = false;
                }

                if (j != -1 && version >= minVersions[j] && version < maxVersions[j]) {
                    optional = true;
                }

                if (required || optional) {
                    // With prompting on, the first entry that is optional only opens a yes/no
                    // dialog built from the same tables and returns at once. This call then saves
                    // nothing and publishes nothing.
                    if (promptOptional && !required && optional) {
                        RichTextLabel yesLabel = new RichTextLabel("是");
                        RichTextLabel noLabel = new RichTextLabel("否");
                        confirmDialog = new PopupDialog(new OptionsAction(yesLabel, keys, values, minVersions, maxVersions, noLabel), yesLabel);
                        confirmDialog.setCommands(yesLabel, noLabel);
                        confirmDialog.context = yesLabel;
                        confirmDialog.value = noLabel;
                        confirmDialog.createEditor("发现资源有可选更新\n是否下载？");
                        return;
                    }
                    boolean doDelete;
                    if (required || optional && allowDelete) {
                        doDelete = true;
                    } else {
                        doDelete = false;
                    }

                    if (doDelete) {
                        try {
                            needUpdate = true;
                            // Nulling the path in the loaded array marks the entry for the filter
                            // below. Because cachedEntries is the same array, this also changes it
                            // until saveCache clears it.
                            cache[i][0] = null;
                            cache[i][1] = null;

                            try {
                                // Deletes the chunk stores numbered 0 to 19 in order. The try sits
                                // outside the loop, so the first store that cannot be deleted,
                                // such as one past the last chunk written, ends the deletion.
                                for(int chunk = 0; chunk < 20; ++chunk) {
                                    RecordStore.deleteRecordStore(recordName(path, chunk));
                                }
                            } catch (Exception e) {
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                ++i;
            }
        }

        if (needUpdate) {
            Vector validEntries = new Vector();

            for(i = 0; i < cache.length; ++i) {
                if (cache[i] != null && cache[i].length > 0 && cache[i][0] != null) {
                    validEntries.addElement(cache[i]);
                }
            }

            String[][] filtered = new String[validEntries.size()][];

            for(i = 0; i < filtered.length; ++i) {
                filtered[i] = (String[])validEntries.elementAt(i);
            }

            saveCache(filtered);
        }

        EventDispatcher.keys = keys;
        EventDispatcher.values = values;
        EventDispatcher.maxVersions = maxVersions;
    }

    /**
     * A name starting with a slash counts as present without checking the list. Any other name
     * must equal a stored path exactly.
     */
    private static boolean isLocal(String fileName) {
        if (fileName.startsWith("/")) {
            return true;
        } else {
            String[][] entries;
            if ((entries = loadCache()) != null) {
                for(int i = 0; i < entries.length; ++i) {
                    if (fileName.equals(entries[i][0])) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Splits data into record stores of up to 56320 bytes, named by recordName; for example,
     * 120000 bytes give chunks 0 and 1 of 56320 bytes and chunk 2 of 7360. If any chunk write
     * fails, the method returns before touching the list, so isLocal stays false for that path.
     * Otherwise the path's version is replaced or a new entry is added, and the list is saved.
     */
    public static synchronized void writeFile(String path, String version, byte[] data, int offset, int length) {
        int chunks = 0;
        int size;

        // Data is stored in record stores of at most 56320 bytes each
        for(int record = 0; record < length; record += size) {
            size = 56320;
            if (record + 56320 > length) {
                size = length - record;
            }

            String recordName = recordName(path, chunks++);
            if (!DataReader.writeChunk(recordName, data, record, size)) {
                return;
            }
        }

        String[][] entries;
        boolean found = false;
        if ((entries = loadCache()) != null && entries.length > 0) {
            for(int i = 0; i < entries.length; ++i) {
                if (path.equals(entries[i][0])) {
                    found = true;
                    entries[i][1] = version;
                    break;
                }
            }
        }

        if (!found) {
            int count;
            if (entries != null) {
                count = entries.length;
            } else {
                count = 0;
            }

            // The stored list has no spare room, so a new path needs an array one longer, with the
            // old rows copied over.
            String[][] expanded = new String[count + 1][2];
            if (count > 0) {
                System.arraycopy(entries, 0, expanded, 0, count);
            }

            expanded[count][0] = path;
            expanded[count][1] = version;
            entries = expanded;
        }

        saveCache(entries);
    }

    /**
     * For example, prefix "a.bin" and index 2 give "a.binV1_2". writeFile and checkUpdates both
     * build chunk names this way, which is how checkUpdates finds the chunks writeFile made.
     */
    public static String recordName(String prefix, int index) {
        return prefix + "V1_" + index;
    }
}
