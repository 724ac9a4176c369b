/*
 * Stores Bluetooth signal samples in a local SQLite table, each stamped with the current time on
 * insert. It reads them back either as raw entries or as time buckets holding the average,
 * minimum, maximum and count of the RSSI. Queries filter by an inclusive time range and optionally
 * by frequency, where 0 means no frequency filter. Every public method opens the database,
 * finishes its work and closes it before returning, so callers hold no handle between calls.
 */
package com.ralvabex.murat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the recorded signal samples in "sinyaller", one row per sample with its time. Each method
 * opens and closes its own handle.
 */
public class SignalStore extends SQLiteOpenHelper {

    /** One bucket of samples: its start time and the statistics of the RSSI values in it. */
    public static class SignalSample {
        public final long time;
        public final double avg;
        public final double min;
        public final double max;
        /**
         * The number of samples in the bucket. It is never 0, because empty buckets produce no
         * row.
         */
        public final int count;

        SignalSample(long time, double avg, double min, double max, int count) {
            this.time = time;
            this.avg = avg;
            this.min = min;
            this.max = max;
            this.count = count;
        }
    }

    /** One stored sample. */
    public static class LogEntry {
        public final long timestamp;
        public final int frequency;
        public final int rssi;
        public final double db;
        public final int deviceIndex;

        LogEntry(long timestamp, int frequency, int rssi, double db, int deviceIndex) {
            this.timestamp = timestamp;
            this.frequency = frequency;
            this.rssi = rssi;
            this.db = db;
            this.deviceIndex = deviceIndex;
        }
    }

    public SignalStore(Context context) {
        // Schema version 1. Raising it runs onUpgrade, which discards all stored samples.
        super(context, "sinyal_kayitlari.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sinyaller (" +
                "Id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Zaman INTEGER, " +
                "Frekans INTEGER, " +
                "Rssi INTEGER, " +
                "Db REAL, " +
                "Cihaz INTEGER " +
                ")");
        // The index on Zaman serves the time range filters used by getBuckets and getEntries.
        db.execSQL("CREATE INDEX sinyaller_zaman ON sinyaller (Zaman)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table together with its data and builds it afresh.
        db.execSQL("DROP TABLE IF EXISTS sinyaller");
        onCreate(db);
    }

    // Örnek kaydı: zaman burada damgalanır
    public void insert(int frequency, int rssi, double db, int deviceIndex) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        // The time is taken here, so callers cannot supply it, and stored times follow the order
        // of the inserts.
        values.put("Zaman", System.currentTimeMillis());
        values.put("Frekans", frequency);
        values.put("Rssi", rssi);
        values.put("Db", db);
        values.put("Cihaz", deviceIndex);
        database.insert("sinyaller", null, values);
        database.close();
    }

    /**
     * Groups the samples from startMs to endMs, both included, into buckets of intervalMs counted
     * from startMs, oldest first. Empty buckets are left out. Frequency 0 means every frequency.
     */
    public List<SignalSample> getBuckets(int frequency, long startMs, long endMs, long intervalMs) {
        List<SignalSample> buckets = new ArrayList<>();
        String start = String.valueOf(startMs);
        String interval = String.valueOf(intervalMs);
        // The bucket number is the whole number of intervals since startMs. With startMs 1000 and
        // intervalMs 500, a sample at 2300 gives (2300 - 1000) / 500 = 2, and that bucket is
        // reported at 1000 + 2 * 500 = 2000.
        String sql = "SELECT (Zaman - ?) / ? AS Kova, AVG(Rssi), MIN(Rssi), MAX(Rssi), COUNT(*) " +
                "FROM sinyaller WHERE Zaman >= ? AND Zaman <= ?" +
                (frequency != 0 ? " AND Frekans = ?" : "") +
                " GROUP BY Kova ORDER BY Kova";
        // The arguments follow the placeholder order: start and interval for the bucket
        // expression, then the two range bounds, then the frequency when filtering by it.
        String[] args = frequency != 0
                ? new String[]{start, interval, start, String.valueOf(endMs), String.valueOf(frequency)}
                : new String[]{start, interval, start, String.valueOf(endMs)};
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        while (c.moveToNext()) {
            buckets.add(new SignalSample(startMs + c.getLong(0) * intervalMs,
                    c.getDouble(1), c.getDouble(2), c.getDouble(3), c.getInt(4)));
        }
        c.close();
        db.close();
        return buckets;
    }

    public List<Integer> getFrequencies() {
        List<Integer> frequencies = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT DISTINCT Frekans FROM sinyaller ORDER BY Frekans", null);
        while (c.moveToNext()) {
            frequencies.add(c.getInt(0));
        }
        c.close();
        db.close();
        return frequencies;
    }

    public int getCount() {
        SQLiteDatabase db = getReadableDatabase();
        // The row count comes back as a long and is cast to int.
        int count = (int) DatabaseUtils.queryNumEntries(db, "sinyaller");
        db.close();
        return count;
    }

    /** Samples from fromMs to toMs, both included, newest first, at most limit of them. */
    public List<LogEntry> getEntries(int frequency, long fromMs, long toMs, int limit) {
        String selection = "Zaman >= ? AND Zaman <= ?" + (frequency != 0 ? " AND Frekans = ?" : "");
        String[] args = frequency != 0
                ? new String[]{String.valueOf(fromMs), String.valueOf(toMs), String.valueOf(frequency)}
                : new String[]{String.valueOf(fromMs), String.valueOf(toMs)};
        // Id breaks ties in time, so among samples with equal time the later insert comes first.
        // The limit is passed as text, as the query method takes it.
        return readEntries(selection, args, "Zaman DESC, Id DESC", String.valueOf(limit));
    }

    /** Every sample, oldest first. */
    public List<LogEntry> getAllEntries() {
        // With no selection and no limit, every row is returned, and Id orders samples with equal
        // times by insert order.
        return readEntries(null, null, "Zaman, Id", null);
    }

    private List<LogEntry> readEntries(String selection, String[] args, String orderBy, String limit) {
        List<LogEntry> entries = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("sinyaller", new String[]{"Zaman", "Frekans", "Rssi", "Db", "Cihaz"},
                selection, args, null, null, orderBy, limit);
        while (c.moveToNext()) {
            entries.add(new LogEntry(c.getLong(0), c.getInt(1), c.getInt(2), c.getDouble(3), c.getInt(4)));
        }
        c.close();
        db.close();
        return entries;
    }

    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes every row but keeps the table and its index.
        db.delete("sinyaller", null, null);
        db.close();
    }
}
