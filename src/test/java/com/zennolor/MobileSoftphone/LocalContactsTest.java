/*
 * Checks the app's own contacts, stored in LocalContactsContentProvider and shown on the contacts
 * tab of MainActivity. start() creates the PhoneHost, empties the provider, inserts the named
 * contacts through insert() and opens the tab, so every test begins from exactly those contacts.
 * The tests cover sorting and search, mailing and calling, the add form's checks and its limit,
 * editing with discard, and deletion. Results are checked both on screen and with count() queries
 * against the provider.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.brarara.callcontroller.CallConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's own contacts from the main screen's contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class LocalContactsTest {

    private PhoneHost host;
    private MainActivity main;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void listIsAlphabeticalAndSearchNarrowsIt() throws Exception {
        // The names are inserted out of order, and the list shows them sorted.
        start(false, "Carol", "Alice", "Bob");
        ListView list = main.findViewById(R.id.main_listview);
        assertEquals("Alice", name(list, 0));
        assertEquals("Carol", name(list, 2));

        ((EditText) main.findViewById(R.id.main_edittext)).setText("ob");
        // The search restarts the list's loader, which answers from a thread of its own.
        assertTrue(host.waitFor(() -> ((ListView) main.findViewById(R.id.main_listview)).getCount() == 1));
        list = main.findViewById(R.id.main_listview);
        assertEquals("Bob", name(list, 0));
        host.shot("local_contacts_search");
    }

    @Test
    public void openedContactMailsOrCallsWithTheChosenMedia() throws Exception {
        start(true, "Alice");
        click(main.findViewById(R.id.main_listview), 0);
        ListView rows = main.findViewById(R.id.local_contact_listview);
        assertEquals("Alice", ((TextView) main.findViewById(R.id.local_contact_name)).getText().toString());
        host.shot("local_contact");

        // Here row 1 is the e-mail and row 0 the phone number.
        click(rows, 1);
        Intent mail = host.otherApps.get(host.otherApps.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:alice@example.com", mail.getDataString());

        click(rows, 0);
        AlertDialog choice = (AlertDialog) host.dialog();
        // The call choice offers two media; the first item is audio.
        assertEquals(2, choice.getListView().getCount());
        host.shot("local_contact_audio_or_video");
        click(choice.getListView(), 0);
        assertTrue(host.top() instanceof CallActivity);
        assertEquals("0311110000", host.top().getIntent().getStringExtra("phoneNumber"));
        // CallActivity receives the media type as an int extra keyed by the MediaType class name.
        assertEquals(CallConstants.MediaType.AUDIO.toValue(),
                host.top().getIntent().getIntExtra(CallConstants.MediaType.class.getName(), -1));
        host.tap(host.top().findViewById(R.id.button_disconnect));
        assertTrue(host.waitFor(() -> host.top() == main));
    }

    @Test
    public void registerRefusesAnEmptyNameOrNumberAndSavesAFullOne() throws Exception {
        start(false, "Alice");
        host.tap(main.findViewById(R.id.edit_constant));
        View register = main.findViewById(R.id.register_button);
        // The register button starts disabled on an empty form.
        assertFalse(register.isEnabled());

        ((EditText) main.findViewById(R.id.contacts_name)).setText("Bob");
        host.tap(register);
        // A name with no number is refused with a dialog.
        assertRefused();
        ((EditText) main.findViewById(R.id.contacts_name)).setText("");
        ((EditText) main.findViewById(R.id.contacts_telephone_number)).setText("0322223333");
        host.tap(register);
        assertRefused();
        // Neither refusal stored anything, so only Alice is in the provider.
        assertEquals(1, count(null));

        ((EditText) main.findViewById(R.id.contacts_name)).setText("Bob");
        host.shot("local_contact_add");
        host.tap(register);
        assertEquals(1, count("name = ? AND telephone_number = ?", "Bob", "0322223333"));
        // The saved contact also appears in the list, next to Alice.
        assertEquals(2, ((ListView) main.findViewById(R.id.main_listview)).getCount());
    }

    @Test
    public void twoHundredContactsKeepTheAddScreenShut() throws Exception {
        start(false);
        // 200 contacts, Name0 to Name199, with numbers "03"+i.
        for (int i = 0; i < 200; i++) {
            insert("Name" + i, "03" + i);
        }
        host.tap(main.findViewById(R.id.edit_constant));
        // With 200 contacts stored, the add button shows the unable-to-add message, and the edit
        // form with contacts_name never opens.
        assertEquals(main.getString(R.string.contacts_message_unable_add_new_contact), shadowOf((AlertDialog) host.dialog()).getMessage());
        assertNull(main.findViewById(R.id.contacts_name));
    }

    @Test
    public void editAsksBeforeDiscardingOnBackAndSavesOnRegister() throws Exception {
        start(false, "Carol");
        click(main.findViewById(R.id.main_listview), 0);
        host.tap(main.findViewById(R.id.local_contact_edit));
        ((EditText) main.findViewById(R.id.contacts_name)).setText("Caroline");
        host.back();
        AlertDialog prompt = (AlertDialog) host.dialog();
        assertEquals(main.getString(R.string.contacts_message_cancel_editing), shadowOf(prompt).getTitle());
        host.shot("local_contact_discard_prompt");
        // The positive button discards the edit. The old name stays both on screen and in the
        // provider.
        host.tap(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Carol", ((TextView) main.findViewById(R.id.local_contact_name)).getText().toString());
        assertEquals(1, count("name = ?", "Carol"));

        host.tap(main.findViewById(R.id.local_contact_edit));
        ((EditText) main.findViewById(R.id.contacts_name)).setText("Caroline");
        // Register saves the edit, and the contact screen shows the new name.
        host.tap(main.findViewById(R.id.register_button));
        assertEquals("Caroline", ((TextView) main.findViewById(R.id.local_contact_name)).getText().toString());
        assertEquals(1, count("name = ?", "Caroline"));
    }

    @Test
    public void deleteRemovesTheContactOnly() throws Exception {
        start(false, "Dan", "Eve");
        click(main.findViewById(R.id.main_listview), 0);
        host.tap(main.findViewById(R.id.local_contact_delete));
        host.shot("local_contact_delete");
        host.tap(((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, count("name = ?", "Dan"));
        // Deleting also removes Dan from the application's local contact map, not only from the
        // provider.
        assertFalse(main.getApplicationContext().getLocalContactMap().containsValue("Dan"));
        ListView list = main.findViewById(R.id.main_listview);
        assertEquals(1, list.getCount());
        assertEquals("Eve", name(list, 0));
    }

    /** Starts the app (registered if asked), stores the named contacts and opens the contacts tab. */
    private void start(boolean registered, String... names) throws Exception {
        host = new PhoneHost();
        main = registered ? host.startRegistered() : host.startAccepted();
        // The provider keeps its database open across the tests of this class (a static handle).
        host.app.getContentResolver().delete(LocalContactsContentProvider.CONTENT_URI, null, null);
        // Numbers are "031111000" plus the position, so the first name gets 0311110000, the number
        // the call test expects for Alice.
        for (int i = 0; i < names.length; i++) {
            insert(names[i], "031111000" + i);
        }
        host.tap(main.getWindow().getDecorView().findViewWithTag(R.drawable.mim_contacts_main));
    }

    private void insert(String name, String number) {
        ContentValues values = new ContentValues();
        values.put(LocalContactsContentProvider.COLUMN_NAME, name);
        values.put(LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER, number);
        values.put(LocalContactsContentProvider.COLUMN_EMAIL, name.toLowerCase() + "@example.com");
        host.app.getContentResolver().insert(LocalContactsContentProvider.CONTENT_URI, values);
    }

    private int count(String selection, String... args) {
        try (Cursor cursor = host.app.getContentResolver().query(LocalContactsContentProvider.CONTENT_URI, null,
                selection, args, null)) {
            return cursor.getCount();
        }
    }

    private void assertRefused() throws Exception {
        AlertDialog dialog = (AlertDialog) host.dialog();
        // Every refusal dialog has the edit-contact title and is dismissed with its positive
        // button.
        assertEquals(main.getString(R.string.contacts_contact_edit_contact), shadowOf(dialog).getTitle());
        host.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private void click(ListView list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        host.run();
    }

    private static String name(ListView list, int position) {
        // Names are read from a freshly built row view for the position, not from the list's shown
        // children.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.contacts_name)).getText().toString();
    }
}
