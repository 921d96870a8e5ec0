/*
 * Defines the app's own result and error kinds, maps each to a numeric code and a string resource,
 * and turns either these or call-controller results into text shown as a long toast. getErrorCode
 * and getStringResourceId are separate switches, so a new constant needs a case in each; otherwise
 * it gets code 99 and the generic unexpected text. Coded messages are built with the shared Format
 * and passed to Configurations.errorTrace before the toast. valueOf(int) and toValue convert
 * through the ordinal, so the order of the constants is part of every stored value.
 */
package com.zennolor.MobileSoftphone;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;

/**
 * The declaration order sets the ordinals used by valueOf(int) and toValue, while the numeric
 * codes come only from getErrorCode and do not follow this order.
 */
public enum LivyTalkResult
{
    INVALID_STATE,                          // Internal error
    HISTORY_WRITE_ERROR,                    // Writing call history failed
    HISTORY_READ_ERROR,                     // Load call history failed
    HISTORY_UNKNOWN,                        // Unexpected

    RECORD_READ_ERROR,                      // Load voice recording record failed
    RECORD_UNKNOWN,                         // Unexpected
    RECORD_WRITE_ERROR,                     // Writing voice recording record failed
    RECORD_FILE_WRITE_ERROR,                // Failed to save the voice recordings
    RECORD_PLAY_ERROR,                      // Playback of voice recordings is impossible

    EMPTY_TELEPHONE_NUMBER_ERROR,           // Telephone number not set
    UNREACHABLE_TELEPHONE_NUMBER_ERROR,     // Used or not a valid telephone number
    EXTENSION_NUMBER_ERROR,                 // Used or invalid extension number selected
    INCOMING_ERROR,                         // Incoming call error
    OUTGOING_ERROR_UNSUPPORTED_NUMBER,      // If you enter a number that is not a supported number
    OUTGOING_ERROR_CALL_BUSY_AUDIO,			// If you try to make a voice call while busy
    OUTGOING_ERROR_CALL_BUSY_VIDEO,			// If you try to make a video call while busy
    OUTGOING_ERROR_OTHERS,                  // Any other outgoing call error

    SETTING_RESPONSE_TIME_ERROR,            // Set response time incorrect
    PROXIMITY_SENSOR_UNSUPPORTED,           // Proximity sensor is not supported
    SETTING_RECORDING_TIME_ERROR,           // Set recording time is incorrect
    SETTING_RINGTONE_ERROR,                 // Notification sound is abnormal
    SETTING_IMAGE_ERROR,                    // The image is abnormal
    SETTING_INPUT_PROMOTION_CODE_ERROR,     // Promotion code entered is wrong
    SETTING_INPUT_NUMBER_ERROR,             // Number entered is incorrect
    SETTING_SAVE_ERROR,                     // Saving failed
    BILLING_CONNECT_ERROR,                  // Communication to the billing system failed
    BILLING_SUPPORT_ERROR,                  // Making payment is not supported
    BILLING_SIGNATURE_ERROR,                // Not paid yet or there is an error in the receipt
    BILLING_REQUEST_PURCHSE_ERROR,          // An error occurred during the purchase
    BILLING_REQUEST_RESTORE_ERROR,          // Retrieval of payment status failed
    VIDEO_DEVICE_NOT_FOUND,                 // No cameras in the device
    NETWORK_DOWN,                           // Network is down
    BILLING_NETWORK_ERROR,                  // Error communicating with network
    BILLING_AUTHENTICATE_ERROR,             // Error with memberID authorization
    TRIAL_EXPIRED,                          // Trial for Premium option has expired
    SETTING_ALREADY_DISPLAYED,              // Settings already displayed
    DELETE_SUCCESSFUL,                      // Display Delete successful dialogue
    DELETE_FAILED,                          // Display Delete failed dialogue
    UNSUPPORTED_MEDIA_TYPE,                 // MediaType error
    ECHO_CANCELLER_TRIAL_EXPIRED,           // Pro Audio trial expired
    BILLING_USER_CANCELED,                  // Canceled purchase
    BILLING_ALREADY_OWNED,                  // Already purchased
    BILLING_ITEM_UNAVAILABLE,               // Billing item unavailable
    BILLING_ITEM_NOT_OWNED,                 // Billing item not owned
    INVALID_PORT_NUMBER,                    // Registration attempted with incorrect port number
    INVALID_SIP_SERVER_ADDRESS,             // Registration attempted with incorrect sipServer address
    INVALID_SIP_DOMAIN,                     // Registration attempted with incorrect sipDomain
    INVALID_PERMISSIONS,                    // Permissions not enabled
    UNKNOWN;                                // Unexpected error

    /**
     * Builds an 'E', the code padded to three digits, a colon and the text; for example, code 7
     * with text "x" gives "E007 : x", and code 50 gives "E050 : ...".
     */
    private static final String Format = "E%03d : %s";
    /**
     * Shared log tag for both the errorTrace calls and the Log.i call in this enum.
     */
    private static final String Tag = "LivyTalkResult";

    /**
     * Returns the number shown after the 'E' in error messages. Codes are assigned case by case,
     * with no arithmetic, so two constants could share a code only if two cases were given the
     * same literal.
     */
    public int getErrorCode()
    {
        int result;
        switch (this)
        {
            case HISTORY_READ_ERROR:
                result = 50;
                break;
            case HISTORY_WRITE_ERROR:
                result = 51;
                break;
            case HISTORY_UNKNOWN:
                result = 52;
                break;
            case RECORD_READ_ERROR:
                result = 53;
                break;
            case RECORD_WRITE_ERROR:
                result = 54;
                break;
            case RECORD_PLAY_ERROR:
                result = 55;
                break;
            case RECORD_UNKNOWN:
                result = 56;
                break;
            case EMPTY_TELEPHONE_NUMBER_ERROR:
                result = 57;
                break;
            case UNREACHABLE_TELEPHONE_NUMBER_ERROR:
                result = 58;
                break;
            case EXTENSION_NUMBER_ERROR:
                result = 59;
                break;
            case INCOMING_ERROR:
                result = 60;
                break;
            // The three specific outgoing failures use 90 to 92, while the generic
            // OUTGOING_ERROR_OTHERS keeps 61 from the 50-87 block.
            case OUTGOING_ERROR_UNSUPPORTED_NUMBER:
                result = 90;
                break;
            case OUTGOING_ERROR_CALL_BUSY_AUDIO:
                result = 91;
                break;
            case OUTGOING_ERROR_CALL_BUSY_VIDEO:
                result = 92;
                break;
            case OUTGOING_ERROR_OTHERS:
                result = 61;
                break;
            case SETTING_RESPONSE_TIME_ERROR:
                result = 62;
                break;
            case SETTING_RECORDING_TIME_ERROR:
                result = 63;
                break;
            case SETTING_RINGTONE_ERROR:
                result = 64;
                break;
            case SETTING_IMAGE_ERROR:
                result = 65;
                break;
            case SETTING_INPUT_PROMOTION_CODE_ERROR:
                result = 66;
                break;
            case SETTING_INPUT_NUMBER_ERROR:
                result = 67;
                break;
            case SETTING_SAVE_ERROR:
                result = 68;
                break;
            case BILLING_CONNECT_ERROR:
                result = 69;
                break;
            case BILLING_SUPPORT_ERROR:
                result = 70;
                break;
            case BILLING_SIGNATURE_ERROR:
                result = 71;
                break;
            case BILLING_REQUEST_PURCHSE_ERROR:
                result = 72;
                break;
            case BILLING_REQUEST_RESTORE_ERROR:
                result = 73;
                break;
            case PROXIMITY_SENSOR_UNSUPPORTED:
                result = 74;
                break;
            case RECORD_FILE_WRITE_ERROR:
                result = 75;
                break;
            case VIDEO_DEVICE_NOT_FOUND:
                result = 76;
                break;
            case NETWORK_DOWN:
                result = 77;
                break;
            case BILLING_NETWORK_ERROR:
                result = 78;
                break;
            case BILLING_AUTHENTICATE_ERROR:
                result = 79;
                break;
            case UNSUPPORTED_MEDIA_TYPE:
                result = 80;
                break;
            case INVALID_STATE:
                result = 81;
                break;
            case BILLING_ITEM_UNAVAILABLE:
                result = 82;
                break;
            case BILLING_ITEM_NOT_OWNED:
                result = 83;
                break;
            case INVALID_PORT_NUMBER:
                result = 84;
                break;
            case INVALID_SIP_SERVER_ADDRESS:
                result = 85;
                break;
            case INVALID_SIP_DOMAIN:
                result = 86;
                break;
            case INVALID_PERMISSIONS:
                result = 87;
                break;
            // Reached by UNKNOWN and by TRIAL_EXPIRED, SETTING_ALREADY_DISPLAYED,
            // DELETE_SUCCESSFUL, DELETE_FAILED, ECHO_CANCELLER_TRIAL_EXPIRED,
            // BILLING_USER_CANCELED and BILLING_ALREADY_OWNED, so all eight report 99.
            default:
                result = 99;
                break;
        }
        return result;
    }

    /**
     * Picks the message resource that showErrorToast(Context, LivyTalkResult) loads with
     * context.getString. It is package-private, so only code in this package can resolve the text
     * directly.
     */
    int getStringResourceId()
    {
        int result;
        switch (this)
        {
            case HISTORY_WRITE_ERROR:
                result = R.string.error_lt_history_write_failed;
                break;
            // Both recording write failures share one message, but they keep distinct codes, 54
            // and 75, so the prefix still tells them apart.
            case RECORD_WRITE_ERROR:
            case RECORD_FILE_WRITE_ERROR:
                result = R.string.error_lt_file_write_error;
                break;
            case RECORD_PLAY_ERROR:
                result = R.string.error_lt_record_play_error;
                break;
            case EMPTY_TELEPHONE_NUMBER_ERROR:
                result = R.string.error_lt_empty_sip_username;
                break;
            case UNREACHABLE_TELEPHONE_NUMBER_ERROR:
                result = R.string.error_lt_unreachable_telephone_number;
                break;
            case EXTENSION_NUMBER_ERROR:
                result = R.string.error_lt_extension_number_error;
                break;
            case INCOMING_ERROR:
                result = R.string.error_lt_incoming_error;
                break;
            case OUTGOING_ERROR_UNSUPPORTED_NUMBER:
                result = R.string.error__unsupported_number;
                break;
            case OUTGOING_ERROR_CALL_BUSY_AUDIO:
                result = R.string.error__call_busy_audio;
                break;
            case OUTGOING_ERROR_CALL_BUSY_VIDEO:
                result = R.string.error__call_busy_video;
                break;
            case OUTGOING_ERROR_OTHERS:
                result = R.string.error_lt_outgoing_error;
                break;
            case SETTING_RESPONSE_TIME_ERROR:
                result = R.string.error_settings_answer;
                break;
            case SETTING_RECORDING_TIME_ERROR:
                result = R.string.error_settings_recordtime;
                break;
            case SETTING_RINGTONE_ERROR:
                result = R.string.error_settings_ringtone;
                break;
            case SETTING_IMAGE_ERROR:
                result = R.string.error_settings_filesend;
                break;
            case SETTING_INPUT_PROMOTION_CODE_ERROR:
                result = R.string.error_settings_charges_promotion_input;
                break;
            case SETTING_INPUT_NUMBER_ERROR:
                result = R.string.error_lt_fixed_amount_input_error;
                break;
            case SETTING_SAVE_ERROR:
                result = R.string.error_settings_save;
                break;
            case BILLING_CONNECT_ERROR:
                result = R.string.error_billing_connect_error;
                break;
            case BILLING_SUPPORT_ERROR:
                result = R.string.error_billing_support_error;
                break;
            case BILLING_SIGNATURE_ERROR:
                result = R.string.error_billing_signature_error;
                break;
            case BILLING_REQUEST_PURCHSE_ERROR:
                result = R.string.error_billing_request_purchase_fail;
                break;
            case BILLING_REQUEST_RESTORE_ERROR:
                result = R.string.error_billing_charges_restore_toast_error;
                break;
            case PROXIMITY_SENSOR_UNSUPPORTED:
                result = R.string.error_lt_proximity_sensor_unavailable;
                break;
            case VIDEO_DEVICE_NOT_FOUND:
                result = R.string.error_lt_device_not_found;
                break;
            case NETWORK_DOWN:
                result = R.string.error_lt_network_error;
                break;
            case BILLING_NETWORK_ERROR:
                result = R.string.error_billing_network_error;
                break;
            case BILLING_AUTHENTICATE_ERROR:
                result = R.string.error_billing_authenticate_error;
                break;
            case BILLING_ITEM_NOT_OWNED:
                result = R.string.error_billing_not_owned;
                break;
            case INVALID_PORT_NUMBER:
                result = R.string.error_invalid_port_number;
                break;
            case INVALID_SIP_SERVER_ADDRESS:
                result = R.string.error_invalid_sip_server_address;
                break;
            case INVALID_SIP_DOMAIN:
                result = R.string.error_invalid_sip_domain;
                break;
            case INVALID_PERMISSIONS:
                result = R.string.error_permissions;
                break;
            case TRIAL_EXPIRED:
            	result = R.string.error_billing_charges_trial_expired;
            	break;
            case SETTING_ALREADY_DISPLAYED:
                result = R.string.error_lt_option_menu_select;
            	break;
            case DELETE_SUCCESSFUL:
            	result = R.string.lt_delete_successful;
            	break;
            case DELETE_FAILED:
            	result = R.string.error_lt_delete_failed;
            	break;
            case ECHO_CANCELLER_TRIAL_EXPIRED:
                result = R.string.error_billing_charges_echo_canceller_trial_expired;
                break;
            case BILLING_USER_CANCELED:
                result = R.string.error_billing_user_canceled;
                break;
            case BILLING_ALREADY_OWNED:
                result = R.string.error_billing_already_owned;
                break;
            // Reached by INVALID_STATE, HISTORY_READ_ERROR, HISTORY_UNKNOWN, RECORD_READ_ERROR,
            // RECORD_UNKNOWN, UNSUPPORTED_MEDIA_TYPE, BILLING_ITEM_UNAVAILABLE and UNKNOWN. These
            // share the unexpected-error text and differ only in their code prefix, for example
            // "E053" for RECORD_READ_ERROR.
            default:
                result = R.string.error_lt_unexpected;
                break;
        }
        return result;
    }


    /**
     * Reverse of toValue: it turns a stored ordinal back into a constant instead of throwing on a
     * bad number. Inserting or reordering constants changes what previously stored numbers decode
     * to.
     */
    public static LivyTalkResult valueOf(final int value)
    {
        final LivyTalkResult[] values = values();
        // With the 49 constants, 0 gives INVALID_STATE and 48 gives UNKNOWN, while -1 or 49 also
        // fall back to UNKNOWN through this range check.
        return (value >= 0 && value < values.length)
            ? values[value]
            : UNKNOWN;
    }

    /**
     * The ordinal, not getErrorCode, is the value meant for valueOf(int); for example,
     * INVALID_STATE is 0 here but has code 81.
     */
    public int toValue()
    {
        return ordinal();
    }

    /**
     * Reports a call-controller result. Most results take their text from
     * callController.getErrorString and their code from the result's own getErrorCode, so the
     * numbers are not this enum's codes. Each case either returns early or drops out of the switch
     * into the shared trace-and-toast path at the end.
     */
    public static void showErrorToast(Context context, CallController callController, CallConstants.Result result) {
        switch(result) {
            // Show no error.
            case SUCCESSFUL:
                return;
            // Only traced, no toast
            case CANCELLED:
            case SUPREE_BUSY:
            case TIMEOUT:
            case SUPREE_NO_ANSWER:
            case SUPREE_NOT_ACCEPTABLE:
            case SUPREE_INCOMPATIBLE_NETWORK_PROTOCOL:
            case SUPREE_INCOMPATIBLE_TRANSPORT_PROTOCOL:
            case SUPREE_MEDIA_TYPE_NOT_AVAILABLE:
            case SUPREE_INCOMPATIBLE_MEDIA_FORMAT:
            case SUPREE_NETWORK_LINKDOWN:
            case SUPREE_INSUFFICIENT_BANDWIDTH:
            case SFAE_CODEC_ERROR:
            case SFVE_CODEC_ERROR:
            case SFVE_OVERFLOW:
            case SFLC_TRIAL:
            case SFLC_TEMPORARY_TRIAL:
            case SFLC_ABORTED:
            case SFLC_IN_PROGRESS:
            case PROGRAM_ERROR:
            case INVALID_STATE:
            case SUPREE_PROGRAM_ERROR:
                // These results get the controller's text and a coded trace line; the early return
                // keeps them out of the toast path below the switch.
                String errorStr_other = callController.getErrorString(result);
                // prefix with error code
                String errorCodeStr_other = String.format(Locale.US, Format, result.getErrorCode(), errorStr_other);
                Configurations.errorTrace(Tag, errorCodeStr_other);
                return;
            case MANNER_MODE:
                callController.getErrorString(result);
                return;
            // This case uses the app's own outgoing-error string instead of the controller's text,
            // but still prefixes the result's own code, and it both traces and toasts.
            case CANCELLED_SIM_CALL_IN_USE:
                String errorStr = context.getString(R.string.error_lt_outgoing_error);
                // prefix with error code
                String errorCodeStr = String.format(Locale.US, Format, result.getErrorCode(), errorStr);
                Configurations.errorTrace(Tag, errorCodeStr);
                Toast.makeText(context, errorCodeStr, Toast.LENGTH_LONG).show();
                return;
            // The empty default leaves the switch, so every result not handled above reaches the
            // shared code below.
            default:
        }

        // Same steps as the CANCELLED_SIM_CALL_IN_USE case but with the controller's text: format
        // with the code, trace, then show a long toast.
        String errorStr = callController.getErrorString(result);
        // prefix with error code
        String errorCodeStr = String.format(Locale.US, Format, result.getErrorCode(), errorStr);
        Configurations.errorTrace(Tag, errorCodeStr);
        Toast.makeText(context, errorCodeStr, Toast.LENGTH_LONG).show();
    }

	/**
	 * Reports one of this enum's own results. Text always comes from getStringResourceId, so any
	 * constant without a dedicated case still shows the generic unexpected message. Like any
	 * Toast, this has to run on a thread with a Looper, normally the main thread.
	 */
	public static void showErrorToast(Context context, LivyTalkResult result)
    {
        String text;
		switch (result)
		{
            // Shown without an error code
            case PROXIMITY_SENSOR_UNSUPPORTED:
            // Apart from PROXIMITY_SENSOR_UNSUPPORTED, whose code is 74, every constant in this
            // group falls to code 99 in getErrorCode, and none of them gets a prefix here.
            case TRIAL_EXPIRED:
            case SETTING_ALREADY_DISPLAYED:
            case DELETE_SUCCESSFUL:
            case DELETE_FAILED:
            case ECHO_CANCELLER_TRIAL_EXPIRED:
            case BILLING_USER_CANCELED:
            case BILLING_ALREADY_OWNED:
                // These are written to the Android log at info level with the bare text, and they
                // do not go through Configurations.errorTrace.
                text = context.getString(result.getStringResourceId());
                Log.i(Tag, text);
                break;

			default:
                // Every other constant is prefixed with its code; for example, HISTORY_READ_ERROR
                // becomes "E050 : " followed by the generic unexpected text, because it has no
                // string case of its own.
                text = String.format(Locale.US, Format, result.getErrorCode(), context.getString(result.getStringResourceId()));
                Configurations.errorTrace(Tag, text);
				break;
		}

        // Both branches end here, so every constant produces a long toast, including
        // DELETE_SUCCESSFUL, which is not a failure.
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	
}
