/*
 * Tests the phone book's CSV export and import end to end on a Robolectric-hosted app that a fresh
 * PhoneHost drives by tapping views, launching intents and running the main looper. Results are
 * checked through the contacts content provider, the intents recorded for other apps, and files on
 * emulated external storage. Helpers seed and read the provider in the nine-field order held by
 * COLUMNS, build quoted CSV rows in the app's header layout, and serve a CSV over loopback HTTP.
 * The provider's data outlives each test, so every test clears it before seeding.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The phone book as CSV through IMEXPhoneBookActivity and IMEXFragment: the export from the settings
 * with the mail chooser, a CSV shared by another app imported, and the round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest {

    /**
     * The CSV's field order; addContact maps its arguments by this order and contacts() reads
     * columns in it, so both sides must pass and expect exactly nine values in this sequence.
     */
    private static final String[] COLUMNS = { LocalContactsContentProvider.COLUMN_NAME,
            LocalContactsContentProvider.COLUMN_DESCRIPTION, LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER,
            LocalContactsContentProvider.COLUMN_GROUP, LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER_2,
            LocalContactsContentProvider.COLUMN_TYPE_OF_USE_2, LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER_3,
            LocalContactsContentProvider.COLUMN_TYPE_OF_USE_3, LocalContactsContentProvider.COLUMN_EMAIL };

    private PhoneHost mHost;

    @Before
    public void setUp() throws Exception {
        // A new host per test sets up the device (storage mounted, cameras, codecs, permissions)
        // before the test starts the app.
        mHost = new PhoneHost();
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void thePhoneBookIsExportedAndOfferedToAMailApp() throws Exception {
        // The registered MainActivity is needed so the settings icon and its list are reachable.
        mHost.startRegistered();
        // The app's contacts (its database is open once the app runs).
        clearContacts();
        addContact("Alice", "", "0311112222", "", "", "", "", "", "alice@example.com");
        addContact("Bob", "", "0322223333", "", "", "", "", "", "");
        // The settings icon is found by a tag holding its drawable id; the tap opens a dialog that
        // the next line confirms.
        mHost.tap(mHost.top().getWindow().getDecorView().findViewWithTag(R.drawable.ic_settings_white_24dp));
        mHost.tap(((AlertDialog) mHost.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        ListView list = mHost.top().findViewById(R.id.setting_listview);
        // The position is asserted to be the export entry before clicking, so a reordered settings
        // list fails here instead of clicking the wrong item.
        int row = 7;
        assertEquals(SettingCategory.ExportPhonebook, ((SettingArrayItem) list.getItemAtPosition(row)).getTag());
        // Scrolls the row into view so it has a child view; the looper run lets the list lay out
        // before the click.
        list.setSelection(row);
        mHost.run();
        // getChildAt counts visible children only, so the row index is shifted by the first
        // visible position; with the first visible row at 3, row 7 is child 4.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        mHost.run();
        mHost.shot("export_phonebook");
        mHost.tap(((AlertDialog) mHost.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));

        // The host records intents to other apps instead of running them, so the newest one is the
        // chooser the export just started.
        Intent chooser = mHost.otherApps.get(mHost.otherApps.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The attached stream is a file URI, so its path is the exported file on external storage.
        File file = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "MobileSoftphone/ExportPhonebook"),
                file.getParentFile());
        assertTrue(file.getName().endsWith("_MobileSoftphone_Phonebook.csv"));
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Two header lines, then a contact a line.
        assertEquals(4, lines.size());
        assertTrue(lines.get(3).startsWith("\"Bob\",\"\",\"0322223333\""));
        assertTrue(mHost.top() instanceof MainActivity);
    }

    @Test
    public void aSharedCsvReplacesTheContactsWhileCallsAreRefused() throws Exception {
        mHost.startRegistered();
        clearContacts();
        // A contact already present, so the final check shows that Replace removed it.
        addContact("Old", "", "0300000000", "", "", "", "", "", "");
        File csv = new File(mHost.app.getExternalCacheDir(), "team.csv");
        writeCsv(csv, row("Carol", "desk", "0344445555", "work", "090-1111-2222", "mobile", "", "", "carol@example.com"),
                // skipped: letters in the number, an e-mail without a domain, a name over 32 characters
                row("Dave", "", "03-ABCD", "", "", "", "", "", ""),
                row("Erin", "", "0355556666", "", "", "", "", "", "erin@"),
                row("Frank Frank Frank Frank Frank Frank", "", "0366667777", "", "", "", "", "", ""),
                row("Grace", "", "+81(3)7777-8888", "", "", "", "", "", ""));

        // Another app shares the file with this one.
        mHost.launch(new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csv)));
        // The share is handled by the running MainActivity, which shows an import dialog rather
        // than starting a new screen.
        mHost.run();
        assertTrue(mHost.top() instanceof MainActivity);
        mHost.shot("import_shared_csv");
        // The neutral button leads to the replace warning captured next.
        mHost.tap(((AlertDialog) mHost.dialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        mHost.shot("import_replace_warning");
        // Replace: IMEXPhoneBookActivity comes up; meanwhile no call is taken.
        View replace = ((AlertDialog) mHost.dialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // performClick instead of tap avoids the host's two-second run, so the short run below
        // catches the import while it is still in progress.
        replace.performClick();
        mHost.run(100);
        assertTrue(mHost.top() instanceof IMEXPhoneBookActivity);
        // While IMEXPhoneBookActivity imports, the application refuses incoming calls.
        assertFalse(((CoreApplication) mHost.app).canReceiveCalls());
        mHost.run();

        assertTrue(mHost.top() instanceof MainActivity);
        mHost.shot("import_done");
        // Calls are accepted again once the import has finished and MainActivity is back.
        assertTrue(((CoreApplication) mHost.app).canReceiveCalls());
        // Only Carol and Grace remain: Old was replaced, and Dave, Erin and Frank were skipped;
        // Grace shows that +, parentheses and hyphens pass.
        assertEquals(Arrays.asList(
                Arrays.asList("Carol", "desk", "0344445555", "work", "090-1111-2222", "mobile", "", "", "carol@example.com"),
                Arrays.asList("Grace", "", "+81(3)7777-8888", "", "", "", "", "", "")), contacts());
    }

    @Test
    public void sharesComeToTheOneMainActivity_andASharedLinkToACsvIsDownloadedAndImported() throws Exception {
        MainActivity main = mHost.startRegistered();
        clearContacts();
        File csv = new File(mHost.app.getExternalCacheDir(), "team.csv");
        writeCsv(csv, row("Carol", "desk", "0344445555", "work", "", "", "", "", ""));
        // The empty hook answers each request at once.
        HttpServer server = serve(csv, () -> { });
        try {
            // Seven shares of the file, each cancelled, then the link to it shared as text.
            for (int i = 0; i < 7; i++) {
                // Each share must reach the same MainActivity instance, and cancelling with the
                // negative button must leave nothing stacked over it.
                mHost.launch(new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csv)));
                mHost.run();
                assertSame(main, mHost.top());
                mHost.tap(((AlertDialog) mHost.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
            }
            // The link arrives as plain text with the server's ephemeral port.
            mHost.launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:" + server.getAddress().getPort() + "/team.csv"));
            mHost.run();
            assertSame(main, mHost.top());
            mHost.shot("import_shared_link");
            mHost.tap(((AlertDialog) mHost.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
            // The download runs off the main thread, so the host polls for up to ten seconds until
            // contacts appear with main still shown.
            assertTrue(mHost.waitFor(() -> mHost.top() == main && !contacts().isEmpty()));
        } finally {
            // Stopping in finally frees the port and server thread even when an assertion fails.
            server.stop(0);
        }
        assertEquals(Arrays.asList(Arrays.asList("Carol", "desk", "0344445555", "work", "", "", "", "", "")), contacts());
        // The eight shares created no extra activities; the application tracks main alone.
        assertEquals(Arrays.asList(main), ((CoreApplication) mHost.app).getExistActivities());
    }

    @Test
    public void aLinkedCsvStillReplacesTheContactsWhenThePhoneIsTurnedDuringItsDownload() throws Exception {
        MainActivity main = mHost.startRegistered();
        clearContacts();
        addContact("Old", "", "0300000000", "", "", "", "", "", "");
        File csv = new File(mHost.app.getExternalCacheDir(), "team.csv");
        writeCsv(csv, row("Carol", "desk", "0344445555", "work", "", "", "", "", ""));
        // asked marks that the download request reached the server; turned holds the server's
        // answer until the screen has been rotated.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch turned = new CountDownLatch(1);
        HttpServer server = serve(csv, () -> {
            asked.countDown();
            try {
                // Blocks the server thread, so the app's download is still pending while the
                // activity is recreated.
                turned.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the handler still sends its answer instead of
                // hanging.
                Thread.currentThread().interrupt();
            }
        });
        try {
            // The import screen is started directly with a URL path and replace set, as the
            // shared-link flow would start it.
            mHost.launch(new Intent(mHost.app, IMEXPhoneBookActivity.class)
                    .putExtra("IMPORT_FILE_PATH", "http://127.0.0.1:" + server.getAddress().getPort() + "/team.csv")
                    .putExtra("IMPORT_REPLACE", true));
            // Waits in real time for the request, which the app's own thread sends; false after
            // ten seconds fails the test.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            mHost.rotate();
            turned.countDown();
            assertTrue(mHost.waitFor(() -> mHost.top() == main));
        } finally {
            // A second countDown is harmless once the count is zero, and it frees the handler if
            // the test failed before the rotation.
            turned.countDown();
            server.stop(0);
        }
        assertEquals(Arrays.asList(Arrays.asList("Carol", "desk", "0344445555", "work", "", "", "", "", "")), contacts());
    }

    @Test
    public void anExportedPhoneBookImportsBackUnchanged() throws Exception {
        // An unregistered app with the policy accepted is enough, since export and import need no
        // server.
        mHost.startApp();
        mHost.acceptPolicy();
        clearContacts();
        // A non-ASCII name and a note check that UTF-8 text survives the round trip.
        addContact("山田 花子", "VIP", "0311112222", "home", "0322223333", "", "", "", "hanako@example.jp");
        // Star and hash in a number and a filled third number and label cover the remaining
        // fields.
        addContact("Ivan", "", "*1234#", "", "", "", "+44-20-7946-0000", "uk", "");
        List<List<String>> before = contacts();
        assertEquals(2, before.size());

        // With no storage mounted nothing is written, and the app goes on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        mHost.launch(new Intent(mHost.app, IMEXPhoneBookActivity.class).putExtra("SETTINGS_EXPORT_CONTACT_REQUEST", true));
        mHost.run();
        // With storage unmounted the export is skipped and control still returns to MainActivity.
        assertTrue(mHost.top() instanceof MainActivity);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mHost.launch(new Intent(mHost.app, IMEXPhoneBookActivity.class).putExtra("SETTINGS_EXPORT_CONTACT_REQUEST", true));
        mHost.run();
        // Exactly one file is expected, the one written after storage was mounted again.
        File[] exported = new File(Environment.getExternalStorageDirectory(), "MobileSoftphone/ExportPhonebook").listFiles();
        assertEquals(1, exported.length);
        // A contact added after the export must disappear when the file replaces the contacts.
        addContact("Someone new", "", "0399999999", "", "", "", "", "", "");

        mHost.launch(new Intent(mHost.app, IMEXPhoneBookActivity.class).putExtra("IMPORT_FILE_PATH", exported[0].getPath())
                .putExtra("IMPORT_REPLACE", true));
        mHost.run();
        assertEquals(before, contacts());

        // The same file saved again without its byte-order mark, as a spreadsheet may save it.
        byte[] saved = Files.readAllBytes(exported[0].toPath());
        // A UTF-8 byte-order mark takes three bytes, so this drops it, assuming the export begins
        // with one.
        Files.write(exported[0].toPath(), Arrays.copyOfRange(saved, 3, saved.length));
        // The previous replace removed this contact, so it is added again to show the second
        // import replaces too.
        addContact("Someone new", "", "0399999999", "", "", "", "", "", "");
        mHost.launch(new Intent(mHost.app, IMEXPhoneBookActivity.class).putExtra("IMPORT_FILE_PATH", exported[0].getPath())
                .putExtra("IMPORT_REPLACE", true));
        mHost.run();
        assertEquals(before, contacts());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Empties the app's contacts: its database stays open in a static field from one test to the
     * next in the same class (Robolectric resets no app statics), so earlier tests' contacts are there.
     */
    private void clearContacts() {
        // A null selection deletes every row of the provider.
        mHost.app.getContentResolver().delete(LocalContactsContentProvider.CONTENT_URI, null, null);
    }

    private void addContact(String... values) {
        // values needs at least nine entries; fewer throw an index error, and extra ones are
        // ignored.
        ContentValues contact = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            contact.put(COLUMNS[i], values[i]);
        }
        mHost.app.getContentResolver().insert(LocalContactsContentProvider.CONTENT_URI, contact);
    }

    /** The app's contacts, a list of the CSV's nine fields each, by id. */
    private List<List<String>> contacts() {
        List<List<String>> contacts = new ArrayList<>();
        // Ordering by the id column returns contacts in insertion order, which the expected lists
        // rely on.
        try (Cursor cursor = mHost.app.getContentResolver().query(LocalContactsContentProvider.CONTENT_URI, null, null,
                null, LocalContactsContentProvider.COLUMN_ID)) {
            while (cursor.moveToNext()) {
                List<String> contact = new ArrayList<>();
                for (String column : COLUMNS) {
                    // Column constants may carry backticks; they are stripped to match the
                    // cursor's column names.
                    String value = cursor.getString(cursor.getColumnIndex(column.replace("`", "")));
                    // Null becomes an empty string so rows compare equal to expectations written
                    // with "".
                    contact.add(value == null ? "" : value);
                }
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /** The CSV on a web server of this machine; before runs ahead of each answer. */
    private static HttpServer serve(File csv, Runnable before) throws Exception {
        // Port 0 takes a free port on loopback; backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/team.csv", exchange -> {
            // The hook runs on the server's thread before the file is read, so it can hold the
            // response.
            before.run();
            byte[] body = Files.readAllBytes(csv.toPath());
            // The exact length is sent before the body, so no chunked encoding is used.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Each field is wrapped in double quotes and separated by commas, with no escaping of quotes
     * inside; row("a","","b") gives "a","","b". An empty first field still yields length 2, so the
     * comma test holds.
     */
    private static String row(String... fields) {
        StringBuilder line = new StringBuilder();
        for (String field : fields) {
            line.append(line.length() == 0 ? "" : ",").append('"').append(field).append('"');
        }
        return line.toString();
    }

    /** A CSV in the app's layout: a byte-order mark, the two header lines, then the rows. */
    private void writeCsv(File file, String... rows) throws Exception {
        // The byte-order mark comes first, as in the app's own export.
        StringBuilder csv = new StringBuilder("\uFEFF");
        // The first header line has four columns from the app's resources.
        csv.append(row(mHost.app.getString(R.string.share_file_header1_col1), mHost.app.getString(R.string.share_file_header1_col2),
                mHost.app.getString(R.string.share_file_header1_col3), mHost.app.getString(R.string.share_file_header1_col4)))
                .append("\r\n");
        // The second header names the nine fields in COLUMNS order.
        csv.append(row(mHost.app.getString(R.string.share_file_name_header), mHost.app.getString(R.string.share_file_notes_header),
                mHost.app.getString(R.string.share_file_phoneNumber1_header), mHost.app.getString(R.string.share_file_label1_header),
                mHost.app.getString(R.string.share_file_phoneNumber2_header), mHost.app.getString(R.string.share_file_label2_header),
                mHost.app.getString(R.string.share_file_phoneNumber3_header), mHost.app.getString(R.string.share_file_label3_header),
                mHost.app.getString(R.string.share_file_email_header))).append("\r\n");
        for (String row : rows) {
            // Lines end in CRLF.
            csv.append(row).append("\r\n");
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The whole text is written as UTF-8, so the mark becomes its three-byte form.
            out.write(csv.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
