/*
 * Checks the history tab of MainActivity against rows that call() inserts into
 * HistoryContentProvider, as the call screens would store them. Each test calls start() first,
 * which creates the PhoneHost, starts the app and empties the app's contacts. Only then are calls
 * inserted and the history tab opened. The tests cover the outgoing list's limit, the incoming
 * list, calling a number back, deleting entries, and adding a number to a new or existing contact.
 * menu() and choose() reach long-press menu items by their label.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The call history from the main screen's history tab. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Values of the history TYPE column. count("type != 2") relies on outgoing being 2.
     */
    private static final int INCOMING = 1;
    private static final int OUTGOING = 2;
    private static final int MISSED = 3;

    private PhoneHost host;
    private MainActivity main;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void outgoingListKeepsTheNewest30AndIncomingListHoldsTheRest() throws Exception {
        start(false);
        // Inserts 33 outgoing calls with dates 1 to 33. Their numbers run from "03000000"+11 =
        // 0300000011 to "03000000"+43 = 0300000043.
        for (int i = 1; i <= 33; i++) {
            call(i, OUTGOING, "03000000" + (10 + i));
        }
        call(100, INCOMING, "0311112222");
        call(101, MISSED, "0333334444");
        host.tap(tab(R.drawable.mim_history));
        ListView list = main.findViewById(R.id.history_listview);
        // Only the newest 30 are shown, newest first. Date 33 (0300000043) is at the top and date
        // 4 (0300000014) is at the bottom, so dates 1 to 3 are left out.
        assertEquals(30, list.getCount());
        assertEquals("0300000043", number(list, 0));
        assertEquals("0300000014", number(list, 29));
        host.shot("history_outgoing");

        host.tap(tab(R.drawable.mim_history_in));
        list = main.findViewById(R.id.history_listview);
        // The incoming tab shows the incoming and the missed call together. The missed call, dated
        // 101, comes first because it is newer.
        assertEquals(2, list.getCount());
        assertEquals("0333334444", number(list, 0));
        host.shot("history_incoming");
    }

    @Test
    public void entryCallsItsNumberBack() throws Exception {
        // A registered start is used because the entry places a real call through CallActivity.
        start(true);
        call(100, INCOMING, "0311112222");
        host.tap(tab(R.drawable.mim_history));
        host.tap(tab(R.drawable.mim_history_in));
        click(main.findViewById(R.id.history_listview), 0);
        host.shot("history_call_back");
        // The dialog's first item calls the number back.
        click(((AlertDialog) host.dialog()).getListView(), 0);
        assertTrue(host.top() instanceof CallActivity);
        assertEquals("0311112222", host.top().getIntent().getStringExtra("phoneNumber"));
        host.tap(host.top().findViewById(R.id.button_disconnect));
        assertTrue(host.waitFor(() -> host.top() == main));
    }

    @Test
    public void deleteRemovesTheEntryAndDeleteAllOnlyTheShownDirection() throws Exception {
        start(false);
        call(100, INCOMING, "0311112222");
        call(101, MISSED, "0333334444");
        call(102, OUTGOING, "0355556666");
        host.tap(tab(R.drawable.mim_history));
        host.tap(tab(R.drawable.mim_history_in));
        ListView list = main.findViewById(R.id.history_listview);

        // Row 0 is the newest entry, the missed call 0333334444, and it is the one deleted after
        // the positive button.
        menu(list, 0, R.string.delete);
        host.shot("history_delete");
        host.tap(((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, list.getCount());
        assertEquals(0, count("number = ?", "0333334444"));

        // Delete all, chosen on the incoming tab, leaves only the outgoing call. No row of any
        // other type remains, and one row is left in total.
        menu(list, 0, R.string.delete_all);
        host.tap(((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, count("type != 2"));
        assertEquals(1, count(null));
        host.tap(tab(R.drawable.mim_history_out));
        assertEquals(1, ((ListView) main.findViewById(R.id.history_listview)).getCount());
        host.tap(tab(R.drawable.mim_history_in));
        assertEquals(0, ((ListView) main.findViewById(R.id.history_listview)).getCount());
    }

    @Test
    public void numberGoesToANewContactThenToAnExistingOne() throws Exception {
        start(false);
        call(100, INCOMING, "0311112222");
        call(101, INCOMING, "0333334444");
        host.tap(tab(R.drawable.mim_history));
        host.tap(tab(R.drawable.mim_history_in));

        // No contact yet: the new contact's screen opens at once, with the number.
        menu(main.findViewById(R.id.history_listview), 0, R.string.historyhold_add_to_contacts);
        // The newest entry's number, 0333334444, is already filled in.
        assertEquals("0333334444", ((EditText) main.findViewById(R.id.contacts_telephone_number)).getText().toString());
        ((EditText) main.findViewById(R.id.contacts_name)).setText("Frank");
        host.shot("history_new_contact");
        host.tap(main.findViewById(R.id.register_button));
        assertEquals(1, contacts("name = ? AND telephone_number = ?", "Frank", "0333334444"));

        // Now the choice; the existing contact takes the number in its first free slot.
        ListView list = main.findViewById(R.id.history_listview);
        // Row 1 is the older incoming call, 0311112222. Since a contact now exists, a dialog asks
        // whether to add the number to a new or an existing contact.
        menu(list, 1, R.string.historyhold_add_to_contacts);
        choose((AlertDialog) host.dialog(), R.string.history_register_add_existing_contact);
        click(main.findViewById(R.id.main_listview), 0);
        // Frank's first number is already taken, so the new number lands in telephone_number_2.
        assertEquals("0311112222", ((EditText) main.findViewById(R.id.contacts_telephone_number_2)).getText().toString());
        host.tap(main.findViewById(R.id.register_button));
        assertEquals(1, contacts("name = ? AND telephone_number_2 = ?", "Frank", "0311112222"));
        // Adding numbers to contacts leaves both history entries in place.
        assertEquals(2, ((ListView) main.findViewById(R.id.history_listview)).getCount());
    }

    private void start(boolean registered) throws Exception {
        host = new PhoneHost();
        // Only a registered start allows calls; an accepted start is enough otherwise.
        main = registered ? host.startRegistered() : host.startAccepted();
        // The app's contacts keep their database open across the tests of a class (a static handle).
        host.app.getContentResolver().delete(LocalContactsContentProvider.CONTENT_URI, null, null);
    }

    /** A call as the call screens store it at the end of a call. */
    private void call(long date, int type, String number) {
        // Every column the call screens fill is set. Only the date, type and number change between
        // calls, and the date alone decides the list order.
        ContentValues values = new ContentValues();
        values.put(HistoryContentProvider.DATE, date);
        values.put(HistoryContentProvider.TYPE, type);
        values.put(HistoryContentProvider.MEDIA_TYPE, HistoryContentProvider.AUDIO);
        values.put(HistoryContentProvider.NUMBER, number);
        values.put(HistoryContentProvider.NUMBER_PRESENTATION, 1);
        values.put(HistoryContentProvider.DURATION, "60");
        values.put(HistoryContentProvider.NEW, 1);
        values.put(HistoryContentProvider.DIAL_RESULT, 0);
        host.app.getContentResolver().insert(HistoryContentProvider.CONTENT_URI, values);
    }

    private int count(String selection, String... args) {
        try (Cursor cursor = host.app.getContentResolver().query(HistoryContentProvider.CONTENT_URI, null, selection,
                args, null)) {
            // A null cursor counts as zero rows.
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    private int contacts(String selection, String... args) {
        try (Cursor cursor = host.app.getContentResolver().query(LocalContactsContentProvider.CONTENT_URI, null,
                selection, args, null)) {
            return cursor.getCount();
        }
    }

    /** Long-presses the entry and picks the menu item labelled label. */
    private void menu(ListView list, int position, int label) throws Exception {
        // The long-click listener is invoked directly with a freshly built row view. host.run()
        // then lets the menu dialog show before it is read.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
                position, list.getItemIdAtPosition(position));
        host.run();
        choose((AlertDialog) host.dialog(), label);
    }

    private void choose(AlertDialog dialog, int label) throws Exception {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their label text, so their order in the menu does not matter.
            if (main.getString(label).equals(items.getItemAtPosition(i))) {
                click(items, i);
                return;
            }
        }
        // An absent label fails with the label's text in the message.
        throw new AssertionError("no item " + main.getString(label));
    }

    private View tab(int icon) {
        return main.getWindow().getDecorView().findViewWithTag(icon);
    }

    private static String number(ListView list, int position) {
        Cursor cursor = (Cursor) list.getItemAtPosition(position);
        // The list's items are cursors already moved to the row, so the number column is read
        // straight from them.
        return cursor.getString(cursor.getColumnIndex(HistoryContentProvider.NUMBER));
    }

    private void click(ListView list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        host.run();
    }
}
