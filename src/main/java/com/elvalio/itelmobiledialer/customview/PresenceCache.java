package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.elvalio.itelmobiledialer.database.CallLogDatabase;
import com.elvalio.itelmobiledialer.database.PresenceEntry;

import java.lang.ref.WeakReference;
import java.util.HashMap;

//keeps presence information cached, indexed by id and by number


//This is a singleton class
//It uses the loader manager of the screen that last asked for it, held weakly so that the
//process-wide instance does not keep a closed screen alive


public class PresenceCache {
    private static PresenceCache instance = null;

    private HashMap<Long, PresenceEntry> byId = null;
    private HashMap<String, PresenceEntry> byNumber = null;

    private PresenceCallbacks callbacks = null;
    private WeakReference<LoaderManager> loaderManager = null;
    private Context context = null;

    private CallLogDatabase callLogDatabase;

    //don't call this directly, always use getInstance
    private PresenceCache(Context context, LoaderManager loaderManager){
        this.context = context.getApplicationContext();
        this.loaderManager = new WeakReference<LoaderManager>(loaderManager);
        callLogDatabase = CallLogDatabase.getInstance(context);
        byId = new HashMap<>();
        byNumber = new HashMap<>();
        callbacks = new PresenceCallbacks();
        initLoader();
    }

    //call this to initialize this class
    public static PresenceCache getInstance(Context context, LoaderManager loaderManager){
        // The first call fixes the context. A later call hands the loader to its screen's loader
        // manager, which keeps one it already holds; the loader restarts when the state is dead.
        if(instance == null)
            instance = new PresenceCache(context, loaderManager);
        else {
            instance.loaderManager = new WeakReference<LoaderManager>(loaderManager);
            if(instance.loadState == LOAD_STATE_DEAD)
                instance.restartLoader();
            else
                instance.initLoader();
        }
        return instance;
    }

    private static final int LOAD_STATE_ALIVE = 0;
    private static final int LOAD_STATE_LOADING = 1;
    private static final int LOAD_STATE_DEAD = -1;
    /**
     * Starts dead. onCreateLoader sets loading, onLoadFinished sets alive, and onLoaderReset sets
     * dead again.
     */
    private int loadState = LOAD_STATE_DEAD;
    private void initLoader(){
        // This loader id must match the one in restartLoader and the id checks in the callbacks.
        loaderManager.get().initLoader(6276,  null, callbacks);
    }

    private void restartLoader(){
        loaderManager.get().restartLoader(6276, null, callbacks);
    }

    private class PresenceCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            loadState = LOAD_STATE_LOADING;
            return new AsyncCursorLoader(context){

                @Override
                public Cursor loadCursor() {
                    android.database.Cursor c = null;
                    try
                    {
                        c = callLogDatabase.queryPresence();
                    } catch (SQLException e){
                        // On SQLException the cursor stays null. onLoadFinished then adds nothing
                        // but still marks the cache alive.
                        e.printStackTrace();
                    }

                    if(c != null)
                    {
                        // forces the query to run while still in the background
                        c.getCount();
                        // Ties this cursor to CallLogDatabase.PRESENCE_URI.
                        this.registerContentObserver(c, CallLogDatabase.PRESENCE_URI);
                    }
                    return c;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // The maps are replaced by the delivered rows, so a subscriber that is gone drops out.
            // If two rows share a number, byNumber keeps the last one read.
            if(6276 == loader.getId()){
                synchronized (byId)
                {
                    byId.clear();
                }
                synchronized (byNumber)
                {
                    byNumber.clear();
                }
                //add the rows to the maps
                if(cursor != null && cursor.moveToFirst())
                    do {
                        PresenceEntry entry = new PresenceEntry();
                        // The id is read as an int and widened to a long for the byId key.
                        entry.id = cursor.getInt(cursor.getColumnIndex("_id"));

                        entry.number = cursor.getString(cursor.getColumnIndex("number"));
                        entry.presenceState = cursor.getInt(cursor.getColumnIndex("presencestate"));
                        entry.presenceNote = cursor.getString(cursor.getColumnIndex("presencenote"));

                        // Each map is locked separately, so a reader can see an entry in byId
                        // before it appears in byNumber.
                        synchronized (byId)
                        {
                            byId.put((long)(entry.id), entry);
                        }

                        synchronized (byNumber)
                        {
                            byNumber.put(entry.number, entry);
                        }

                    }while(cursor.moveToNext());

                loadState = LOAD_STATE_ALIVE;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if(6276 == loader.getId()){
                //clear the cached entries
                loadState = LOAD_STATE_DEAD;
                byId.clear();
                byNumber.clear();
            }
        }
    }
}
