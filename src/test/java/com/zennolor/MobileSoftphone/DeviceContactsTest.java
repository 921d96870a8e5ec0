/*
 * Drives the contacts tab of MainActivity against people and groups that fill() writes into the
 * device's contacts provider. Each test builds its own PhoneHost, which starts the app, taps views
 * and reports the top activity and dialog; tearDown closes it. fill() must run after the host has
 * started, because it writes through the running app's content resolver. The first test searches,
 * opens a contact, then mails and calls it. The second lists the groups, opens the one shown and
 * then its member.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone's contacts and groups from the contacts tab, over the device's contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class DeviceContactsTest {

    private PhoneHost host;
    private MainActivity main;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void phoneContactIsFoundThenMailedOrCalled() throws Exception {
        host = new PhoneHost();
        main = host.startRegistered();
        fill();
        host.tap(tab(R.drawable.mim_contacts_main));
        host.tap(tab(R.drawable.mim_contact_all));
        ListView list = main.findViewById(R.id.main_listview);
        // fill() adds exactly two people, Carol and Dave, so the unfiltered list holds two rows.
        assertEquals(2, list.getCount());
        ((EditText) main.findViewById(R.id.main_edittext)).setText("Car");
        // Typing "Car" leaves only Carol. host.run() lets the filtered list come up before the
        // view is looked up again.
        host.run();
        list = main.findViewById(R.id.main_listview);
        assertEquals(1, list.getCount());
        host.shot("phone_contacts_search");

        click(list, 0);
        assertEquals("Carol", text(R.id.contact_name));
        assertEquals("Acme", text(R.id.contact_organization));
        ListView rows = main.findViewById(R.id.contact_listview);
        host.shot("phone_contact");
        // Here row 1 of the contact's rows is the e-mail. The click hands another app an intent
        // whose wrapped EXTRA_INTENT carries the mailto address.
        click(rows, 1);
        Intent mail = host.otherApps.get(host.otherApps.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:carol@example.com", mail.getDataString());

        click(rows, 0);
        // Row 0 is the phone number. It opens a dialog whose first item starts CallActivity with
        // that number.
        click(((AlertDialog) host.dialog()).getListView(), 0);
        assertTrue(host.top() instanceof CallActivity);
        assertEquals("0355556666", host.top().getIntent().getStringExtra("phoneNumber"));
        // Disconnecting ends the call screen. waitFor reports whether MainActivity came back on
        // top.
        host.tap(host.top().findViewById(R.id.button_disconnect));
        assertTrue(host.waitFor(() -> host.top() == main));
    }

    @Test
    public void groupListsItsMembersAndOpensOne() throws Exception {
        host = new PhoneHost();
        // An accepted start is enough here, since no call is placed.
        main = host.startAccepted();
        fill();
        host.tap(tab(R.drawable.mim_contacts_main));
        host.tap(tab(R.drawable.mim_contact_group));
        ListView groups = main.findViewById(R.id.group_listview);
        // Only Friends is listed. fill() marks "Old friends" as deleted and gives "My Contacts" a
        // system id, and neither of those is shown.
        assertEquals(1, groups.getCount());
        host.shot("phone_groups");

        click(groups, 0);
        assertEquals("Friends", text(R.id.group_contact_title));
        ListView members = main.findViewById(R.id.group_contact_listview);
        assertEquals(1, members.getCount());
        host.shot("phone_group_members");
        click(members, 0);
        assertEquals("Carol", text(R.id.contact_name));
    }

    /** What the phone's contacts app left: two people, one group with Carol, a deleted and a system group. */
    private void fill() {
        // install() runs before any group or add call, all of which write through the resolver.
        DeviceContacts.install();
        ContentResolver resolver = host.app.getContentResolver();
        // The Friends group's id is kept so that Carol's GroupMembership row can point at it.
        long friends = DeviceContacts.group(resolver, "Friends", 0, null);
        DeviceContacts.group(resolver, "Old friends", 1, null);
        DeviceContacts.group(resolver, "My Contacts", 0, "Contacts");
        // After the name, add takes triples of mime type, value and type. The membership triple
        // carries the group id as its value and null as its type.
        DeviceContacts.add(resolver, "Carol", Phone.CONTENT_ITEM_TYPE, "0355556666", String.valueOf(Phone.TYPE_MOBILE),
                Email.CONTENT_ITEM_TYPE, "carol@example.com", String.valueOf(Email.TYPE_HOME),
                Organization.CONTENT_ITEM_TYPE, "Acme", String.valueOf(Organization.TYPE_WORK),
                GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(friends), null);
        DeviceContacts.add(resolver, "Dave", Phone.CONTENT_ITEM_TYPE, "0377778888", String.valueOf(Phone.TYPE_HOME));
    }

    private View tab(int icon) {
        // Tab buttons are found by the drawable id set as their view tag.
        return main.getWindow().getDecorView().findViewWithTag(icon);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(ListView list, int position) throws Exception {
        // A row view is built for the position and passed with its item id, as a real tap would
        // pass them. host.run() then lets whatever the click opens come up.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        host.run();
    }
}
