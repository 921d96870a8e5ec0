/*
 * Shows the licence agreement screen that must be accepted before MainActivity opens. onCreate
 * registers the activity with CoreApplication, builds a custom action bar, fills either a plain
 * text view or a web view with the agreement, and sets the accept button to match the checkbox.
 * Ticking the checkbox enables accept. Accepting stores the acceptance and its time, starts a
 * background request and opens MainActivity. Deny asks for confirmation and then only finishes
 * this activity. Back is consumed, so it can only navigate inside the web view.
 */
package com.zennolor.MobileSoftphone;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.brarara.callcontroller.Configurations;
import jp.co.brarara.callcontroller.RegisterThread;

/**
 * Private Policy Activity class.
 */
public class PrivatePolicyActivity extends Activity {

    // Not a web address, so the localized EULA is loaded from the assets
    private static final String EULA_URL = "from assets";

    /**
     * Enabled only while the checkbox is ticked; it is assigned in setupAcceptButton, which
     * onCreate calls before any click handler can run.
     */
    private Button mButtonAccept;
    /**
     * Exactly one of these two views is made visible, by setupTextView or setupWebView; onKeyDown
     * also uses the web view for back history.
     */
    private TextView mTextView;
    private WebView mWebView;

    private void trace(String message) {
        Configurations.trace(PrivatePolicyActivity.class.getSimpleName(), message);
    }

    /**
     * Narrows the return type so callers reach CoreApplication methods directly; the cast throws
     * ClassCastException unless the application object is a CoreApplication.
     */
    @Override
    public CoreApplication getApplicationContext() {
        return (CoreApplication) super.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        trace("onCreate >>");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_private_policy);
        // The activity is removed again in both finish and onDestroy, so it leaves the list as
        // soon as finishing starts, and also when the system destroys it without finish.
        getApplicationContext().addExistActivity(this);
        setActionBar();

        mTextView= (TextView) findViewById(R.id.private_policy_textview);
        mWebView= (WebView) findViewById(R.id.private_policy_webview);

        // Without a EULA location the built-in text is shown instead of the web view
        if (TextUtils.isEmpty(EULA_URL)) {
            setupTextView();
        } else {
            // EULA_URL holds "from assets", which is not empty, so the web view path runs; because
            // the value has no http or https scheme, a local asset is picked.
            setupWebView();
        }

        // Runs after the content is set up, so the button starts out matching the checkbox's
        // current state.
        setupAcceptButton();

        trace("onCreate <<");
    }

    private void setupAcceptButton() {
        trace("setupAcceptButton >>");

        mButtonAccept = (Button) findViewById(R.id.private_policy_agree);

        CheckBox checkBox = (CheckBox) findViewById(R.id.private_policy_checkbox);
        // This sets the starting state; after that the button changes only through
        // layout_onClickCheckbox.
        mButtonAccept.setEnabled(checkBox.isChecked());

        trace("setupAcceptButton <<");
    }

    private void setActionBar() {
        trace("setActionBar >>");

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);

            // Passing DISPLAY_SHOW_CUSTOM as both value and mask turns on the custom view and
            // keeps the title and home flags cleared above, so only main_actionbar shows, with its
            // registration info hidden and the agreement title visible.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setIcon(null);
            actionBar.setCustomView(R.layout.main_actionbar);
            actionBar.getCustomView().findViewById(R.id.register_info).setVisibility(View.GONE);
            actionBar.getCustomView().findViewById(R.id.actionbar_title).setVisibility(View.VISIBLE);

            TextView titleText = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title_text);
            titleText.setText(getString(R.string.licence_agreemnt_title));
        }

        trace("setActionBar <<");
    }

    private void setupWebView() {
        trace("setupWebView >>");

        String url = EULA_URL;
        // JavaScript is enabled for both the remote page and the local asset pages.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Unless the mobile flag is set, the page is laid out at desktop width and zoomed out to
        // fit, with pinch zoom but no on-screen zoom buttons, and scrollbars that stay visible
        // over the content.
        if (!CoreApplication.USE_PRIVATE_POLICY_MOBILE_WEB_VIEW) {
            trace("setupWebView setup desktop view");
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setSupportZoom(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setDisplayZoomControls(false);
            mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            mWebView.setScrollbarFadingEnabled(false);
        }

        if (url.toLowerCase(Locale.getDefault()).contains("http://") ||
                url.toLowerCase(Locale.getDefault()).contains("https://")) {
            trace("setupWebView load web page");
            mWebView.loadUrl(url);
        } else {
            trace("setupWebView load the html file from assets");

            // Lookup falls back in three steps: for a French, Canada locale it tries
            // private_policy/EULA_fr-CA.html, then EULA_ plus CoreApplication.getLanguage() plus
            // .html, then the English file, which is loaded without an existence check.
            String languageCountry = getLanguageCountry();
            trace("setupWebView locale [language-country] = " + languageCountry);
            String htmlFile = "private_policy/EULA_" + languageCountry + ".html";
            if (isAssetExisting(htmlFile)) {
                url = "file:///android_asset/" + htmlFile;
            } else {
                trace("setupWebView don't support locale " + languageCountry);
                String language = CoreApplication.getLanguage();
                trace("setupWebView try locale [language] = " + language);
                htmlFile = "private_policy/EULA_" + language + ".html";
                if (isAssetExisting(htmlFile)) {
                    url = "file:///android_asset/" + htmlFile;
                } else {
                    trace("setupWebView don't support locale " + language);
                    trace("setupWebView use default language");
                    url = "file:///android_asset/private_policy/EULA_en.html";
                }
            }

            trace("setupWebView loadUrl("+url+")");
            mWebView.loadUrl(url);
        }

        mTextView.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);

        trace("setupWebView <<");
    }

    /**
     * Builds a tag from the default locale, such as "fr-CA"; when the locale has no country it
     * returns just the language, such as "fr".
     */
    private String getLanguageCountry() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (!TextUtils.isEmpty(country)) {
            language += "-" + country;
        }
        return language;
    }

    /**
     * Probes an asset by opening it; a missing file throws, the exception is swallowed and false
     * is returned, while try-with-resources closes the stream when the open succeeds.
     */
    private boolean isAssetExisting(String fileName) {
        boolean existing = false;
        try {
            try (InputStream html = getAssets().open(fileName)) {
                existing = html != null;
            }
        } catch (Exception ignored) {
            // do nothing
        }
        return existing;
    }

    private void setupTextView() {
        trace("setupTextView >>");

        // LinkMovementMethod makes the links in the string resource clickable.
        mTextView.setText(R.string.private_policy_content);
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mTextView.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);

        trace("setupTextView <<");
    }

    @Override
    protected void onDestroy() {
        trace("onDestroy >>");

        getApplicationContext().removeExistActivity(this);
        super.onDestroy();

        trace("onDestroy <<");
    }

    @Override
    public void finish() {
        trace("finish >>");

        getApplicationContext().removeExistActivity(this);
        super.finish();

        trace("finish <<");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        trace("onKeyDown >> keyCode=" + keyCode);
        boolean ret;

        // Back is always consumed: it steps back through the web view history when it can and
        // otherwise does nothing, so the back key never leaves this screen.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                trace("onKeyDown WebView.goBack()");
                trace("onKeyDown <<");
            } else {
                trace("onKeyDown Skip Back on this screen");
                trace("onKeyDown <<");
            }
            ret = true;
        } else {
            trace("onKeyDown super.onKeyDown()");
            trace("onKeyDown << ");
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    public void layout_onClickCheckbox(View view) {
        trace("layout_onClickCheckbox >>");

        // The clicked view is cast to CheckBox, so this handler must only be attached to a
        // CheckBox.
        CheckBox checkBox = (CheckBox) view;
        mButtonAccept.setEnabled(checkBox.isChecked());

        trace("layout_onClickCheckbox <<");
    }

    public void layout_onClickButtonDeny(View view) {
        trace("layout_onClickButtonDeny >>");

        showConfirmDenyDialog();

        trace("layout_onClickButtonDeny <<");
    }

    public void layout_onClickButtonAccept(View view) {
        trace("layout_onClickButtonAccept >>");

        ((CoreApplication) getApplication()).saveAcceptingPrivatePolicy();
        // The acceptance is stored first; its time is then saved under PpAcceptedTime in the
        // yyyyMMdd HH:mm:ss form, using the default locale and time zone.
        String time = new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Date());
        Configurations.updateSettingInfo(this, "PpAcceptedTime", time);

        // RegisterThread.requestPrivatePolicy runs on a new thread that is never joined, so
        // MainActivity opens without waiting for it; getApplicationContext inside the Runnable
        // resolves to this activity's override.
        new Thread(new Runnable() {
            @Override
            public void run() {
                trace("layout_onClickButtonAccept run >>");
                RegisterThread.requestPrivatePolicy(getApplicationContext());
                trace("layout_onClickButtonAccept run <<");
            }
        }).start();

        trace("layout_onClickButtonAccept start MainActivity");
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finishing removes this screen from the back stack, so pressing back in MainActivity does
        // not return to the agreement.
        finish();

        trace("layout_onClickButtonAccept <<");
    }

    private void showConfirmDenyDialog() {
        trace("showConfirmDenyDialog >>");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.licence_agreemnt_title);
        builder.setMessage(R.string.licence_disagree_warning);
        // A null listener on the back button only dismisses the dialog and leaves the user on this
        // screen; only the exit button finishes the activity.
        builder.setNegativeButton(R.string.back_strings, null);
        builder.setPositiveButton(R.string.exit_strings,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which) {
                                trace("showConfirmDenyDialog onClick >>");
                                finish();
                                trace("showConfirmDenyDialog onClick <<");
                            }
                        });
        builder.show();

        trace("showConfirmDenyDialog <<");
    }
}
