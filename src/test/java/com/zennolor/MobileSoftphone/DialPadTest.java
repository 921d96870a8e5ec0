/*
 * Checks the main screen's tab switching and the dial pad's number box. setUp starts a fresh
 * accepted MainActivity through PhoneHost for each test, and tearDown closes it. Keys are tapped
 * through the host, and clip() puts text on the system clipboard before the paste button is
 * tapped. After each step the box's text is read back.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.ToneGenerator;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

/** The main screen's tabs with Back and the dial pad. */
@RunWith(RobolectricTestRunner.class)
public class DialPadTest {

    private PhoneHost host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = new PhoneHost();
        main = host.startAccepted();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void tabsShowTheirScreensAndBackReturnsToTheMainScreen() throws Exception {
        // tabs and lists are parallel arrays: the i-th tab must show the i-th list view, and Back
        // must bring back main_root_view after every tab.
        int[] tabs = { R.drawable.mim_contacts_main, R.drawable.mim_history, R.drawable.mim_record };
        int[] lists = { R.id.main_listview, R.id.history_listview, R.id.record_listview };
        for (int i = 0; i < tabs.length; i++) {
            host.tap(main.getWindow().getDecorView().findViewWithTag(tabs[i]));
            assertNotNull(main.findViewById(lists[i]));
            host.back();
            assertNotNull(main.findViewById(R.id.main_root_view));
        }
    }

    @Test
    public void keysToneBackspaceLongPressClearsAndPaste() throws Exception {
        host.tap(main.getWindow().getDecorView().findViewWithTag(R.drawable.mim_dial));
        EditText number = main.findViewById(R.id.numberBox);
        host.tap(main.findViewById(R.id.button_zero));
        host.tap(main.findViewById(R.id.button_three));
        host.tap(main.findViewById(R.id.button_star));
        host.tap(main.findViewById(R.id.button_sharp));
        assertEquals("03*#", number.getText().toString());
        // Index 3 is the fourth tone played, the one for '#', and it must be TONE_DTMF_P.
        assertEquals(ToneGenerator.TONE_DTMF_P, ShadowToneGenerator.getPlayedTones().get(3).type());
        host.shot("dial_pad_keys");

        // One tap on backspace removes only the last character.
        host.tap(main.findViewById(R.id.button_backspace));
        assertEquals("03*", number.getText().toString());
        // A long press on backspace empties the whole box.
        main.findViewById(R.id.button_backspace).performLongClick();
        assertEquals("", number.getText().toString());

        clip("0312345678");
        host.tap(main.findViewById(R.id.button_paste));
        assertEquals("0312345678", number.getText().toString());
    }

    @Test
    public void numberStopsAt32DigitsTypedOrPasted() throws Exception {
        host.tap(main.getWindow().getDecorView().findViewWithTag(R.drawable.mim_dial));
        EditText number = main.findViewById(R.id.numberBox);
        // The pasted text has 40 digits, but only the first 32 reach the box.
        clip("1234567890123456789012345678901234567890");
        host.tap(main.findViewById(R.id.button_paste));
        assertEquals("12345678901234567890123456789012", number.getText().toString());
        // A digit typed when the box already holds 32 is dropped, so the length stays 32.
        host.tap(main.findViewById(R.id.button_nine));
        assertEquals(32, number.length());
    }

    private void clip(String text) {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // "number" is only the clip's label; the paste button reads the clip's text.
        clipboard.setPrimaryClip(ClipData.newPlainText("number", text));
    }
}
