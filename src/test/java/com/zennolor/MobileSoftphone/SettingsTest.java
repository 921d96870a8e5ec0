/*
 * Drives MainActivity's settings list row by row through a PhoneHost. It checks what each change
 * does to the CallController, the saved settings, the SIP service held by SupreeEmbedded and the
 * API server's requests. Rows are found by their SettingCategory tag through position and scrolled
 * into view by row, then clicked, flipped or selected through the helpers at the bottom.
 * MediaStoreOnPhone answers media store queries so ringtone and gallery replies resolve to file
 * paths; its rows are static and cleared before every test. Most tests begin with openSettings,
 * which registers the phone and confirms the first-visit notice.
 */
package com.zennolor.MobileSoftphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import apiserver.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallConstants.ControllerState;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;
import jp.co.brarara.supree.SupreeEmbedded;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings screen (SettingCategory, SettingAdapter), row by row as a user taps them, and what
 * reaches the call service, the SIP stand-in and the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The phone's media store: the files the ringtone picker and the gallery hand out. */
    public static class MediaStoreOnPhone extends ContentProvider {
        /**
         * Each row holds the collection URI string, the id, the file path and the title. The list
         * is static so add works without the provider instance Robolectric creates; setUp clears
         * it so rows never carry over between tests.
         */
        static final List<Object[]> sRows = new ArrayList<>();

        /** A file of the media store under collection; returns its content URI. */
        static Uri add(Uri collection, String path, String title) {
            // Ids start at 1 and follow insertion order: the first add on an empty list returns
            // collection/1.
            long id = sRows.size() + 1;
            sRows.add(new Object[] { collection.toString(), id, path, title });
            return Uri.withAppendedPath(collection, String.valueOf(id));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : sRows) {
                // There are two lookups. With no selection the URI must be exactly collection/id
                // as add returned it. With a selection the URI must be the bare collection and
                // args[0] the file path, so args must then be non-null.
                boolean match = selection == null ? uri.toString().equals(row[0] + "/" + row[1])
                        : uri.toString().equals(row[0]) && args[0].equals(row[2]);
                if (match) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // _ID gives the id, DATA gives the path, and every other requested column
                        // gives the title.
                        values[i] = projection[i].equals(MediaStore.MediaColumns._ID) ? row[1]
                                : projection[i].equals(MediaStore.MediaColumns.DATA) ? row[2] : row[3];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing; the tests only need query.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private PhoneHost mHost;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mHost = new PhoneHost();
        MediaStoreOnPhone.sRows.clear();
        // Registered under MediaStore's authority, so the media content URIs the app resolves
        // reach this provider.
        Robolectric.setupContentProvider(MediaStoreOnPhone.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    @Test
    public void theListShowsItsNoticeUntilItsOkIsPressed() throws Exception {
        mMain = mHost.startRegistered();
        mHost.tap(tab(R.drawable.ic_settings_white_24dp));
        assertEquals(mMain.getString(R.string.setting_message_outside_calls), message());
        mHost.shot("settings_notice");
        // Dismissed without OK (Back on the notice), it comes again on the next visit.
        mHost.dialog().cancel();
        mHost.back();
        mHost.tap(tab(R.drawable.ic_settings_white_24dp));
        assertNotNull(mHost.dialog());
        mHost.tap(button(AlertDialog.BUTTON_POSITIVE));
        mHost.shot("settings");

        // 115 is a row tag with no SettingCategory constant, and it comes last.
        assertEquals(Arrays.asList(SettingCategory.RingTone, SettingCategory.VideoCall, SettingCategory.PushNotification,
                SettingCategory.AdvanceSetting, SettingCategory.AudioSetting, SettingCategory.VideoSetting,
                SettingCategory.DialConversion, SettingCategory.ExportPhonebook, SettingCategory.LicenseText,
                SettingCategory.Version, 115), tags());
        // The AdvanceSetting row's value is the extension label followed by the registered SIP
        // extension.
        assertEquals(mMain.getString(R.string.settings_advance_extension_info) + PhoneHost.SIP_EXTENSION,
                item(SettingCategory.AdvanceSetting).mValue);
        mHost.back();
        mHost.tap(tab(R.drawable.ic_settings_white_24dp));
        // Once confirmed with OK, the notice is not shown on later visits.
        assertNull(mHost.dialog());
    }

    @Test
    public void aRingtoneIsPickedOrSilent() throws Exception {
        File file = new File(mHost.app.getExternalFilesDir(null), "bell.ogg");
        // The picker's reply hands back this URI, which the app resolves to file's path through
        // MediaStoreOnPhone.
        Uri bell = MediaStoreOnPhone.add(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), file.getPath(), "Bell");
        CallController controller = openSettings().getCallController();

        tapRow(SettingCategory.RingTone);
        mHost.shot("ringtone_dialog");
        // Entry 1 of the ringtone dialog opens the system picker; entry 0, used further down,
        // picks the default.
        choose(1);
        Intent picker = lastOtherApp();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        mHost.reply(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
        assertEquals(file.getPath(), controller.getRingTonePath());
        mHost.shot("ringtone_picked");

        // The picker gives no URI for "Silent".
        tapRow(SettingCategory.RingTone);
        choose(1);
        mHost.reply(lastOtherApp(), Activity.RESULT_OK, new Intent());
        assertEquals(CallConstants.RINGER_MODE_SILENT, controller.getRingTonePath());
        assertEquals(mMain.getString(R.string.settings_ringtone_silence), item(SettingCategory.RingTone).mValue);

        tapRow(SettingCategory.RingTone);
        choose(0);
        // The default ringtone is stored as an empty path.
        assertEquals("", controller.getRingTonePath());
        assertEquals(mMain.getString(R.string.settings_ringtone_default), item(SettingCategory.RingTone).mValue);
    }

    @Test
    public void videoCallingIsTurnedOnAndOff() throws Exception {
        openSettings();
        // Video calling is on from the start.
        assertTrue(((CompoundButton) control(SettingCategory.VideoCall)).isChecked());
        flip(SettingCategory.VideoCall);
        // key_121 in the app's settings and UseVideoCall in the controller's configuration follow
        // the switch together. Each load passes the opposite of the expected value as its default,
        // so a missing entry fails the check.
        assertFalse(mMain.getSettingInfo().getBoolean("key_121"));
        assertEquals(false, Configurations.loadSettingInfo(mHost.app, Configurations.UseVideoCall, true));
        mHost.shot("video_call_off");

        flip(SettingCategory.VideoCall);
        assertTrue(mMain.getSettingInfo().getBoolean("key_121"));
        assertEquals(true, Configurations.loadSettingInfo(mHost.app, Configurations.UseVideoCall, false));
    }

    /** A phone whose only camera previews in 1920x1080, none of the app's video sizes. */
    public static class FullHdCameraPhone extends PhoneHost.Phone {
        @Override
        protected void attachBaseContext(Context base) {
            // The camera is set up before super.attachBaseContext, so its one preview size is in
            // place before the application's setup continues. It is released afterwards so the app
            // can open it again.
            Camera camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            // This starts an empty size list, so 1920x1080 is the only size offered.
            shadowOf(parameters).initSupportedPreviewSizes();
            shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
            camera.setParameters(parameters);
            camera.release();
            super.attachBaseContext(base);
        }
    }

    @Test
    @Config(application = FullHdCameraPhone.class)
    public void videoCallingGoesBackOffWhereTheCameraHasNoSupportedResolution() throws Exception {
        openSettings();
        // The settings were made with video calling off on this camera.
        assertFalse(((CompoundButton) control(SettingCategory.VideoCall)).isChecked());

        // Turning video calling on is refused: the alert appears, and both the switch and key_121
        // stay off.
        flip(SettingCategory.VideoCall);
        assertEquals(mMain.getString(R.string.video_call_unsupported), message());
        mHost.shot("video_call_unsupported");
        assertFalse(((CompoundButton) control(SettingCategory.VideoCall)).isChecked());
        assertFalse(mMain.getSettingInfo().getBoolean("key_121"));
    }

    @Test
    public void pushOnAndOffReachTheApiServer() throws Exception {
        ApiServer api = mHost.api();
        openSettings();
        // Counting first keeps the checks apart from any push_input request start-up already sent.
        int sent = api.requests("push_input").size();

        flip(SettingCategory.PushNotification);
        assertTrue(mHost.waitFor(() -> api.requests("push_input").size() > sent));
        JSONObject on = last(api.requests("push_input"));
        assertEquals("1", on.getString("push_use"));
        assertEquals(mMain.gcmGetTokeId(), on.getString("token"));
        assertTrue(mMain.getCallController().getPushNotifyOnOff());
        mHost.shot("push_on");

        flip(SettingCategory.PushNotification);
        // The second flip must add one more request, and that request reports push_use 0.
        assertTrue(mHost.waitFor(() -> api.requests("push_input").size() > sent + 1));
        assertEquals("0", last(api.requests("push_input")).getString("push_use"));
        assertFalse(mMain.getCallController().getPushNotifyOnOff());
    }

    @Test
    public void theSipAccountIsSavedAndTheAppRegistersAgain() throws Exception {
        // A certificate in the app's files, where the file browser starts.
        File certs = new File(mHost.app.getFilesDir(), "certs");
        certs.mkdirs();
        File cert = new File(certs, "Root_CERT(NS).pem");
        try (FileOutputStream out = new FileOutputStream(cert)) {
            out.write("-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n".getBytes());
        }
        // A second file that the browser must leave out: only the parent entry and the certificate
        // are listed.
        new FileOutputStream(new File(certs, "notes.txt")).close();
        CallController controller = openSettings().getCallController();

        tapRow(SettingCategory.AdvanceSetting);
        mHost.shot("sip_account");
        field(R.id.settings_advanced_sip_username_edit).setText("bob");
        // The 30 typed here is saved as 3600, as the assertion further down expects.
        field(R.id.settings_advance_sip_register_expire_time_edit).setText("30");
        // TLS, then the certificate from the file browser.
        Spinner transport = mHost.dialog().findViewById(R.id.settings_advanced_service_type_spinner);
        // Position 1 of the transport spinner is TLS; the run lets its selection handling rewrite
        // the port field.
        transport.setSelection(1);
        mHost.run();
        // The server still listens on 5060 for TLS (the transport moved the field to 5061).
        assertEquals("5061", field(R.id.settings_advanced_sip_server_local_port_edit).getText().toString());
        field(R.id.settings_advanced_sip_server_local_port_edit).setText("5060");
        mHost.tap(mHost.dialog().findViewById(R.id.settings_advanced_cert_select_button));
        ListView files = mHost.dialog().findViewById(R.id.lv_files);
        // The browser opens on the files directory, so certs is its first entry, and clicking it
        // enters the folder.
        assertEquals("certs", files.getItemAtPosition(0).toString());
        files.performItemClick(files.getChildAt(0), 0, 0);
        mHost.run();
        mHost.shot("sip_account_certificate");
        assertEquals(Arrays.asList("../", "Root_CERT(NS).pem"),
                Arrays.asList(files.getItemAtPosition(0).toString(), files.getItemAtPosition(1).toString()));
        assertEquals(2, files.getCount());
        files.performItemClick(files.getChildAt(1), 1, 1);
        mHost.run();
        // The name field shows NS.pem for Root_CERT(NS).pem, while the controller receives cert's
        // full path.
        assertEquals("NS.pem", field(R.id.settings_advanced_cert_file_name_edit).getText().toString());
        mHost.tap(button(AlertDialog.BUTTON_POSITIVE));

        // A valid save closes the dialog.
        assertNull(mHost.dialog());
        assertEquals("bob", controller.getSipUser());
        assertEquals(3600, controller.getSipRegisterExpireTimer());
        assertEquals(cert.getPath(), controller.getCertFileName());
        assertEquals(CallConstants.GenericSipServiceType.GENERIC_SIP_TLS, controller.getServiceType());
        // The controller is restarted and registers again, now as bob over TLS.
        assertTrue(mHost.waitFor(() -> mMain.getCallController().getCallControllerState() == ControllerState.IDLE
                && "bob".equals(ReflectionHelpers.getField(sipService(), "userId"))));
        // The service's private type field is 2 for this TLS registration.
        assertEquals(2, (int) ReflectionHelpers.getField(sipService(), "type"));
        assertEquals(mMain.getString(R.string.settings_advance_extension_info) + "bob",
                item(SettingCategory.AdvanceSetting).mValue);
    }

    @Test
    public void wrongSipAccountValuesKeepTheDialogOpen() throws Exception {
        CallController controller = openSettings().getCallController();
        tapRow(SettingCategory.AdvanceSetting);

        // Each assertRefused taps OK while a field is wrong and expects the named error toast with
        // the dialog still open.
        field(R.id.settings_advanced_sipserver_local_address_edit).setText("");
        assertRefused(R.string.error_invalid_sip_server_address);
        field(R.id.settings_advanced_sipserver_address_edit).setText("sip2.example");
        field(R.id.settings_advanced_sip_username_edit).setText("");
        assertRefused(R.string.error_lt_empty_sip_username);
        field(R.id.settings_advanced_sip_username_edit).setText("carol");
        field(R.id.settings_advanced_sipserver_local_address_edit).setText("sip.example");
        field(R.id.settings_advanced_sip_username_edit).setText("carol smith");
        assertRefused(R.string.error_lt_extension_number_error);
        field(R.id.settings_advanced_sip_username_edit).setText("carol");
        field(R.id.settings_advanced_sip_domain_edit).setText("");
        assertRefused(R.string.error_invalid_sip_domain);
        field(R.id.settings_advanced_sip_domain_edit).setText("sip.example");
        // Empty, non-numeric, above-65535 and negative ports are all refused.
        for (String port : new String[] { "", "5o60", "65536", "-1" }) {
            field(R.id.settings_advanced_sip_local_port_edit).setText(port);
            assertRefused(R.string.error_invalid_port_number);
        }
        field(R.id.settings_advanced_sip_local_port_edit).setText("5060");
        field(R.id.settings_advanced_sip_server_port_edit).setText("70000");
        assertRefused(R.string.error_invalid_port_number);
        mHost.shot("sip_account_refused");

        // After every refusal the controller still holds the host's original server and user.
        assertEquals(PhoneHost.SIP_SERVER, controller.getSipServer());
        assertEquals(PhoneHost.SIP_USER, controller.getSipUser());
    }

    private void assertRefused(int error) throws Exception {
        // Toasts are reset so the latest toast can only come from this tap; endsWith allows text
        // in front of the error message.
        ShadowToast.reset();
        mHost.tap(button(AlertDialog.BUTTON_POSITIVE));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith(mMain.getString(error)));
        assertNotNull(mHost.dialog());
    }

    @Test
    public void theEchoCancellerModeIsChosen() throws Exception {
        CallController controller = openSettings().getCallController();
        tapRow(SettingCategory.AudioSetting);
        tapRow(SettingCategory.EchoCanceller);
        mHost.shot("echo_canceller");

        // Entry 2 is the handset mode; entry 4, further down, turns the canceller off.
        choose(2);
        assertTrue(controller.isEchoCancellerAvailable());
        assertEquals(CallConstants.EchoCancellerType.HANDSET, controller.getEchoCancellerType());
        assertEquals(mMain.getString(R.string.echo_cancellr_param_handset), item(SettingCategory.EchoCanceller).mValue);

        tapRow(SettingCategory.EchoCanceller);
        choose(4);
        assertFalse(controller.isEchoCancellerAvailable());
        assertEquals(mMain.getString(R.string.echo_cancellr_off), item(SettingCategory.EchoCanceller).mValue);
    }

    @Test
    public void codecsAndDtmfTypeAreSavedOnBackAndOffered() throws Exception {
        CallController controller = openSettings().getCallController();
        tapRow(SettingCategory.AudioSetting);
        CompoundButton g722 = (CompoundButton) control(SettingCategory.AG722);
        assertTrue(g722.isChecked());
        // G722 is switched off and DTMF entry 1 is picked; neither reaches the controller until
        // Back.
        flip(SettingCategory.AG722);
        ((Spinner) control(SettingCategory.ADTMFType)).setSelection(1);
        mHost.run();
        mHost.shot("audio_settings");
        // Nothing is sent before Back.
        assertTrue(controller.isAudioCodecG722Enabled());

        mHost.back();
        assertFalse(controller.isAudioCodecG722Enabled());
        assertTrue(controller.isAudioCodecG729Enabled());
        // In-band (position 1) is DTMF type 0.
        assertEquals(0, controller.getSettingDtmfType());
        // waitFor is used because the codec offer reaches the service some time after Back. G722
        // is no longer offered, and G729 now leads.
        assertTrue(mHost.waitFor(() -> Arrays.asList("G729", "PCMU", "PCMA").equals(offeredAudio())));
        assertEquals(0, (int) ReflectionHelpers.getField(sipService(), "dtmfCapability"));
    }

    @Test
    public void videoQualityIsSet() throws Exception {
        CallController controller = openSettings().getCallController();
        tapRow(SettingCategory.VideoSetting);
        // The switch is flipped relative to the current value, so the test holds whatever the
        // default is.
        boolean mobile = mMain.getSettingInfo().getBoolean("key_129");
        flip(SettingCategory.VUseVideoOnMobileNetwork);
        assertEquals(!mobile, mMain.getSettingInfo().getBoolean("key_129"));

        // select matches the spinner entry by its label string.
        select(SettingCategory.VBitrate, mMain.getString(R.string.video_bitrate_256bps));
        assertEquals(256, controller.getBitrateNum());
        select(SettingCategory.VFrameRate, mMain.getString(R.string.video_framerate_30fps));
        assertEquals(30, controller.getFrameRateNum());
        select(SettingCategory.VResolution, mMain.getString(R.string.video_resolution_vga));
        assertEquals("VGA[640x480]", controller.getResolutionNum());
        mHost.shot("video_settings");
    }

    @Test
    public void theVideoMuteImageIsPickedFromTheGallery() throws Exception {
        File file = new File(mHost.app.getExternalFilesDir(null), "holiday.png");
        // The 640x480 picture has a single colour, so the shrunk icon's corner pixel must have
        // that colour too.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri image = MediaStoreOnPhone.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file.getPath(), "holiday");
        CallController controller = openSettings().getCallController();
        tapRow(SettingCategory.VideoSetting);
        Bitmap builtIn = item(SettingCategory.FileSending).mIcon;

        tapRow(SettingCategory.FileSending);
        mHost.shot("mute_image_dialog");
        choose(1);
        Intent gallery = lastOtherApp();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        mHost.reply(gallery, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(file.getPath(), controller.getVideoFilePath());
        // The row shows the picture, shrunk.
        Bitmap icon = item(SettingCategory.FileSending).mIcon;
        assertTrue(icon.getWidth() < 640);
        assertEquals(0xff3366cc, icon.getPixel(0, 0));
        mHost.shot("mute_image_picked");

        tapRow(SettingCategory.FileSending);
        // Entry 0 clears the path, and the row shows the built-in icon again, compared by its
        // corner pixel.
        choose(0);
        assertNull(controller.getVideoFilePath());
        assertEquals(builtIn.getPixel(0, 0), item(SettingCategory.FileSending).mIcon.getPixel(0, 0));
    }

    @Test
    public void dialConversionRewritesTheNextDialledNumber() throws Exception {
        openSettings();
        tapRow(SettingCategory.DialConversion);
        // First visit: the country dialog seeds the plans.
        mHost.shot("dial_conversion_country");
        // On the first visit the country dialog appears; 44 and 00 seed the plans later listed as
        // +44 and +.
        field(R.id.conversion_setting_prefix).setText("44");
        field(R.id.conversion_setting_conversion).setText("00");
        mHost.tap(button(AlertDialog.BUTTON_POSITIVE));
        tapRow(SettingCategory.DCSpecialNumber);
        // 9 is entered as the special number.
        field(R.id.conversion_setting_prefix).setText("9");
        mHost.tap(button(AlertDialog.BUTTON_POSITIVE));
        tapRow(SettingCategory.DCSetting);
        mHost.shot("dial_conversion_plans");
        // Tags 300 and 301 are the two plan rows.
        assertEquals(Arrays.asList("+44", "+"), Arrays.asList(item(300).mTitle, item(301).mTitle));
        mHost.back();
        mHost.back();
        mHost.back();

        ((ClipboardManager) mHost.app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("number", "+44 (0)20 7946 0018"));
        mHost.tap(tab(R.drawable.mim_dial));
        // The paste button may stay hidden until the number box is tapped.
        if (mHost.top().findViewById(R.id.button_paste).getVisibility() != View.VISIBLE) {
            mHost.tap(mHost.top().findViewById(R.id.numberBox));
        }
        mHost.tap(mHost.top().findViewById(R.id.button_paste));
        mHost.tap(mHost.top().findViewById(R.id.button_audio));
        assertTrue(mHost.top() instanceof CallActivity);
        // The +44, the spaces and the brackets of the pasted number are gone, and the result
        // starts with the 9 entered above.
        assertEquals("902079460018", mHost.top().getIntent().getStringExtra("phoneNumber"));
        // The far party hangs up, so no call outlives the test.
        SupreeEmbedded.getInstance().farPartyHangUp();
        assertTrue(mHost.waitFor(() -> mHost.top() instanceof MainActivity));
    }

    @Test
    public void dialConversionRules() throws Exception {
        mMain = mHost.startAccepted();
        SettingInfo settings = mMain.getSettingInfo();
        // Three plans, checked in order: +81 to 0, + to 010, and an empty prefix to 7.
        settings.putString("CONVERSION", "{\"conversions\":[{\"prefix\":\"+81\",\"conversion\":\"0\"},"
                + "{\"prefix\":\"+\",\"conversion\":\"010\"},{\"prefix\":\"\",\"conversion\":\"7\"}]}");
        settings.putInt("key_133", 2);
        settings.putBoolean("key_134", true);
        settings.putString("key_135", "");
        // key_135 and key_137 start empty and are set near the end.
        settings.putString("key_137", "");

        // Shorter than the minimum (6 digits) or starting with *: only cut and cleaned.
        assertEquals("12345", mMain.conversionDialNumber("123-45"));
        assertEquals("*123456789", mMain.conversionDialNumber("*12-3456789"));
        // Everything from a pause or wait character on is dropped.
        assertEquals("031234", mMain.conversionDialNumber("03-1234p567"));
        // (0) goes, the first matching prefix is replaced, an empty prefix never matches.
        assertEquals("0312345678", mMain.conversionDialNumber("+81 (0)3 1234 5678"));
        // +81 does not match, so + gives 010, followed by 441234567.
        assertEquals("010441234567", mMain.conversionDialNumber("+44 1234 567"));
        // Without (0) deletion the 0 stays.
        settings.putBoolean("key_134", false);
        // + gives 010, then 33, then the 0 kept from (0), then 12345678.
        assertEquals("01033012345678", mMain.conversionDialNumber("+33 (0)12345678"));
        // No prefix matched: the number added without modification goes first; the trunk number always.
        settings.putString("key_137", "186");
        settings.putString("key_135", "0");
        // 0312345678 matches no plan, so 186 goes in front of it and 0 in front of that: 0, 186,
        // 0312345678.
        assertEquals("01860312345678", mMain.conversionDialNumber("0312345678"));
        // +81 matches and gives 0312345678 without 186; the 0 still goes in front.
        assertEquals("00312345678", mMain.conversionDialNumber("+81312345678"));
    }

    @Test
    public void theLicenceVersionAndMprIdRows() throws Exception {
        openSettings();
        tapRow(SettingCategory.LicenseText);
        Intent browser = lastOtherApp();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The licence row opens a browser on an https URI.
        assertEquals("https", browser.getData().getScheme());

        assertEquals(mHost.app.getPackageManager().getPackageInfo(mHost.app.getPackageName(), 0).versionName,
                item(SettingCategory.Version).mValue);
        // The SIP stand-in's server id 3858336B289C375A, with dashes put in at 12, 8 and 4.
        assertEquals("3858-336B-289C-375A", item(115).mValue);
        // Counting the other apps first shows that neither the Version row nor row 115 starts an
        // app, and the null check shows neither opens a dialog.
        int others = mHost.otherApps.size();
        tapRow(SettingCategory.Version);
        tapRow(115);
        assertNull(mHost.dialog());
        assertEquals(others, mHost.otherApps.size());
        mHost.shot("settings_information");
    }

    // ------------------------------------------------------------------ helpers

    /** A registered phone on the settings screen, its first-visit notice confirmed. */
    private MainActivity openSettings() throws Exception {
        // This expects the notice to be up on the first visit and confirms it with the positive
        // button.
        mMain = mHost.startRegistered();
        mHost.tap(tab(R.drawable.ic_settings_white_24dp));
        mHost.tap(button(AlertDialog.BUTTON_POSITIVE));
        return mMain;
    }

    private View tab(int icon) {
        // Tab views carry their icon's resource id as their tag.
        return mHost.top().getWindow().getDecorView().findViewWithTag(icon);
    }

    private ListView list() {
        return mHost.top().findViewById(R.id.setting_listview);
    }

    private List<Integer> tags() {
        List<Integer> tags = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            // Every item is cast, so the list must hold only SettingArrayItem rows here; position
            // checks the type instead.
            tags.add(((SettingArrayItem) list().getItemAtPosition(i)).getTag());
        }
        return tags;
    }

    private int position(int tag) {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof SettingArrayItem && ((SettingArrayItem) item).getTag() == tag) {
                return i;
            }
        }
        throw new AssertionError("no row " + tag);
    }

    private SettingArrayItem item(int tag) {
        return (SettingArrayItem) list().getItemAtPosition(position(tag));
    }

    /** The row of tag, scrolled into view. */
    private View row(int tag) throws Exception {
        ListView list = list();
        int position = position(tag);
        // A ListView only has child views for visible rows. An off-screen row is therefore
        // selected to scroll it in, and the child index is its position minus the first visible
        // position.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            mHost.run();
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tapRow(int tag) throws Exception {
        View row = row(tag);
        int position = position(tag);
        // The laid-out row view is passed so the item click listener sees the real row.
        list().performItemClick(row, position, list().getItemIdAtPosition(position));
        mHost.run();
    }

    /** The switch or spinner of the row of tag. */
    private View control(int tag) throws Exception {
        View row = row(tag);
        View control = row.findViewById(R.id.setting_switch);
        // A row shows either a switch or a spinner; when the switch is not VISIBLE the spinner is
        // returned.
        return control.getVisibility() == View.VISIBLE ? control : row.findViewById(R.id.setting_spinner);
    }

    /** Taps the switch of the row of tag (a switch has no click listener of its own: host.tap would refuse it). */
    private void flip(int tag) throws Exception {
        View control = control(tag);
        // A switch that is not shown fails the test instead of being clicked.
        assertTrue(control.isShown());
        control.performClick();
        mHost.run();
    }

    private void select(int tag, String value) throws Exception {
        Spinner spinner = (Spinner) control(tag);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Entries are compared with equals against value, so the spinner's items must be the
            // label strings.
            if (value.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                mHost.run();
                return;
            }
        }
        throw new AssertionError("no " + value);
    }

    /** Taps entry which of the list dialog shown. */
    private void choose(int which) throws Exception {
        ((AlertDialog) mHost.dialog()).getListView().performItemClick(null, which, which);
        // The run lets the dialog's click handling finish before the caller checks its results.
        mHost.run();
    }

    private Button button(int which) {
        // Both this and field expect a dialog to be showing.
        return ((AlertDialog) mHost.dialog()).getButton(which);
    }

    private EditText field(int id) {
        return mHost.dialog().findViewById(id);
    }

    private String message() {
        return ((TextView) mHost.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Intent lastOtherApp() {
        return last(mHost.otherApps);
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list.
        return list.get(list.size() - 1);
    }

    /** The SIP stand-in's service the app registers with (the newest it made). */
    private static Object sipService() {
        // The library's private mServices map is read by reflection.
        Map<Integer, Object> services = ReflectionHelpers.getField(SupreeEmbedded.getInstance(), "mServices");
        synchronized (SupreeEmbedded.getInstance()) {
            Object newest = null;
            // The last entry in the map's iteration order is taken as the newest; the loop runs
            // while holding the instance's lock.
            for (Map.Entry<Integer, Object> entry : services.entrySet()) {
                newest = entry.getValue();
            }
            return newest;
        }
    }

    /** The audio codecs the app offers the SIP stand-in first. */
    private static List<String> offeredAudio() {
        SupreeEmbedded.MediaCapabilities capabilities = ReflectionHelpers.getField(sipService(), "capabilities");
        List<String> names = new ArrayList<>();
        // Only the first audio encoding set is read, in the order it is offered.
        for (SupreeEmbedded.EncodingInfo info : capabilities.audioEncodingSets[0].audioEncodings) {
            names.add(info.encodingName);
        }
        return names;
    }
}
