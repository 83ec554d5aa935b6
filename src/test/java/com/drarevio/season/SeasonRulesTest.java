/*
 * Checks SeasonTable's stream format and time lookups, DayEntry's evaluation of DayDescriptor
 * keyframes, and Animation's seed-dependent visibility. Tables are built in memory with addSpan,
 * addBand and addKeyframe, written with writeHeader or writeSpan into byte arrays, and read into a
 * fresh SeasonTable; the test then compares its fields or re-written bytes with the originals. A
 * Cursor carries span and band indexes from one advanceCursor or bandAt call to the next, so the
 * order of calls within a test matters. Truncated or failing streams must raise IOException and
 * leave the reading table with no band.
 */
package com.drarevio.season;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Objects;

import org.junit.Test;

public class SeasonRulesTest {

    /**
     * Serialises span 0 only; tests either compare these bytes or feed them to readSpans.
     */
    private static byte[] writeSpan(SeasonTable table) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        table.writeSpan(new DataOutputStream(out), 0);
        return out.toByteArray();
    }

    private static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    @Test
    public void writeReadKeepsEveryField() throws Exception {
        SeasonTable table = new SeasonTable();
        SeasonTable.Band band = table.addSpan().addBand();
        // Every field gets a non-default value of its own, so a field the stream drops or
        // shares with another comes back different.
        DayDescriptor full = band.addKeyframe();
        // n counts the instance fields so far, giving each field its own value: the third field,
        // if it is a float, gets 3.5f, and an int in fourth place gets 14.
        int n = 0;
        for (Field f : DayDescriptor.class.getDeclaredFields()) {
            // Static and synthetic fields aren't keyframe data, so they are neither set here nor
            // compared below.
            if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
            n++;
            Class<?> t = f.getType();
            // Any type not matched in this chain is taken to be Kind; a field of another type
            // would make f.set throw IllegalArgumentException.
            if (t == boolean.class) f.setBoolean(full, true);
            else if (t == int.class) f.setInt(full, 10 + n);
            else if (t == float.class) f.setFloat(full, 0.5f + n);
            else if (t == Integer.class) f.set(full, 20 + n);
            else if (t == float[].class) f.set(full, new float[]{n, n + 0.25f, n + 0.5f});
            else if (t == byte[].class) f.set(full, new byte[]{1, 0, 1});
            else f.set(full, DayDescriptor.Kind.Rect5x5_2_3);
        }
        // stops and upperLimit replace the loop's values; a null upperLimit checks that an absent
        // Integer also comes back as null.
        full.stops = new float[]{0f, 1f, 2f, 3f};
        full.upperLimit = null;
        // A plain keyframe leaves every optional block out.
        band.addKeyframe().setKeyTimes(new float[]{0f})
                .setXKeys(new float[]{0.1f}, new float[]{0f}).setYKeys(new float[]{0.2f}, new float[]{0f});

        byte[] written = writeSpan(table);
        SeasonTable read = new SeasonTable();
        read.readSpans(in(written));
        DayDescriptor[] back = read.bandAt(0, new SeasonTable.Cursor()).getKeyframes();
        assertEquals(2, back.length);
        for (int i = 0; i < 2; i++) {
            for (Field f : DayDescriptor.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                Object expected = f.get(band.getKeyframes()[i]);
                Object actual = f.get(back[i]);
                // deepEquals compares arrays element by element, so float[] and byte[] fields
                // match by content, and null must meet null.
                assertTrue("keyframe " + i + " field " + f.getName(), Objects.deepEquals(expected, actual));
            }
        }
        // Writing the read table again must give the same bytes, so reading has to keep everything
        // that writing uses.
        assertArrayEquals(written, writeSpan(read));
    }

    @Test
    public void cursorAndBandScans() throws Exception {
        SeasonTable table = new SeasonTable();
        assertNull(table.bandAt(0, new SeasonTable.Cursor()));
        SeasonTable truncated = new SeasonTable();
        // An empty stream fails, and the failed read leaves the table without a band.
        assertThrows(IOException.class, () -> truncated.readSpans(in(new byte[0])));
        assertNull(truncated.bandAt(0, new SeasonTable.Cursor()));

        for (int start : new int[]{0, 100, 200}) table.addSpan().start = start;
        SeasonTable.Span span = table.spans[0];
        for (int start : new int[]{0, 3600, 7200}) span.addBand().start = start;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        table.writeHeader(new DataOutputStream(out));
        SeasonTable header = new SeasonTable((byte) 0);
        SeasonTable.Cursor none = new SeasonTable.Cursor();
        none.spanIndex = 1;
        // Before readHeader the table has no spans: advanceCursor returns 0 and leaves spanIndex
        // as it was.
        assertEquals(0, header.advanceCursor(150, none));
        assertEquals(1, none.spanIndex);
        header.readHeader(in(out.toByteArray()));
        assertEquals(365, header.getPeriod());

        SeasonTable.Cursor c = new SeasonTable.Cursor();
        c.bandIndex = 2;
        // Time 150 lies in the span starting at 100, so span 1 is returned; the test requires
        // bandIndex to go back to 0 when the span moves from 0 to 1, and to stay 2 at time 199,
        // where the span stays 1.
        assertEquals(1, header.advanceCursor(150, c));
        assertEquals(0, c.bandIndex);
        c.bandIndex = 2;
        assertEquals(1, header.advanceCursor(199, c));
        assertEquals(2, c.bandIndex);
        assertEquals(2, header.advanceCursor(365 + 250, c));
        // Going back to time 50 must return span 0 again, so the cursor can move backwards.
        assertEquals(0, header.advanceCursor(50, c));

        SeasonTable.Cursor b = new SeasonTable.Cursor();
        // 4000 lies between the band starts 3600 and 7200, so band 1 is returned and its index
        // kept in the cursor.
        assertSame(span.bands[1], table.bandAt(4000, b));
        assertEquals(1, b.bandIndex);
        assertSame(span.bands[2], table.bandAt(86400 + 7300, b));
        // After band 2, the earlier time 100 must move the cursor back to band 0.
        assertSame(span.bands[0], table.bandAt(100, b));
        assertEquals(0, b.bandIndex);
    }

    @Test
    public void componentArraysLongerThanSegmentsRoundTrip() throws Exception {
        SeasonTable table = new SeasonTable();
        // Two key times make one segment, yet the x arrays hold two entries and y one; the round
        // trip must keep each array at its own length, not cut it to the segment count.
        table.addSpan().addBand().addKeyframe().setKeyTimes(new float[]{0f, 4f})
                .setXKeys(new float[]{1f, 2f}, new float[]{0f, 1f}).setYKeys(new float[]{3f}, new float[]{0f});
        SeasonTable read = new SeasonTable();
        read.readSpans(in(writeSpan(table)));
        DayDescriptor back = read.bandAt(0, new SeasonTable.Cursor()).getKeyframes()[0];
        assertArrayEquals(new float[]{1f, 2f}, back.xValues, 0f);
        assertArrayEquals(new float[]{0f, 1f}, back.xOffsets, 0f);
    }

    @Test
    public void streamFailuresReachCaller() throws Exception {
        SeasonTable table = new SeasonTable();
        table.addSpan().addBand().addKeyframe().setKeyTimes(new float[]{0f})
                .setXKeys(new float[]{1f}, new float[]{0f}).setYKeys(new float[]{1f}, new float[]{0f});
        DataOutputStream broken = new DataOutputStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        // Every byte write fails, so both writers must pass the IOException on instead of catching
        // it.
        assertThrows(IOException.class, () -> table.writeHeader(broken));
        assertThrows(IOException.class, () -> table.writeSpan(broken, 0));

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        table.writeHeader(new DataOutputStream(header));
        byte[] span = writeSpan(table);
        SeasonTable read = new SeasonTable();
        assertThrows(IOException.class, () -> read.readHeader(in(Arrays.copyOf(header.toByteArray(), header.size() - 2))));
        // A header read that fails leaves the table answering like one never read: advanceCursor
        // returns 0.
        assertEquals(0, read.advanceCursor(10, new SeasonTable.Cursor()));
        assertThrows(IOException.class, () -> read.readSpans(in(Arrays.copyOf(span, span.length - 2))));
        assertNull(read.bandAt(0, new SeasonTable.Cursor()));
    }

    @Test
    public void multiStopSegmentsPickVisibilityBytes() {
        DayDescriptor d = new DayDescriptor().setKeyTimes(new float[]{0f, 2f, 5f})
                .setXKeys(new float[]{1f, 2f}, new float[]{0f, -1f});
        d.visibility = new byte[]{0, 1};
        DayEntry e = new DayEntry(0, d);
        e.update(1);
        assertFalse(e.isVisible());
        assertEquals(1.0, e.getX(), 1e-6);
        e.update(3);
        assertTrue(e.isVisible());
        assertEquals(5.0, e.getX(), 1e-6);
        // Times 12 and 6 both lie past the last key time 5 yet differ, so they aren't clamped to
        // the last segment; both results match times taken modulo 5: 12 gives 2 (segment 1,
        // visible) and 6 gives 1 (segment 0, hidden).
        e.update(12);
        assertTrue(e.isVisible());
        e.update(6);
        assertFalse(e.isVisible());

        DayDescriptor single = new DayDescriptor().setKeyTimes(new float[]{0f});
        single.visibility = new byte[]{1};
        DayEntry s = new DayEntry(1, single);
        s.update(3);
        assertTrue(s.isVisible());
        // Changing the visibility byte after update flips isVisible without another update, so the
        // entry reads the descriptor's array when asked.
        single.visibility[0] = 0;
        assertFalse(s.isVisible());
    }

    @Test
    public void licenceClockFreezesSeed15Only() {
        // Seeds 10..14 come from the built-in layout, 15 from an unlicensed theme, 16..20 from a
        // licensed one.
        for (int seed = 10; seed <= 20; seed++) {
            DayDescriptor d = new DayDescriptor().setKeyTimes(new float[]{0f, 2f, 5f});
            d.visibility = new byte[]{0, 1};
            DayEntry e = new DayEntry(0, d);
            Animation animation = new Animation(new DayEntry[]{e});
            animation.reset(seed);
            // Every seed is still visible at frame 99; the seed-15 difference appears only between
            // frames 100 and 200.
            for (int frame = 1; frame <= 200; frame++) {
                animation.update(3);
                if (frame == 99) assertTrue("seed " + seed, e.isVisible());
            }
            assertEquals("seed " + seed, seed != 15, e.isVisible());
        }
    }
}
