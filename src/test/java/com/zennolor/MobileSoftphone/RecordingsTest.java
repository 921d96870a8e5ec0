/*
 * Tests the recordings tab by seeding the recordings provider directly rather than through calls.
 * record writes a silent 20-second WAV file into the app's files directory, registers its duration
 * with Robolectric's media player shadow, and inserts a row into RecordContentProvider. The tests
 * then tap tabs found by their icon tags and read counts from the list and the provider. They also
 * drive the player dialog and the long-press menus through the host. start must run first in each
 * test, since it creates the host and main that every helper uses.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The recordings from the main screen's recordings tab. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    /**
     * Values for the TYPE column; the talk tab lists only rows of TALK, so an ANSWER row is left
     * out of its count.
     */
    private static final int TALK = 0;
    private static final int ANSWER = 1;

    private PhoneHost host;
    private MainActivity main;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void tabsListAllNewReadAndTalkRecordings() throws Exception {
        // Three rows follow: TALK unread, ANSWER unread and TALK read. So unread counts 2, read 1
        // and talk 2, which the counts array expects in tab order.
        start(false);
        record(1000, TALK, 1, "0311112222");
        record(2000, ANSWER, 1, "0333334444");
        record(3000, TALK, 0, "0355556666");
        host.tap(tab(R.drawable.mim_record));
        assertEquals(3, list().getCount());
        host.shot("recordings_all");
        int[] tabs = { R.drawable.mim_record_unread, R.drawable.mim_record_read, R.drawable.mim_record_talk };
        int[] counts = { 2, 1, 2 };
        for (int i = 0; i < tabs.length; i++) {
            host.tap(tab(tabs[i]));
            assertEquals(counts[i], list().getCount());
        }
    }

    @Test
    public void playingMarksTheRecordingReadAndMovesBy5SecondsOrToTheSeekBar() throws Exception {
        start(false);
        record(1000, TALK, 1, "0311112222");
        host.tap(tab(R.drawable.mim_record));
        click(list(), 0);
        AlertDialog player = (AlertDialog) host.dialog();
        SeekBar bar = player.findViewById(R.id.sbMediaPlayer);
        // The maximum is the length in milliseconds: 320000 data bytes over 16000 bytes a second
        // gives 20000.
        assertEquals(20000, bar.getMax());
        // No unread rows remain, so opening the player has marked the recording read.
        assertEquals(0, count(RecordPane.SELECTION_NEW));
        host.shot("recording_playing");

        host.tap(player.findViewById(R.id.btnForward));
        int forward = bar.getProgress();
        // One forward step from the start moves at least 5000 ms.
        assertTrue(forward >= 5000);
        host.tap(player.findViewById(R.id.btnRewind));
        assertTrue(bar.getProgress() < forward);
        // The listener is called as a user drag would call it (fromUser true), so the app's own
        // seek handling runs rather than only the bar moving.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 15000, true);
        host.run(100);
        assertTrue(bar.getProgress() >= 15000);
        host.tap(player.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(player.isShowing());
    }

    @Test
    public void longPressCallsTheNumberOrDeletesRecordingsWithTheirFiles() throws Exception {
        start(true);
        // Dates 1000, 2000 and 3000. The list shows the newest first, so position 2 is first and,
        // on the all tab, position 0 is read, as the checks below rely on.
        File first = record(1000, TALK, 1, "0311112222");
        File second = record(2000, TALK, 1, "0333334444");
        File read = record(3000, TALK, 0, "0355556666");
        host.tap(tab(R.drawable.mim_record));

        menu(2, R.string.delete);
        host.tap(((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(first.exists());
        assertEquals(2, count(null));

        // Delete all on the unread tab takes the unread recordings only.
        host.tap(tab(R.drawable.mim_record_unread));
        menu(0, R.string.delete_all);
        host.shot("recordings_delete_all");
        host.tap(((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(second.exists());
        assertTrue(read.exists());
        assertEquals(1, count(null));

        // Only read remains, at position 0, so calling from its menu must dial 0355556666.
        host.tap(tab(R.drawable.mim_record_all));
        menu(0, R.string.contact_audio);
        assertTrue(host.top() instanceof CallActivity);
        assertEquals("0355556666", host.top().getIntent().getStringExtra("phoneNumber"));
        host.tap(host.top().findViewById(R.id.button_disconnect));
        // Hanging up must return to the same main activity instance.
        assertTrue(host.waitFor(() -> host.top() == main));
    }

    /**
     * registered picks startRegistered, needed where a call is placed, or startAccepted. This must
     * run before record or any other helper, which all use host and main.
     */
    private void start(boolean registered) throws Exception {
        host = new PhoneHost();
        // A phone has its contacts provider; the play dialog looks the number up there.
        DeviceContacts.install();
        main = registered ? host.startRegistered() : host.startAccepted();
    }

    /** A recording as a call leaves it: a 20 s WAV file and its row. */
    private File record(long date, int type, int unread, String number) throws Exception {
        File wav = new File(main.getFilesDir(), date + ".wav");
        // rate is the byte rate: 8000 samples a second times 2 bytes for 16-bit mono, so 20
        // seconds make 320000 data bytes.
        int rate = 8000 * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte little-endian PCM header: the RIFF size is 36 plus the data size, then
        // format 1, one channel, 8000 Hz, the byte rate, block align 2, 16 bits, and the data
        // chunk size.
        header.put("RIFF".getBytes()).putInt(36 + 20 * rate).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(rate).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(20 * rate);
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(header.array());
            // Zero bytes give silence of exactly the declared data size.
            out.write(new byte[20 * rate]);
        }
        // The player shadow only knows media registered here; it gets the duration from length,
        // 20000 ms for these files, and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()),
                new ShadowMediaPlayer.MediaInfo(length(wav), 0));
        ContentValues values = new ContentValues();
        values.put(RecordContentProvider.NUMBER, number);
        // unread goes into the NEW column: 1 for unread, 0 for read.
        values.put(RecordContentProvider.NEW, unread);
        values.put(RecordContentProvider.TYPE, type);
        values.put(RecordContentProvider.DATE, date);
        values.put(RecordContentProvider.DURATION, 20);
        values.put(RecordContentProvider.FILE_PATH, wav.getPath());
        host.app.getContentResolver().insert(RecordContentProvider.CONTENT_URI, values);
        return wav;
    }

    /** The device's player reads a WAV file's length from its header: data bytes over bytes a second. */
    private static int length(File wav) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            byte[] header = new byte[44];
            file.readFully(header);
            ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // Offset 40 holds the data size and 28 the byte rate. Multiplying in long keeps data
            // sizes over about 2.1 MB from overflowing int before the division.
            return (int) (buffer.getInt(40) * 1000L / buffer.getInt(28));
        }
    }

    /**
     * selection goes straight to the provider: null counts every row, and RecordPane.SELECTION_NEW
     * counts the unread ones.
     */
    private int count(String selection) {
        try (Cursor cursor = host.app.getContentResolver().query(RecordContentProvider.CONTENT_URI, null, selection,
                null, null)) {
            return cursor.getCount();
        }
    }

    /** Long-presses the recording and picks the menu item labelled label. */
    private void menu(int position, int label) throws Exception {
        ListView list = list();
        // The long-click listener is called directly with a freshly bound item view; the run after
        // it lets the menu dialog appear.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
                position, list.getItemIdAtPosition(position));
        host.run();
        ListView items = ((AlertDialog) host.dialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their label text, not their position, so the menu's order can
            // change without breaking the tests.
            if (main.getString(label).equals(items.getItemAtPosition(i))) {
                click(items, i);
                return;
            }
        }
        throw new AssertionError("no item " + main.getString(label));
    }

    private ListView list() {
        return main.findViewById(R.id.record_listview);
    }

    private View tab(int icon) {
        // Tabs carry their icon's resource id as their tag.
        return main.getWindow().getDecorView().findViewWithTag(icon);
    }

    private void click(ListView list, int position) throws Exception {
        // The item view comes from the adapter, so the row need not be laid out; the run
        // afterwards lets the click's work finish.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        host.run();
    }
}
