package com.ibm.pvcws.wss.internal.confimpl;

import com.ibm.pvcws.internal.trace.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Replay cache kept as three generations of keys. Each alarm ages them one step, so a key not seen
 * again is dropped after two to three timeout intervals when wipeCache is true; otherwise the
 * third table keeps every aged key.
 */
class NonceCache {
    private static final String clsName = NonceCache.class.getName();

    /**
     * The Timer is created with its default non-daemon thread and is never cancelled here, so the
     * cache stays referenced by the scheduled task.
     */
    private final Timer _timer;

    private static class Alarm extends TimerTask {
        private NonceCache _cache;

        private Alarm (NonceCache cache) {
            super();
            _cache = cache;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.TimerTask#run()
         */
        public void run () {
            _cache.alarm();
        }
    }

    private boolean _wipeCache;
    private int _minSize;
    /**
     * Keys are compared with equals(), so the key type needs value equality. NonceManagerImpl
     * wraps the byte[] in a ByteArray for this.
     */
    private Vector _1stTable, _2ndTable, _3rdTable;

    /**
     * This constructor initializes the necessary data structures and starts the
     * cleanup alarm.
     * 
     * @param size
     *                Initial size of the cache
     * @param timeout
     *                Alarm timeout interval in seconds
     * @param wipeCache
     *                If true, drops the oldest entries at each alarm interval,
     *                otherwise keeps them in the tertiary table
     */
    protected NonceCache (int size, int timeout, boolean wipeCache) {
        if (Logger.isDebugLogged()) {
            StringBuffer methodName = new StringBuffer("> NonceCache(");
            methodName.append("int size[").append(size).append("],");
            methodName.append("int timeout[").append(timeout).append("],");
            methodName.append("boolean wipeCache[").append(wipeCache).append("])");
            Logger.log(4, clsName, methodName.toString());
        }

        // The timer is created and scheduled inside the constructor, so alarm() can run against
        // this cache as soon as the first interval has passed.
        _timer = new Timer();

        _1stTable = new Vector(size);
        _2ndTable = new Vector(size);
        _3rdTable = new Vector(size);
        _minSize = size;
        _wipeCache = wipeCache;

        // Convert the timeout to milli seconds, one for the initial delay and
        // one for the period
        final int interval = timeout * 1000;
        // Fixed-rate scheduling tries to catch up on missed runs, so a stalled timer can age the
        // tables several times in quick succession.
        _timer.scheduleAtFixedRate(new Alarm(this), interval, interval);

        if (Logger.isDebugLogged()) {
            StringBuffer resultBuf = new StringBuffer("< NonceCache(int, int, boolean)");
            Logger.log(4, clsName, resultBuf.toString());
        }
    }

    /**
     * Finds if the key is already present. If not, creates a new entry in which
     * the key is a member of the primary cache.
     * 
     * @param key
     *                Key to look for
     * @return True if the key is present in the cache
     */
    public synchronized boolean contains (Object key) {
        if (Logger.isDebugLogged()) {
            StringBuffer methodName = new StringBuffer("> contains(");
            methodName.append("Object key[").append(key).append("])");
            Logger.log(4, clsName, methodName.toString());
        }

        // Starts as true and only the miss branch clears it, so every hit returns true.
        boolean result = true;

        if (_1stTable.contains(key)) {
            if (Logger.isDebugLogged()) {
                StringBuffer buf = new StringBuffer("Found cached nonce corresponding to the key [");
                buf.append(key).append("] in the active table.");
                Logger.log(4, clsName, buf.toString());
            }
            // The cache has entry for the nonce and it is still current.
        } else if (_2ndTable.contains(key)) {
            if (Logger.isDebugLogged()) {
                StringBuffer buf = new StringBuffer("Found cached nonce corresponding to the key [");
                buf.append(key).append("] in the secondary table.");
                Logger.log(4, clsName, buf.toString());
            }
            // The cache has an entry for the nonce with secondary status.
            // Promote the entry to primary.
            _2ndTable.removeElement(key);
            _1stTable.addElement(key);
        } else if (_3rdTable.contains(key)) {
            if (Logger.isDebugLogged()) {
                StringBuffer buf = new StringBuffer("Found cached nonce corresponding to the key [");
                buf.append(key).append("] in the tertiary table.");
                Logger.log(4, clsName, buf.toString());
            }
            // The cache has an entry for the nonce with tertiary status.
            // Promote the entry to primary.
            _3rdTable.removeElement(key);
            _1stTable.addElement(key);
        } else {
            // There is no entry for the nonce. Create a new entry with
            // primary status.
            synchronized (_1stTable) {
                // Periodical stats printing
                if (Logger.isDebugLogged()) {
                    int tableCount1 = _1stTable.size();
                    int tableCount2 = _2ndTable.size();
                    int tableCount3 = _3rdTable.size();
                    // The count is logged only when the running total is an exact multiple of 100,
                    // for example 200 entries, and only when debug logging is on.
                    if ((tableCount1 + tableCount2 + tableCount3) % 100 == 0) {
                        StringBuffer buf = new StringBuffer("Number of entries: ");
                        buf.append(tableCount1 + tableCount2 + tableCount3);
                        Logger.log(4, clsName, buf.toString());
                    }
                }
                _1stTable.addElement(key);
                result = false;
                if (Logger.isDebugLogged()) {
                    StringBuffer buf = new StringBuffer("Created a new cache corresponding the key [");
                    buf.append(key).append("] in the active table.");
                    Logger.log(4, clsName, buf.toString());
                }
            }
        }

        if (Logger.isDebugLogged()) {
            StringBuffer resultBuf = new StringBuffer("< contains(Object) returns boolean[");
            resultBuf.append(result).append("]");
            Logger.log(4, clsName, resultBuf.toString());
        }

        return result;
    }

    /*
     * Ages the tables: the primary table becomes the secondary one and the
     * secondary entries move to the tertiary table.
     */
    private synchronized void mark () {
        if (_wipeCache) {
            // If the wipeCache is set, the secondary table replaces the
            // tertiary table and the old tertiary entries are dropped.
            // Otherwise, the secondary elements are appended to the
            // tertiary table.
            _3rdTable = _2ndTable;
        } else {
            final int size2 = _2ndTable.size();
            for (int j = 0; j < size2; ++j)
                _3rdTable.addElement(_2ndTable.elementAt(j));
        }
        // The elements in the primary table are transferred to the
        // secondary table.
        _2ndTable = _1stTable;
        // Create a new primary table.
        _1stTable = new Vector(_minSize > _2ndTable.size() ? _minSize : _2ndTable.size() + 100);
    }

    /*
     * Call-back for the timed task.
     */
    private void alarm () {
        // The start time is taken only to report how long mark() took.
        long curTime = System.currentTimeMillis();

        mark();

        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer();
            buf.append(" Time elapsed cleaning cache: ");
            buf.append(System.currentTimeMillis() - curTime);
            buf.append(" milliseconds, Primary cache size: ");
            buf.append(_1stTable.size());
            buf.append(", Secondary cache size: ");
            buf.append(_2ndTable.size());
            buf.append(", Tertiary cache size: ");
            buf.append(_3rdTable.size());
            Logger.log(4, clsName, buf.toString());
        }
    }
}
