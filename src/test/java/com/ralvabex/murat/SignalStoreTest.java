/*
 * Checks how SignalStore groups rows of the sinyaller table into time buckets, filters them by
 * frequency and lists them as entries. storeAt writes rows straight into the table. buckets turns
 * each returned sample into "start:avg/min/max x count", so a whole result compares as one string.
 */
package com.ralvabex.murat;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalStoreTest {

    /** Stores a sample at a given time, as a recording at that time would. */
    static void storeAt(Context context, long time, int frequency, int rssi) {
        ContentValues row = new ContentValues();
        row.put("Zaman", time);
        row.put("Frekans", frequency);
        row.put("Rssi", rssi);
        // Db and Cihaz are fixed here; the statistics asserted below follow the Rssi values alone.
        row.put("Db", 0.0);
        row.put("Cihaz", 7);
        new SignalStore(context).getWritableDatabase().insert("sinyaller", null, row);
    }

    private static String buckets(List<SignalStore.SignalSample> samples) {
        List<String> out = new ArrayList<>();
        for (SignalStore.SignalSample s : samples) {
            out.add(s.time + ":" + s.avg + "/" + s.min + "/" + s.max + "x" + s.count);
        }
        return String.join(" ", out);
    }

    @Test
    public void bucketsHoldTheStatisticsOfTheirSamplesAndEmptyOnesAreLeftOut() {
        Context context = RuntimeEnvironment.getApplication();
        storeAt(context, 1000, 100, 10);
        storeAt(context, 1999, 100, 20);
        storeAt(context, 1500, 200, 60);
        storeAt(context, 4200, 100, 7);
        SignalStore store = new SignalStore(context);
        // With frequency 0 every row counts. Times 1000, 1500 and 1999 fall in the 1000 bucket,
        // giving avg (10+60+20)/3 = 30, min 10, max 60. 4200 lands in the 4000 bucket, and the
        // empty 2000 and 3000 buckets are absent.
        assertEquals("1000:30.0/10.0/60.0x3 4000:7.0/7.0/7.0x1", buckets(store.getBuckets(0, 1000, 5000, 1000)));
        // Frequency 100 drops the 60 reading, so the first bucket becomes (10+20)/2 = 15 over two
        // samples.
        assertEquals("1000:15.0/10.0/20.0x2 4000:7.0/7.0/7.0x1", buckets(store.getBuckets(100, 1000, 5000, 1000)));
        // Each stored frequency appears once, although 100 was stored three times.
        assertEquals(List.of(100, 200), store.getFrequencies());
    }

    @Test
    public void aWindowHoldsBothOfItsEdgesAndNothingOutside() {
        Context context = RuntimeEnvironment.getApplication();
        for (long time : new long[]{999, 1000, 3000, 3001}) storeAt(context, time, 100, (int) (time % 100));
        SignalStore store = new SignalStore(context);
        // 999 and 3001 lie outside the 1000 to 3000 window while both edges are kept, each in its
        // own bucket with rssi 1000 % 100 = 0.
        assertEquals("1000:0.0/0.0/0.0x1 3000:0.0/0.0/0.0x1", buckets(store.getBuckets(0, 1000, 3000, 1000)));
        List<SignalStore.LogEntry> entries = store.getEntries(0, 1000, 3000, 10);
        assertEquals(2, entries.size());
        // getEntries lists the latest time first, whereas getAllEntries below starts with the
        // earliest, 999.
        assertEquals(3000, entries.get(0).timestamp);
        // The last argument caps the count: frequency 100 over 0 to 5000 matches four rows, but
        // only one comes back.
        assertEquals(1, store.getEntries(100, 0, 5000, 1).size());
        assertEquals(999, store.getAllEntries().get(0).timestamp);
    }
}
