/*
 * Drives device registration through a polled state machine that runs on its own thread. Each pass
 * of run() looks at the current RegisterState and calls one handler, and each handler chooses the
 * next state. The main path picks a SIP server, may send SIP OPTIONS, may call the authentication,
 * privacy-policy and push web APIs, and then starts a SIP REGISTER. Along that path it can stop
 * the SIP stack and retry on the other configured server. The handlers share the chosen server and
 * port, the previous and waiting states, the flag bits and mResult, and mResult is handed to the
 * callback when the loop ends. The static entry points call the same HTTPS POST code without a
 * controller.
 */
package jp.co.brarara.callcontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.brarara.callcontroller.CallConstants.Result;

public final class RegisterThread extends Thread {
    /**
     * Non-final static tag; trace and every errorTrace call in both the instance and the static
     * methods use it.
     */
    static String mTag = RegisterThread.class.getSimpleName();

    // Private static values

    private static final long oneHour = 60 * 60 * 1000;

    /**
     * Each target string has two uses in sendApiRequest and setJsonValue: it names the inner
     * object of the request body, and it picks which URL setting is loaded. Any target other than
     * push or authentication falls through to the privacy-policy URL.
     */
    private static final String TARGET_PUSH_INPUT = "push_input";
    private static final String TARGET_AUTHENTICATION = "authentication";
    private static final String TARGET_PRIVATE_POLICY = "gdpr_info";

    // Public Constants
    public static final int REQUEST_WEBSERVICE_TIMEOUT = 4000;

    /**
     * Used as the normal wait for a REGISTER result, and also as the only threshold for logging a
     * register timeout.
     */
    public static final int SIP_REQUEST_TIMEOUT = 5000;

    /**
     * Waiting time for the first REGISTER, which may be answered with
     * "480 unavailable here" by some PBX.
     */
    public static final int SIP_REQUEST_TIMEOUT_SUPPORT_PBX_ERROR_480 = 1000;

    /**
     * Waiting time before retrying the SIP REGISTER.
     */
    public static final int SIP_REGISTER_WAIT_TO_RETRY = 10000;

    /**
     * Bit values that can be combined in mRegisterFlag. Value 4 is not used. doInit tests
     * AUTH_ONLY before PUSH_ONLY, so when both bits are set only the auth path runs.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_AUTH_WHEN_MPR_ID_IS_SAME = 1;
    public static final int FLAG_AUTH = 2;
    public static final int FLAG_STOP_SUPREE_FIRST = 8;
    public static final int FLAG_NONE_REGISTER_AUTH_ONLY = 16;
    public static final int FLAG_NONE_REGISTER_PUSH_ONLY = 32;


    /**
     * Set once the SIP REGISTER has been retried, so that it is retried only once.
     */
    private boolean mIsRetrying = false;
    /**
     * Set to true by doInit only when it routes through OPTIONS. doRegisterSipWaiting then gives
     * up after a failed normal REGISTER instead of trying the other server.
     */
    private boolean mHasOptionsRequest = false;

    /**
     * Copied from the constructor argument. updateStopSupreeSuccessfully clears the
     * FLAG_STOP_SUPREE_FIRST bit from it once that bit has been acted on.
     */
    private int mRegisterFlag = 0;
    /**
     * Server currently targeted. doInit chooses it, and the two retry-other-server handlers swap
     * it. supreeSetSipServer reads it, and doQuitSuccessfully saves it as LastServer.
     */
    private String mServerIp = "";
    private int mServerPort = 0;
    /**
     * Holds the state before the current one. The waiting handlers read it to know which request
     * they are waiting for, for example OPTIONS on the first server or on the retried one.
     */
    private RegisterState mPreviousState;
    private RegisterState mCurrentState;
    /**
     * The state to go to after the SIP stack has stopped. When it is null, a successful stop ends
     * the run through QUIT_NONE.
     */
    private RegisterState mWaitingState;
    /**
     * Each handler overwrites this value. Whatever was stored last is what the callback receives.
     * A handler that returns early because of cleanup leaves the earlier value in place.
     */
    private CallConstants.Result mResult = CallConstants.Result.SUCCESSFUL;


    private CallControllerImpl mCcImpl;
    private OnRegisterCallback mOnRegisterCallback;

    /**
     * Only quit() sets this. The run loop checks it before each state dispatch.
     */
    private boolean mWillQuit = false;

    static void trace(String msg) {
        Configurations.trace(mTag, msg);
    }

    /**
     * Only sets the starting state and does no I/O, so the thread must still be started. Because
     * mCurrentState is null here, the first changeState leaves mPreviousState null.
     */
    RegisterThread(CallControllerImpl ccImpl, int registerFlag, OnRegisterCallback onRegisterCallback) {
        trace("Constructor >>" + "registerFlag = " + registerFlag);
        mCcImpl = ccImpl;
        mRegisterFlag = registerFlag;
        mOnRegisterCallback = onRegisterCallback;

        mWaitingState = null;

        // With this flag the SIP stack is stopped before anything else.
        // updateStopSupreeSuccessfully then clears the bit and moves to INIT.
        if ((mRegisterFlag & FLAG_STOP_SUPREE_FIRST) == FLAG_STOP_SUPREE_FIRST) {
            changeState(RegisterState.SUPREE_STOP);
        } else {
            changeState(RegisterState.INIT);
        }

        trace("Constructor <<");
    }

    @Override
    public void run() {
        trace("run >>");

        // Each pass runs exactly one handler. A handler that returns without changing state, as
        // the waiting handlers do when cleanup starts, makes the next isServiceReady check end the
        // loop.
        while (!mWillQuit && isServiceReady()) {
            switch (mCurrentState) {

                case INIT:
                    doInit();
                    break;

                // Send SIP OPTIONS to get the MPR ID of the server.
                case REQUEST_OPTIONS:
                    doRequestOptions();
                    break;

                case REQUEST_OPTIONS_WAITING:
                    doRequestOptionsWaiting();
                    break;

                case SUPREE_STOP:
                    doStopSupree();
                    break;

                case SUPREE_STOP_WAITING:
                    doStopSupreeWaiting();
                    break;

                case REQUEST_OPTIONS_RETRY_OTHER_SERVER:
                    doRequestOptionsRetryOtherServer();
                    break;


                case REQUEST_AUTH:
                    doRequestAuthentication();
                    break;

                case REQUEST_PUSH:
                    doRequestPush();
                    break;

                case REQUEST_PRIVATE_POLICY:
                    doRequestPrivatePolicyAccepting();
                    break;
                case REQUEST_FAILED:
                    doRequestFailed();
                    break;

                case SUPREE_REGISTER_SUPPORT_PBX_ERROR_480:
                case SUPREE_REGISTER:
                    doRegisterSip();
                    break;

                case SUPREE_REGISTER_WAITING:
                    doRegisterSipWaiting();
                    break;

                case SUPREE_REGISTER_WAITING_RETRY:
                    doRegisterSipWaitingRetry();
                    break;

                case SUPREE_REGISTER_RETRY_OTHER_SERVER_SUPPORT_PBX_ERROR_480:
                case SUPREE_REGISTER_RETRY_OTHER_SERVER:
                    doRegisterSipRetryOtherServer();
                    break;

                case QUIT_SUCCESSFULLY:
                    doQuitSuccessfully();
                    break;

                case QUIT_REGISTER_FAILED:
                    doQuitRegisterFailed();
                    break;

                case QUIT_STOP_SERVICE:
                    doStopServiceAndQuit();
                    break;

                // QUIT_NONE has no case of its own, so it ends here: the loop quits and mResult is
                // kept as the handler left it.
                default:
                    trace("run: Do nothing");
                    quit();
                    break;
            }
        }

        // Called on this register thread after the loop exits, whether it ended by quit() or
        // because the controller began cleaning up.
        if (mOnRegisterCallback != null) {
            trace("run: do callback");
            mOnRegisterCallback.onRegisterDone(mResult);
        }

        trace("run <<");
    }

    /**
     * Called at every loop pass and at every poll in the waiting loops, so cleanup stops the
     * machine within one sleep interval.
     */
    private boolean isServiceReady() {
        boolean isReady = !mCcImpl.isCleaningUp();

        trace("isServiceReady " + isReady);
        return isReady;
    }

    /**
     * Marks the controller's failure reason as TIMEOUT when both local and remote servers are
     * configured, or when isMobileNetworkEnabled is true. It then ends the loop. The hash key is
     * masked in the trace.
     */
    private void doQuitRegisterFailed() {
        trace("doQuitRegisterFailed >>");
        String hashKey = mCcImpl.getService().getHashKey();
        boolean foreground = mCcImpl.getAppInForeground();
        boolean pushOn = mCcImpl.getPushNotifyOnOff();

        trace("doQuitRegisterFailed: mIsRetrying=" + mIsRetrying + ", hashkey=" + (TextUtils.isEmpty(hashKey) ? "" : "***") + ", foreground=" + foreground + ", pushOn=" + pushOn);

        if (
                (!TextUtils.isEmpty(mCcImpl.getConfig().getString("server")) && !TextUtils.isEmpty(mCcImpl.getConfig().getString("server2")))
                        || isMobileNetworkEnabled()) {
            mCcImpl.getService().setCallControllerReasonSkipInFailure(Result.TIMEOUT);
        }

        quit();
        trace("doQuitRegisterFailed <<");
    }

    /**
     * doQuitRegisterFailed runs first and sets mWillQuit. The stack is then unregistered, and the
     * loop exits on its next check.
     */
    private void doStopServiceAndQuit() {
        trace("doStopServiceAndQuit >>");

        doQuitRegisterFailed();

        CallConstants.Result result = mCcImpl.getSupree().stopServiceUnregister();
        trace("doStopServiceAndQuit: stopServiceUnregister="+ result);

        trace("doStopServiceAndQuit <<");
    }

    /**
     * The saved LastServer and LastServerPort are read by doInit on the next run, so a later
     * registration tries this server first. LastConnectivityType is "local" only when the server
     * matches the "server" setting.
     */
    private void doQuitSuccessfully() {
        trace("doQuitSuccessfully >>");

        trace("doQuitSuccessfully: Save server information.");
        String useServer = "remote";
        if (mServerIp.equals(mCcImpl.getConfig().getString("server"))) {
            useServer = "local";
        } else {
            useServer = "remote";
        }
        mCcImpl.getConfig().setString("LastConnectivityType", useServer);
        mCcImpl.getConfig().setString("LastServer", mServerIp);
        mCcImpl.getConfig().setInt("LastServerPort", mServerPort);

        quit();

        trace("doQuitSuccessfully <<");
    }

    /**
     * Called after a failed REGISTER on one server. It switches to the other server and starts a
     * new REGISTER with the push state and hash key in the SIP header. It then waits in
     * SUPREE_REGISTER_WAITING.
     */
    private void doRegisterSipRetryOtherServer() {
        trace( "doRegisterSipRetryOtherServer >>");

        String remoteServer = mCcImpl.getConfig().getString("server2");
        // Toggle: if the current server is server2, it moves to server with SipServerPort;
        // otherwise it moves to server2 with SipServerPort2. For example, when LastServer was the
        // local server, the retry targets server2.
        if (mServerIp.equals(remoteServer)) {
            // Use local server
            mServerIp = mCcImpl.getConfig().getString("server");
            mServerPort = mCcImpl.getConfig().getInt("SipServerPort");
        } else {
            // Use remote server
            mServerIp = remoteServer;
            mServerPort = mCcImpl.getConfig().getInt("SipServerPort2");
        }

        // An unset other server means there is nowhere to retry, so the service is stopped with
        // PROGRAM_ERROR.
        if (TextUtils.isEmpty(mServerIp)) {
            Configurations.errorTrace(mTag, "doRegisterSipRetryOtherServer: Other Server IP is null. Stop OPTIONS Re-try. Stop register. ");
            changeState(RegisterState.QUIT_STOP_SERVICE);
            mResult = CallConstants.Result.PROGRAM_ERROR;
            trace("doRegisterSipRetryOtherServer <<" + "result="+ mResult);
            return;
        }

        trace("doRegisterSipRetryOtherServer: server="+ mServerIp + ", port=" + mServerPort);
        CallConstants.Result result = supreeSetSipServer();
        trace("doRegisterSipRetryOtherServer: supreeSetSipServer: " + result);

        if(result != CallConstants.Result.SUCCESSFUL) {
            Configurations.errorTrace(mTag, "doRegisterSipRetryOtherServer: STOP after supreeSetSipServer");
            changeState(RegisterState.QUIT_STOP_SERVICE);
            mResult = result;
            trace("doRegisterSipRetryOtherServer <<" + "result="+ mResult);
            return;
        }

        // The result of setting the header is only logged; a failure here does not stop the
        // REGISTER.
        result = mCcImpl.setSipGeneralHeader(mCcImpl.getPushNotifyOnOff(),mCcImpl.getService().getHashKey());
        trace("doRegisterSip: setSipGeneralHeader " + result);

        result = mCcImpl.getSupree().startServiceUnregister(mCcImpl.getReceivers().getCurrentLocalAddress(),mCcImpl.getConfigDTMFType(), mCcImpl.getConfig().getString("SipExtension"));

        trace("doRegisterSipRetryOtherServer: " + result);

        if(result != CallConstants.Result.SUCCESSFUL) {
            Configurations.errorTrace(mTag, "doRegisterSipRetryOtherServer: STOP after Supree.startServiceUnregister()");
            changeState(RegisterState.QUIT_STOP_SERVICE);
            mResult = result;
            trace("doRegisterSipRetryOtherServer <<" + "result="+ mResult);
            return;
        } else {
            changeState(RegisterState.SUPREE_REGISTER_WAITING);

            mResult = CallConstants.Result.SUCCESSFUL;
            trace("doRegisterSipRetryOtherServer <<" + "result="+ mResult);
            return;
        }
    }

    /**
     * Polls for the REGISTER outcome, then chooses the next attempt. The chain is: 480-variant
     * REGISTER (short wait), then plain REGISTER, then the 480-variant on the other server, then
     * the plain REGISTER on the other server. Each step stops the SIP stack first.
     */
    private void doRegisterSipWaiting() {
        trace("doRegisterSipWaiting >>");

        boolean isFirstRegister = false;
        // mPreviousState is the register state that doRegisterSip or doRegisterSipRetryOtherServer
        // ran in. Only the 480 variants count as a first REGISTER.
        if (mPreviousState == RegisterState.SUPREE_REGISTER_SUPPORT_PBX_ERROR_480
                || mPreviousState == RegisterState.SUPREE_REGISTER_RETRY_OTHER_SERVER_SUPPORT_PBX_ERROR_480) {
            isFirstRegister = true;
        }

        // The first REGISTER waits 1000 ms instead of 5000 ms, so the plain REGISTER that follows
        // can come soon after a quick rejection.
        long TIMEOUT = isFirstRegister ? SIP_REQUEST_TIMEOUT_SUPPORT_PBX_ERROR_480 : SIP_REQUEST_TIMEOUT;
        long time = System.currentTimeMillis();
        long dt = 0;
        trace("doRegisterSipWaiting: waiting..." + TIMEOUT + "ms");

        // The sleep grows by 50 ms each poll: 50, 100, 150 and so on, for a total of 25·n·(n+1)
        // ms. For 1000 ms the sixth poll ends near 1050 ms, and for 5000 ms the fourteenth poll
        // ends near 5250 ms.
        while ((System.currentTimeMillis() - time) < TIMEOUT) {
            dt = dt + 50;
            waitABit(dt);

            if (!isServiceReady()) {
                Configurations.errorTrace(mTag, "doRegisterSipWaiting: Service is cleaning up... -> Skip process");
                trace("doRegisterSipWaiting <<" + "result="+ mResult);
                return;
            }

            // A service state of 2 is what this loop treats as a successful registration.
            if (mCcImpl.getSupree().getSupreeServiceStateInt() == 2) {
                trace("doRegisterSipWaiting: Successfully");
                trace("doRegisterSipWaiting: duration=" + (System.currentTimeMillis() - time) + " ms");

                changeState(RegisterState.QUIT_SUCCESSFULLY);
                mResult = CallConstants.Result.SUCCESSFUL;
                trace("doRegisterSipWaiting <<" + "result="+ mResult);
                return;
            }
        }

        // This compares against SIP_REQUEST_TIMEOUT and not TIMEOUT, so the 1000 ms first-register
        // wait, which ends near 1050 ms, writes no timeout log.
        if ((System.currentTimeMillis() - time) > SIP_REQUEST_TIMEOUT) {
            Configurations.errorTrace(mTag, "doRegisterSipWaiting: Timeout");
        }

        // After the one retry from doRegisterSipWaitingRetry, a second failure ends registration.
        if (mIsRetrying) {
            trace("doRegisterSipWaiting: after retry sending SIP REG");
            changeState(RegisterState.QUIT_REGISTER_FAILED);
            mResult = CallConstants.Result.PROGRAM_ERROR;
            trace("doRegisterSipWaiting <<" + "result="+ mResult);
            return;
        }

        // These early exits apply only after a plain REGISTER. A 480-variant attempt always goes
        // on to its plain follow-up.
        if (!isFirstRegister &&  isMobileNetworkEnabled()) {
            Configurations.errorTrace(mTag, "doRegisterSipWaiting: STOP after Supree.startServiceUnregister() and at Mobile Network, REG will be not re-tried");
            changeState(RegisterState.QUIT_REGISTER_FAILED);
            mResult = CallConstants.Result.PROGRAM_ERROR;
            trace("doRegisterSipWaiting <<" + "result="+ mResult);
            return;
        }

        trace("doRegisterSipWaiting: HasOptionsRequest: " + mHasOptionsRequest);
        // When OPTIONS was sent in this run, a failed plain REGISTER is final and the other server
        // is not tried.
        if (!isFirstRegister
                && mHasOptionsRequest) {
            Configurations.errorTrace(mTag, "doRegisterSipWaiting: OPTIONS had just been sent before, other server is unreachable. Not need to retry REG. STOP after Supree.startServiceUnregister()");
            changeState(RegisterState.QUIT_REGISTER_FAILED);
            mResult = CallConstants.Result.PROGRAM_ERROR;
            trace("doRegisterSipWaiting <<" + "result="+ mResult);
            return;
        }

        // The plain REGISTER on the other server is the last step of the chain, so its failure
        // ends registration.
        if (mPreviousState == RegisterState.SUPREE_REGISTER_RETRY_OTHER_SERVER) {
            Configurations.errorTrace(mTag, "doRegisterSipWaiting: STOP after Supree.startServiceUnregister()");
            changeState(RegisterState.QUIT_REGISTER_FAILED);
            mResult = CallConstants.Result.PROGRAM_ERROR;
            trace("doRegisterSipWaiting <<" + "result="+ mResult);
            return;
        }

        // Records which REGISTER to send after the stop. An unmatched previous state stores null,
        // so a successful stop ends with QUIT_NONE.
        if (mPreviousState == RegisterState.SUPREE_REGISTER_SUPPORT_PBX_ERROR_480) {
            waitingState(RegisterState.SUPREE_REGISTER);
        } else if (mPreviousState == RegisterState.SUPREE_REGISTER) {
            waitingState(RegisterState.SUPREE_REGISTER_RETRY_OTHER_SERVER_SUPPORT_PBX_ERROR_480);
        } else if (mPreviousState == RegisterState.SUPREE_REGISTER_RETRY_OTHER_SERVER_SUPPORT_PBX_ERROR_480) {
            waitingState(RegisterState.SUPREE_REGISTER_RETRY_OTHER_SERVER);
        } else {
            waitingState(null);
        }

        // The stack is always stopped before the next REGISTER. The waiting state chosen above is
        // then applied by updateStopSupreeSuccessfully.
        changeState(RegisterState.SUPREE_STOP);
        mResult = CallConstants.Result.SUCCESSFUL;
        trace("doRegisterSipWaiting <<" + "result="+ mResult);
        return;
    }

    /**
     * Waits up to 10000 ms, using the same growing sleeps (about 20 polls), in case a registration
     * completes late. If it does not, it stops the stack and sets mIsRetrying, so the next
     * successful stop sends a plain REGISTER once.
     */
    private void doRegisterSipWaitingRetry() {
        trace("doRegisterSipWaitingRetry >>");
        long TIMEOUT = SIP_REGISTER_WAIT_TO_RETRY;
        long time = System.currentTimeMillis();
        long dt = 0;
        trace( "doRegisterSipWaitingRetry: waiting...10000ms");

        while ((System.currentTimeMillis() - time) < TIMEOUT) {
            dt = dt + 50;
            waitABit(dt);

            if (mCcImpl.getSupree().getSupreeServiceStateInt() == 2) {
                trace("doRegisterSipWaitingRetry: Register Successfully, skip retry");
                trace("doRegisterSipWaitingRetry: Duration=" + (System.currentTimeMillis() - time) + " ms");

                changeState(RegisterState.QUIT_SUCCESSFULLY);
                mResult = CallConstants.Result.SUCCESSFUL;
                trace("doRegisterSipWaitingRetry <<" + "result="+ mResult);
                return;
            }
        }

        trace( "doRegisterSipWaitingRetry: End of waiting time, retry registering SIP");
        trace("doRegisterSipWaitingRetry: stop supree and start again");
        // Clearing the waiting state matters less here, because mIsRetrying takes priority in
        // updateStopSupreeSuccessfully.
        waitingState(null);
        changeState(RegisterState.SUPREE_STOP);
        mIsRetrying = true;
        mResult = CallConstants.Result.SUCCESSFUL;
        trace("doRegisterSipWaitingRetry <<" + "result="+ mResult);
        return;
    }

    /**
     * Used for both the 480-variant and the plain REGISTER state. The variant is remembered only
     * through mPreviousState once SUPREE_REGISTER_WAITING is entered. Assumes supreeSetSipServer
     * has already applied mServerIp and mServerPort.
     */
    private void doRegisterSip() {
        trace("doRegisterSip >>");
        CallConstants.Result result = mCcImpl.setSipGeneralHeader(mCcImpl.getPushNotifyOnOff(), mCcImpl.getService().getHashKey());
        trace("doRegisterSip: setSipGeneralHeader " + result);

        result = mCcImpl.getSupree().startServiceUnregister(mCcImpl.getReceivers().getCurrentLocalAddress(), mCcImpl.getConfigDTMFType(), mCcImpl.getConfig().getString("SipExtension"));
        trace("doRegisterSip: startServiceUnregister " + result);

        if(result != CallConstants.Result.SUCCESSFUL) {
            Configurations.errorTrace(mTag, "doRegisterSip: STOP after Supree.startServiceUnregister()");
            changeState(RegisterState.QUIT_STOP_SERVICE);
            mResult = result;
            trace("doRegisterSip <<" + "result="+ mResult);
            return;
        }

        changeState(RegisterState.SUPREE_REGISTER_WAITING);

        mResult = result;
        trace("doRegisterSip <<" + "result="+ mResult);
        return;
    }

    /**
     * Clears the saved authentication server data, then goes to QUIT_STOP_SERVICE. That state
     * marks the failure and unregisters the SIP stack.
     */
    private void doRequestFailed() {
        trace("doRequestFailed >>");

        mCcImpl.cleanAuthSavedServer();

        changeState(RegisterState.QUIT_STOP_SERVICE);
        trace("doRequestFailed <<" + "result="+ mResult);
        return;
    }

    private void doRequestPrivatePolicyAccepting() {
        trace("doRequestPrivatePolicyAccepting >>");

        CallConstants.Result result = sendApiRequest(mCcImpl.getService(), mCcImpl, TARGET_PRIVATE_POLICY);
        trace("doRequestPrivatePolicyAccepting: sendApiRequest->"+ result);

        // A failed privacy-policy send does not stop registration. The flag IsPpAcceptedValueSent
        // stays unset, so the auth and OPTIONS handlers route here again on a later run.
        if (result != CallConstants.Result.SUCCESSFUL) {
            trace("doRequestPrivatePolicyAccepting: skips failed and try next time");
        }

        boolean authOnly = (mRegisterFlag & FLAG_NONE_REGISTER_AUTH_ONLY) == FLAG_NONE_REGISTER_AUTH_ONLY? true:false;
        if (authOnly) {
            trace("doRequestPrivatePolicyAccepting Auth Only");
            changeState(RegisterState.QUIT_NONE);
        } else {
            changeState(RegisterState.REQUEST_PUSH);
        }

        mResult = CallConstants.Result.SUCCESSFUL;

        trace("doRequestPrivatePolicyAccepting <<" + "result="+ mResult);

        return;
    }

    /**
     * In push-only mode the run ends after the request, whatever its result. Otherwise a
     * successful push applies the server again and starts the first REGISTER, and a failed push
     * goes to REQUEST_FAILED.
     */
    private void doRequestPush() {
        trace("doRequestPush >>");
        CallConstants.Result result = sendApiRequest(mCcImpl.getService(), mCcImpl, TARGET_PUSH_INPUT);
        boolean pushOnly = (mRegisterFlag & FLAG_NONE_REGISTER_PUSH_ONLY) == FLAG_NONE_REGISTER_PUSH_ONLY? true:false;

        if (result != CallConstants.Result.SUCCESSFUL) {
            Configurations.errorTrace(mTag, "doRequestPush: STOP after transRequestPushServer()");

            if (pushOnly) {
                trace("doRequestPush Push Only");
                changeState(RegisterState.QUIT_NONE);
            } else {
                changeState(RegisterState.REQUEST_FAILED);
            }

            mResult = result;
            trace("doRequestPush <<" + "result="+ mResult);
            return;
        }

        if (pushOnly) {
            trace("doRequestPush Push Only");

            changeState(RegisterState.QUIT_NONE);
        } else {
            if (!isServiceReady()) {
                Configurations.errorTrace(mTag, "doRequestPush: Service is cleaning up... -> Skip process");
                trace("doRequestPush <<" + "result="+ mResult);
                return;
            }

            // The cleanup check comes before touching the SIP stack, because the HTTPS request may
            // have taken up to about 36 s.
            result = supreeSetSipServer();
            trace("doRequestPush: supreeSetSipServer: " + result);
            if (result != CallConstants.Result.SUCCESSFUL) {
                Configurations.errorTrace(mTag, "doRequestPush: STOP after supreeSetSipServer");
                changeState(RegisterState.QUIT_STOP_SERVICE);

                mResult = result;
                trace("doRequestPush <<" + "result="+ mResult);
                return;
            }

            // Entering the REGISTER chain through its 480 variant gives the 1000 ms first wait in
            // doRegisterSipWaiting.
            changeState(RegisterState.SUPREE_REGISTER_SUPPORT_PBX_ERROR_480);
        }

        mResult = CallConstants.Result.SUCCESSFUL;
        trace("doRequestPush <<" + "result="+ mResult);

        return;
    }

    /**
     * Authentication result routes the machine: failure goes to REQUEST_FAILED (or ends in
     * auth-only mode); success goes to the privacy-policy send if still pending, otherwise to
     * push.
     */
    private void doRequestAuthentication() {
        trace("doRequestAuthentication >>");

        CallConstants.Result result = requestAuth();

        boolean isAuthOnly = (mRegisterFlag & FLAG_NONE_REGISTER_AUTH_ONLY) == FLAG_NONE_REGISTER_AUTH_ONLY? true:false;
        if (result != CallConstants.Result.SUCCESSFUL) {
            Configurations.errorTrace(mTag, "doRequestAuthentication: STOP after transRequestAuthServer()");

            if (isAuthOnly) {
                trace("doRequestAuthentication Auth Only");
                changeState(RegisterState.QUIT_NONE);
            } else {
                changeState(RegisterState.REQUEST_FAILED);
            }

            mResult = result;
            trace("doRequestAuthentication <<" + "result="+ mResult);
            return;
        }
        if (isAuthOnly) {
            trace("doRequestAuthentication Auth Only");
            changeState(RegisterState.QUIT_NONE);
        } else if (!mCcImpl.getService().isPrivatePolicyAcceptedValueSent()) {
            trace("doRequestAuthentication The value of user accepting of Private Policy hasn't sent to server successfully yet");
            changeState(RegisterState.REQUEST_PRIVATE_POLICY);
        } else {
            changeState(RegisterState.REQUEST_PUSH);
        }

        mResult = CallConstants.Result.SUCCESSFUL;
        trace("doRequestAuthentication <<" + "result="+ mResult);

        return;
    }

    /**
     * Called when OPTIONS timed out on the first server. It swaps servers the same way
     * doRegisterSipRetryOtherServer does and resends OPTIONS with an empty hash key. It then waits
     * again, and a second timeout is final.
     */
    private void doRequestOptionsRetryOtherServer() {
        trace("doRequestOptionsRetryOtherServer >>");
        trace("doRequestOptionsRetryOtherServer: Wifi Network => option request Re-try ");

        String remoteServer = mCcImpl.getConfig().getString("server2");
        if (mServerIp.equals(remoteServer)) {
            // Use local server
            mServerIp = mCcImpl.getConfig().getString("server");
            mServerPort = mCcImpl.getConfig().getInt("SipServerPort");
        } else {
            // Use remote server
            mServerIp = remoteServer;
            mServerPort = mCcImpl.getConfig().getInt("SipServerPort2");
        }

        if (TextUtils.isEmpty(mServerIp)) {
            Configurations.errorTrace(mTag, "doRequestOptionsRetryOtherServer: Other Server IP is null. Stop OPTIONS Re-try. Stop register. ");
            changeState(RegisterState.REQUEST_FAILED);
            mResult = CallConstants.Result.PROGRAM_ERROR;
            trace("doRequestOptionsRetryOtherServer <<" + "result="+ mResult);
            return;
        }

        trace("doRequestOptionsRetryOtherServer: server="+ mServerIp + ", port=" + mServerPort);
        CallConstants.Result result = supreeSetSipServer();
        trace("doRequestOptionsRetryOtherServer: supreeSetSipServer: " + result);

        if(result != CallConstants.Result.SUCCESSFUL) {
            Configurations.errorTrace(mTag, "doRequestOptionsRetryOtherServer: STOP after supreeSetSipServer");
            changeState(RegisterState.QUIT_STOP_SERVICE);
            mResult = result;
            trace("doRequestOptionsRetryOtherServer <<" + "result="+ mResult);
            return;
        }

        // OPTIONS is sent with an empty hash key, the same as in doRequestOptions.
        result = mCcImpl.setSipGeneralHeader(mCcImpl.getPushNotifyOnOff(), "");
        trace("doRequestOptionsRetryOtherServer: setSipGeneralHeader: "+ result);
        result = mCcImpl.getSupree().optionsService(mCcImpl.getReceivers().getCurrentLocalAddress(), mCcImpl.getConfig().getString("SipExtension"));
        trace("doRequestOptionsRetryOtherServer: optionsService: " + result);

        if(result != CallConstants.Result.SUCCESSFUL) {
            Configurations.errorTrace(mTag, "doRequestOptionsRetryOtherServer: STOP after Supree.optionsService()");
            changeState(RegisterState.QUIT_STOP_SERVICE);
            mResult = result;
            trace("doRequestOptionsRetryOtherServer <<" + "result="+ mResult);

            return;
        } else {
            changeState(RegisterState.REQUEST_OPTIONS_WAITING);
            mResult = CallConstants.Result.SUCCESSFUL;
            trace("doRequestOptionsRetryOtherServer <<" + "result="+ mResult);
            return;
        }
    }

    /**
     * Polls with growing sleeps for up to about 5250 ms until the SIP service state reads 0. The
     * next state is then chosen by updateStopSupreeSuccessfully.
     */
    private void doStopSupreeWaiting() {

        trace("doStopSupreeWaiting >>");

        long TIMEOUT = 5 * 1000;
        long time = System.currentTimeMillis();
        long dt = 0;
        trace( "doStopSupreeWaiting: waiting...5000ms");

        while ((System.currentTimeMillis() - time) < TIMEOUT) {
            dt = dt + 50;
            waitABit(dt);

            if (!isServiceReady()) {
                Configurations.errorTrace(mTag, "doStopSupreeWaiting: Service is cleaning up... -> Skip process");
                trace("doStopSupreeWaiting <<" + "result=" + mResult);
                return;
            }

            if (mCcImpl.getSupree().getSupreeServiceStateInt() != 0) {
                continue;
            }

            trace("doStopSupreeWaiting: Successfully");
            trace("doStopSupreeWaiting: duration=" + (System.currentTimeMillis() - time) + " ms");

            updateStopSupreeSuccessfully();

            trace("doStopSupreeWaiting <<" + "result=" + mResult);
            return;
        }

        // Timeout
        Configurations.errorTrace(mTag, "doStopSupreeWaiting: Failed");
        // When the stack never stops, the run ends through QUIT_NONE with PROGRAM_ERROR and any
        // waiting state is dropped.
        changeState(RegisterState.QUIT_NONE);
        mResult = CallConstants.Result.PROGRAM_ERROR;
        trace("doStopSupreeWaiting <<" + "result=" + mResult);
        return;
    }

    /**
     * Order of checks: a pending single retry first, then the stop-first start-up, then the
     * waiting state.
     */
    private void updateStopSupreeSuccessfully() {
        trace("updateStopSupreeSuccessfully >>");

        if (mIsRetrying) {
            trace("updateStopSupreeSuccessfully: retry once sending SIP REG");
            changeState(RegisterState.SUPREE_REGISTER);
            mResult = CallConstants.Result.SUCCESSFUL;
            trace("updateStopSupreeSuccessfully <<" + "result=" + mResult);
            return;
        }

        // Clearing the bit is required. Without it, every later successful stop would send the
        // machine back to INIT.
        if ((mRegisterFlag & FLAG_STOP_SUPREE_FIRST) == FLAG_STOP_SUPREE_FIRST) {
            mRegisterFlag &= ~FLAG_STOP_SUPREE_FIRST;
            changeState(RegisterState.INIT);
            mResult = CallConstants.Result.SUCCESSFUL;
            trace("updateStopSupreeSuccessfully <<" + "result=" + mResult);
            return;
        }

        trace("updateStopSupreeSuccessfully: mWaitingState: " + mWaitingState);
        // mWaitingState is not cleared after use. The register and OPTIONS paths set it again
        // before each stop.
        if (mWaitingState == null) {
            changeState(RegisterState.QUIT_NONE);
        } else {
            changeState(mWaitingState);
        }

        mResult = CallConstants.Result.SUCCESSFUL;
        trace("updateStopSupreeSuccessfully <<" + "result=" + mResult);
        return;
    }

    /**
     * Sends the unregister without checking its result and always moves to the waiting state. It
     * marks the failure reason TIMEOUT when either server setting is empty.
     */
    private void doStopSupree() {
        trace("doStopSupree >>");

        if (TextUtils.isEmpty(mCcImpl.getConfig().getString("server")) || TextUtils.isEmpty(mCcImpl.getConfig().getString("server2"))) {
            mCcImpl.getService().setCallControllerReasonSkipInFailure(Result.TIMEOUT);
        }
        CallConstants.Result result = mCcImpl.getSupree().stopServiceUnregister();
        trace("doStopSupree: stopServiceUnregister " + result);
        changeState(RegisterState.SUPREE_STOP_WAITING);
        mResult = CallConstants.Result.SUCCESSFUL;
        trace("doStopSupree <<" + "result=" + mResult);
        return;
    }

    /**
     * Waits up to about 5250 ms for an OPTIONS reply that carries an MPR ID, then decides whether
     * authentication must run again. On timeout it fails, or it schedules the other server after a
     * stack stop.
     */
    private void doRequestOptionsWaiting() {
        boolean needAuth = true;

        trace( "doRequestOptionsWaiting >>");

        long TIMEOUT = 5 * 1000;
        long time = System.currentTimeMillis();
        long dt = 0;
        trace( "doRequestOptionsWaiting: waiting...5000ms");

        while ((System.currentTimeMillis() - time) < TIMEOUT) {
            dt = dt + 50;
            waitABit(dt);

            if (!isServiceReady()) {
                Configurations.errorTrace(mTag, "doRequestOptionsWaiting: Service is cleaning up... -> Skip process");
                trace("doRequestOptionsWaiting <<" + "result=" + mResult);
                return;
            }

            // doRequestOptions emptied the stored reply ID before sending, so any non-empty value
            // here comes from this OPTIONS.
            boolean isOptionsDone = !TextUtils.isEmpty(mCcImpl.getService().getOptionsRespondMprId());
            if (!isOptionsDone) {
                continue;
            }

            trace( "doRequestOptionsWaiting: Successfully");
            trace( "doRequestOptionsWaiting: MprId=" + mCcImpl.getService().getOptionsRespondMprId()
                    + ", duration=" + (System.currentTimeMillis() - time) + " ms");

            // Compares the reply ID with PanaMprId, which is the ID saved from an earlier OPTIONS
            // reply.
            boolean isMprSame = mCcImpl.getService().getOptionsRespondMprId().equals(mCcImpl.getConfig().getString("PanaMprId"));
            boolean isMprEmpty = mCcImpl.getService().getHashKey().isEmpty();
            boolean isLisenceExpired = false;

            // Tests the value-1 bit, FLAG_AUTH_WHEN_MPR_ID_IS_SAME.
            needAuth = (mRegisterFlag & FLAG_AUTH_WHEN_MPR_ID_IS_SAME) == 1;


            trace( "doRequestOptionsWaiting: mNeedAuthWhenMprIdIsSame=" + needAuth);
            trace( "doRequestOptionsWaiting: isMprSame=" + isMprSame);
            trace( "doRequestOptionsWaiting: isEmptyHashKey=" + isMprEmpty);

            // Together the first two terms are true unless the ID matches and the flag is clear.
            // Short-circuiting means the license check runs only when everything before it is
            // false, so otherwise the traced isLisenceExpired value stays false.
            if ((needAuth && isMprSame)
                    || !isMprSame
                    || isMprEmpty
                    || (isLisenceExpired = isLicenseExpired(mCcImpl.getService()))) {
                trace("doRequestOptionsWaiting: isLisenceExpired=" + isLisenceExpired);
                trace("doRequestOptionsWaiting: Need authenticate again.");

                // The new ID is stored before authentication because setJsonValue sends PanaMprId
                // as mpr_id in the request body.
                mCcImpl.getConfig().setString("PanaMprId", mCcImpl.getService().getOptionsRespondMprId());

                changeState(RegisterState.REQUEST_AUTH);
            } else if (!mCcImpl.getService().isPrivatePolicyAcceptedValueSent()) {
                trace("doRequestOptionsWaiting The value of user accepting of Private Policy hasn't sent to server successfully yet");
                changeState(RegisterState.REQUEST_PRIVATE_POLICY);
            } else {
                trace("doRequestOptionsWaiting: Needn't to authenticate again, send PUSH request only.");

                changeState(RegisterState.REQUEST_PUSH);
            }

            mResult = CallConstants.Result.SUCCESSFUL;
            trace("doRequestOptionsWaiting <<" + "result=" + mResult);

            return;
        }

        // Timeout
        Configurations.errorTrace(mTag, "doRequestOptionsWaiting: Timeout");

        // mPreviousState tells which OPTIONS this was. A timeout on the retried server is final.
        if (mPreviousState == RegisterState.REQUEST_OPTIONS_RETRY_OTHER_SERVER) {
            Configurations.errorTrace(mTag, "doRequestOptionsWaiting: STOP after Supree.optionsService(mServerIp)");
            changeState(RegisterState.REQUEST_FAILED);
            mResult = CallConstants.Result.PROGRAM_ERROR;
            trace("doRequestOptionsWaiting <<" + "result=" + mResult);
            return;
        }

        // When isMobileNetworkEnabled is true, OPTIONS is not retried on the other server.
        if (isMobileNetworkEnabled()) {
            Configurations.errorTrace(mTag, "doStopSupree: STOP after Supree.optionsService(mServerIp) and at Mobile Network, OPTIONS will be not re-tried");
            changeState(RegisterState.REQUEST_FAILED);
            mResult = CallConstants.Result.PROGRAM_ERROR;
            trace("doRequestOptionsWaiting <<" + "result=" + mResult);
            return;
        }

        // The stack is stopped first, and updateStopSupreeSuccessfully then moves to
        // REQUEST_OPTIONS_RETRY_OTHER_SERVER.
        waitingState(RegisterState.REQUEST_OPTIONS_RETRY_OTHER_SERVER);
        changeState(RegisterState.SUPREE_STOP);


        mResult = CallConstants.Result.SUCCESSFUL;
        trace("doRequestOptionsWaiting <<" + "result=" + mResult);
        return;
    }

    /**
     * Sends OPTIONS on the server that doInit chose. A send failure stops the service; otherwise
     * doRequestOptionsWaiting polls for the reply.
     */
    private void doRequestOptions() {
        trace("doRequestOptions >>");

        CallConstants.Result result = mCcImpl.setSipGeneralHeader(mCcImpl.getPushNotifyOnOff(), "");
        trace("doRequestOptions: setSipGeneralHeader: " + result);

        // Clearing the earlier reply must happen before sending. Otherwise the waiting loop could
        // accept a stale MPR ID as this reply.
        mCcImpl.getService().resetOptionsRespondMprId();
        mCcImpl.getService().resetEmptyMprId();

        result = mCcImpl.getSupree().optionsService(mCcImpl.getReceivers().getCurrentLocalAddress(),
                mCcImpl.getConfig().getString("SipExtension"));
        trace("doRequestOptions: optionsService " + result);

        if (result != CallConstants.Result.SUCCESSFUL) {
            Configurations.errorTrace(mTag, "doRequestOptions: STOP after Supree.optionsService()");
            changeState(RegisterState.QUIT_STOP_SERVICE);
            mResult = result;
            trace("doRequestOptions <<" + "result=" + result);
            return;
        }

        changeState(RegisterState.REQUEST_OPTIONS_WAITING);
        mResult = result;
        trace("doRequestOptions <<" + "result=" + result);
        return;
    }

    /**
     * Chooses the mode, validates the saved last server, picks the first server, and applies it to
     * the SIP stack. It then either starts REGISTER directly or goes through OPTIONS.
     */
    private void doInit() {
        trace("doInit >>");

        if ((mRegisterFlag & FLAG_NONE_REGISTER_AUTH_ONLY) == FLAG_NONE_REGISTER_AUTH_ONLY) {
            changeState(RegisterState.REQUEST_AUTH);

            trace("doInit: Send AUTH request only.");

            mResult = CallConstants.Result.SUCCESSFUL;
            trace("doInit <<" + "result=" + mResult);
            return;
        }

        if ((mRegisterFlag & FLAG_NONE_REGISTER_PUSH_ONLY) == FLAG_NONE_REGISTER_PUSH_ONLY) {
            changeState(RegisterState.REQUEST_PUSH);

            trace("doInit: Send PUSH request only.");

            mResult = CallConstants.Result.SUCCESSFUL;
            trace("doInit <<" + "result=" + mResult);
            return;
        }

        String localServer = mCcImpl.getConfig().getString("server");
        String remoteServer = mCcImpl.getConfig().getString("server2");
        trace("doInit: Local address: "+ localServer);
        trace("doInit: Remote address: "+ remoteServer);

        String lastServer = mCcImpl.getConfig().getString("LastServer");
        trace("doInit: Last address: "+ lastServer);

        int lastPort = mCcImpl.getConfig().getInt("LastServerPort");
        trace("doInit: Last port: "+ lastPort);

        // The saved server is discarded if it is empty, if its port is 0, if it is neither
        // configured server, or if its port differs from that server's configured port. For
        // example, LastServer equal to server with LastServerPort 5061 while SipServerPort is 5060
        // resets both values.
        if (TextUtils.isEmpty(lastServer)
                || lastPort == 0
                || !(lastServer.equals(localServer) || lastServer.equals(remoteServer))
                || (lastServer.equals(localServer) && lastPort != mCcImpl.getConfig().getInt("SipServerPort"))
                || (lastServer.equals(remoteServer) && lastPort != mCcImpl.getConfig().getInt("SipServerPort2"))) {
            trace("doInit: Reset last server");
            mCcImpl.getConfig().setString("LastServer", "");
            mCcImpl.getConfig().setInt("LastServerPort", 0);
        }

        trace("doInit: Find first server and port");
        // When isMobileNetworkEnabled is true, only server2 is used and the saved server is
        // ignored. Otherwise the saved server comes first, then the local one, and server2 only
        // when the local server is unset.
        if (isMobileNetworkEnabled()) {
            // Use Remote Server
            trace("doInit: Mobile Network is enabled. Use remote server only.");
            mServerIp = remoteServer;
            mServerPort = mCcImpl.getConfig().getInt("SipServerPort2");
        } else {
            // Use Last Server first
            trace("doInit: Mobile Network is disabled. Try saved server information first.");
            mServerIp = mCcImpl.getConfig().getString("LastServer");
            mServerPort = mCcImpl.getConfig().getInt("LastServerPort");

            if (TextUtils.isEmpty(mServerIp)) {
                trace("doInit: No saved information");

                if (TextUtils.isEmpty(localServer)) {
                    Configurations.errorTrace(mTag, "doInit: Null Local server URL. Use Remote server.");
                    mServerIp = remoteServer;
                    mServerPort = mCcImpl.getConfig().getInt("SipServerPort2");
                } else {
                    // Use Local Server
                    trace("doInit: Use Local Server first");
                    mServerIp = localServer;
                    mServerPort = mCcImpl.getConfig().getInt("SipServerPort");
                }
            }
        }


        trace("doInit: Server="+ mServerIp + ", port=" + mServerPort);
        CallConstants.Result result = supreeSetSipServer();
        trace("doInit: supreeSetSipServer: "+ result);

        if(result != CallConstants.Result.SUCCESSFUL) {
            Configurations.errorTrace(mTag, "doInit: STOP after supreeSetSipServer");
            changeState(RegisterState.QUIT_STOP_SERVICE);
            mResult = result;
            trace("doInit <<" + "result=" + result);
            return;
        }

        // Reset on each INIT, so a pass through INIT after a stop-first start begins with a fresh
        // value.
        mHasOptionsRequest = false;

        // needAuthenticate also clears the StartAppByPushIncoming setting, so it must be called
        // once per INIT and before needSendOptionRequest.
        boolean isAuthenticated = needAuthenticate();
        trace("doInit: needAuthenticate: " + isAuthenticated);

        boolean isOptionsRequestNeeded = needSendOptionRequest();

        trace("doInit: needSendOptionRequest: " + isOptionsRequestNeeded);
        // REGISTER goes straight ahead only when no authentication is needed, LastServer is still
        // set after the check above, and an MPR ID is stored.
        if (!(isAuthenticated || isOptionsRequestNeeded)) {
            trace("doInit: Not need send OPTIONS request. Just start SIP Register.");
            changeState(RegisterState.SUPREE_REGISTER_SUPPORT_PBX_ERROR_480);
        } else {
            trace("doInit: Need send option request.");
            changeState(RegisterState.REQUEST_OPTIONS);
            mHasOptionsRequest = true;
        }

        mResult = result;
        trace("doInit <<" + "result=" + result);
        return;
    }

    /**
     * Applies mServerIp and mServerPort to the SIP stack in the order address, domain, port, and
     * stops at the first failure. The domain is the ServiceDomain setting, or the server address
     * when that setting is empty.
     */
    private CallConstants.Result supreeSetSipServer() {
        trace("supreeSetSipServer >>");

        CallConstants.Result result = mCcImpl.getSupree().setRemoteServerAddress(mServerIp);
        trace("supreeSetSipServer: setRemoteServerAddress: "+ result);
        if (result != CallConstants.Result.SUCCESSFUL) {
            Configurations.errorTrace(mTag, "supreeSetSipServer: setRemoteServerAddress failed");
            trace("supreeSetSipServer <<" + "result="+ result);
            return result;
        }

        String serviceDomain = mCcImpl.getConfig().getString("ServiceDomain");
        result = mCcImpl.getSupree().setRemoteServerDomain(
                TextUtils.isEmpty(serviceDomain)
                        ? mServerIp : serviceDomain);
        trace("supreeSetSipServer: setRemoteServerDomain: "+ result);
        if (result != CallConstants.Result.SUCCESSFUL) {
            Configurations.errorTrace(mTag, "supreeSetSipServer: setRemoteServerDomain failed");
            trace("supreeSetSipServer <<" + "result="+ result);
            return result;
        }

        result = mCcImpl.getSupree().setRemoteServerPort(mServerPort);
        trace("supreeSetSipServer: setRemoteServerPort: "+ result);
        if (result != CallConstants.Result.SUCCESSFUL) {
            Configurations.errorTrace(mTag, "supreeSetSipServer: setRemoteServerPort failed");
            trace("supreeSetSipServer <<" + "result="+ result);
            return result;
        }

        trace("supreeSetSipServer <<" + "result="+ result);
        return result;
    }

    /**
     * OPTIONS is needed when there is no usable saved server or no saved MPR ID. It reads
     * LastServer after doInit may have reset it.
     */
    private boolean needSendOptionRequest() {
        return TextUtils.isEmpty(mCcImpl.getConfig().getString("LastServer"))
                || TextUtils.isEmpty(mCcImpl.getConfig().getString("PanaMprId"));
    }

    /**
     * True only when the receivers report connection type 0 and useSettingMobileNetwork() is
     * enabled.
     */
    private boolean isMobileNetworkEnabled() {
        int currentConnectType = mCcImpl.getReceivers().getCurrentConnectionType();

        return (currentConnectType == 0
                && mCcImpl.getService().useSettingMobileNetwork());
    }

    /**
     * Static entry points pass a null controller. sendApiRequest then skips the cleanup check,
     * error notifications and the server message, but still stores results in settings.
     */
    public static CallConstants.Result requestAuth(Context context) {
        return sendApiRequest(context, null, TARGET_AUTHENTICATION);
    }

    private CallConstants.Result requestAuth() {
        return sendApiRequest(mCcImpl.getService(), mCcImpl, TARGET_AUTHENTICATION);
    }

    public static CallConstants.Result requestPush(Context context) {
        return sendApiRequest(context, null, TARGET_PUSH_INPUT);
    }

    /**
     * Always clears IsPpAcceptedValueSent first, so a failed or skipped send leaves it false. It
     * sends only when a ProductType of 1 or 2 has been stored by a successful authentication; the
     * default 0 returns CANCELLED.
     */
    public static CallConstants.Result requestPrivatePolicy(Context context) {
        Configurations.updateSettingInfo(context, "IsPpAcceptedValueSent", false);

        int productType = (int) Configurations.loadSettingInfo(context, "ProductType", 0);
        trace("requestPrivatePolicy productType: "+ productType);

        if (productType == 1 || productType == 2) {
            trace("requestPrivatePolicy authentication ok");
            trace("requestPrivatePolicy sendApiRequest TARGET_PRIVATE_POLICY");
            return sendApiRequest(context, null, TARGET_PRIVATE_POLICY);
        }

        trace("requestPrivatePolicy not authentication yet -> Skip");
        return CallConstants.Result.CANCELLED;
    }

    /**
     * An empty LicenseDate counts as expired, while a parse failure or any other exception counts
     * as not expired. Product type 1 expires one hour early, product type 2 at the limit, and
     * other types never expire here.
     */
    public static boolean isLicenseExpired(Context context) {

        trace("isLicenseExpired >> ");
        long difMiliSecond = 0;
        DateFormat formatter;
        Date licenseDate;
        Date currentDate;

        try {

            String licenseDateStr = (String) Configurations.loadSettingInfo(context, "LicenseDate", "");

            trace("isLicenseExpired licenseDateStr: "+ licenseDateStr);

            if (TextUtils.isEmpty(licenseDateStr)) {
                Configurations.errorTrace(mTag, "isLicenseExpired: licenseDateStr is empty!");
                return true;
            }

            formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            licenseDate = formatter.parse(licenseDateStr);
            // Formatting then reparsing the current time cuts the milliseconds, so both sides are
            // compared at whole-second precision.
            currentDate = formatter.parse(formatter.format(new Date()));
            difMiliSecond = licenseDate.getTime() - currentDate.getTime();

            trace("difMiliSecond: " + difMiliSecond);

            int productType = (int) Configurations.loadSettingInfo(context, "ProductType", 2);

            // For example, with product type 1 and a limit 30 minutes away, 1,800,000 ms is at
            // most oneHour (3,600,000 ms), so the license is expired. Product type 2 would still
            // be valid.
            if ((productType == 1 && (difMiliSecond <= oneHour))
                    || (productType == 2 && (difMiliSecond <= 0))) {
                Configurations.errorTrace(mTag, "isLicenseExpired: Expired!");
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        trace("isLicenseExpired << OK");
        return false;
    }

    /**
     * Builds the JSON body, then POSTs it over HTTPS. Only socket timeouts are retried, with each
     * attempt lasting at least 4000 ms, until more than 32 s have passed. The response is then
     * handled for the target: push needs only an HTTP 200 body, privacy policy needs a "result"
     * field, and authentication stores the product type, hash key and license date.
     */
    private static CallConstants.Result sendApiRequest(Context context, CallControllerImpl ccImpl, String target) {

        trace("sendApiRequest << ");

        // Clears the previous server message so showHttpErrorMessageFromServer only shows text
        // from this response.
        if (ccImpl != null) {
            ccImpl.setAuthServerMessage("");
        }

        // INVALID_PARAM is returned for a bad body, an empty URL, a non-200 response, and a push
        // request whose body was never read.
        CallConstants.Result result = CallConstants.Result.INVALID_PARAM;

        JSONObject obj = new JSONObject();
        boolean isValid = setJsonValue(context, obj, target);

        if (!isValid) {
            Configurations.errorTrace(mTag, "sendApiRequest: setJsonValue failed => Skip");
            trace ( "sendApiRequest << " + "Result="+ result);
            return result;
        }

        String postString;
        int numberRetry = 0;
        boolean isResponseRead = false;
        StringBuffer responseJSON = new StringBuffer();
        Date dateFrom = new Date();
        long dateTimeFrom = dateFrom.getTime();

        while (true) {

            if (ccImpl != null && ccImpl.isCleaningUp()) {
                Configurations.errorTrace(mTag, "sendApiRequest: Service is cleaning up... -> Skip process");
                trace ( "sendApiRequest << " + "Result="+ result);
                return result;
            }

            HttpsURLConnection urlConnection = null;
            DataOutputStream os = null;
            BufferedReader reader = null;
            URL url;
            String PUSH_INPUT_URL;
            String AUTHENTICATION_URL;
            String PRIVATE_POLICY_URL;

            // Start time of this attempt, used below to make each attempt last at least
            // REQUEST_WEBSERVICE_TIMEOUT.
            long dateTimeStartRequest = new Date().getTime();

            try {
                long time;
                if (target.equals(TARGET_PUSH_INPUT)) {
                    PUSH_INPUT_URL = (String) Configurations.loadSettingInfo(context, "PushServerURL", "");
                    trace("sendApiRequest: PushURL: "+ PUSH_INPUT_URL);
                    if (PUSH_INPUT_URL.isEmpty()) {
                        Configurations.errorTrace(mTag, "sendApiRequest: Error Push Server URL is null => Skip");
                        trace("sendApiRequest << " + "Result="+ result);
                        return result;
                    }

                    url = new URL(PUSH_INPUT_URL);
                } else if (target.equals(TARGET_AUTHENTICATION)) {
                    AUTHENTICATION_URL = (String) Configurations.loadSettingInfo(context, "AuthenticationServerURL", "");
                    trace("sendApiRequest: AuthURL: "+ AUTHENTICATION_URL);
                    if (AUTHENTICATION_URL.isEmpty()) {
                        Configurations.errorTrace(mTag, "sendApiRequest: Error Push Server URL is null => Skip");
                        trace("sendApiRequest << " + "Result="+ result);
                        return result;
                    }

                    url = new URL(AUTHENTICATION_URL);
                } else {
                    PRIVATE_POLICY_URL = (String) Configurations.loadSettingInfo(context, "PrivatePolicyServerURL", "");
                    trace("sendApiRequest: PrivatePolicyURL: "+ PRIVATE_POLICY_URL);
                    if (PRIVATE_POLICY_URL.isEmpty()) {
                        Configurations.errorTrace(mTag, "sendApiRequest: Error Private Policy Server URL is null => Skip");
                        return result;
                    }
                    url = new URL(PRIVATE_POLICY_URL);
                }

                trace("sendApiRequest: opening Connection...");
                time = System.currentTimeMillis();

                urlConnection = (HttpsURLConnection) url.openConnection();

                // init with null managers uses the platform default key and trust managers. The
                // resulting factory is wrapped in TLSSocketFactory and used only for this
                // connection.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, null);
                SSLSocketFactory noSSLv3Factory = new TLSSocketFactory(sslContext.getSocketFactory());
                urlConnection.setSSLSocketFactory(noSSLv3Factory);

                // Redirects are not followed, so a redirect comes back as a non-200 code and ends
                // the request as a failure.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(REQUEST_WEBSERVICE_TIMEOUT);
                urlConnection.setReadTimeout(REQUEST_WEBSERVICE_TIMEOUT);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "Application/json");

                // Sets the calling thread's StrictMode policy to permit everything, including
                // network access. The static entry points may be called from any thread.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                trace("sendApiRequest: opened Connection: " + (System.currentTimeMillis() - time) + " ms");
                time = System.currentTimeMillis();

                trace("sendApiRequest: connect...");
                urlConnection.connect();

                trace("sendApiRequest: connected: " + (System.currentTimeMillis() - time) + " ms");
                time = System.currentTimeMillis();

                os = new DataOutputStream(urlConnection.getOutputStream());
                postString = obj.toString();

                trace("sendApiRequest: postString: " + postString);
                byte[] outputBytes = postString.getBytes("UTF-8");

                os.write(outputBytes);

                int responseCode = urlConnection.getResponseCode();
                trace("sendApiRequest: responseCode=" + responseCode);

                // Any code other than 200 sets the buffer to null and leaves the loop without
                // retrying. The whole response-handling block below is then skipped, giving
                // INVALID_PARAM.
                if (responseCode != 200) {
                    Configurations.errorTrace(mTag, "sendApiRequest: response failed!");
                    responseJSON = null;
                    break;
                }

                trace("sendApiRequest: HTTP_OK");

                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    trace("sendApiRequest: readLine=> " + inputLine.length() + " chars");
                    responseJSON.append(inputLine);
                }

                trace("sendApiRequest: response successfully " + responseJSON.length() + " chars");
                trace("sendApiRequest: read response: " + (System.currentTimeMillis() - time) + " ms");
                // Only push uses this flag. Authentication and privacy policy decide from the
                // buffer's content instead.
                isResponseRead = true;
                break;

            } catch (SocketTimeoutException e) {
                // Only a timeout is retried
                e.printStackTrace();

            } catch (UnknownHostException e) {
                // An unknown host is reported at once and not retried.
                e.printStackTrace();
                if (ccImpl != null) {
                    ccImpl.getNotifier().notifyError(Result.SUPREE_NETWORK_IF_NOT_FOUND);
                }
                result = Result.SUPREE_NETWORK_IF_NOT_FOUND;
                trace("sendApiRequest << " + "Result="+ result);
                return result;

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                break;

            } catch (KeyManagementException e) {
                e.printStackTrace();
                break;

            } catch (MalformedURLException e) {
                e.printStackTrace();
                break;

            } catch (IOException e) {
                e.printStackTrace();
                break;

            } catch (Exception e) {
                // Any other failure, including an IOException while reading, leaves the loop with
                // whatever the buffer holds.
                e.printStackTrace();
                break;

            } finally {
                trace("sendApiRequest: close resources");

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                if (os != null) {

                    try {
                        os.close();
                    } catch (IOException e) {
                        /* don't care */
                    }
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        /* don't care */
                    }
                }
            }

            // Reached only after a socket timeout, so the buffer is emptied before the next
            // attempt.
            responseJSON = new StringBuffer();

            long dateTimeTo = new Date().getTime();
            // Pads a quick attempt up to 4000 ms. A timeout that already took the full 4000 ms
            // gets little or no wait.
            long remainTimePerRequest = REQUEST_WEBSERVICE_TIMEOUT - (dateTimeTo - dateTimeStartRequest);

            if (remainTimePerRequest > 0) {
                trace("sendApiRequest: wait " + remainTimePerRequest + "ms...");

                try {
                    sleep(remainTimePerRequest);
                } catch (InterruptedException e) {
                    /* don't care */
                }
            }

            // Whole seconds from the first attempt to the end of this one, not counting the wait
            // above. With 4000 ms timeouts each attempt ends near 4, 8 … 36 s, and the ninth
            // attempt breaks at 36 > 32.
            long dayDiff = (dateTimeTo - dateTimeFrom) / 1000;

            if (dayDiff > 32) {
                Configurations.errorTrace(mTag, "sendApiRequest 32s Over Break");
                break;
            }

            ++numberRetry;
            trace("sendApiRequest RETRY target= " + target + " dayDiff=" + dayDiff + "s numberRetry=" + numberRetry + "times");
        }

        // After the 32 s limit the buffer is empty but not null. Authentication then takes the
        // timeout branch, and privacy-policy parsing of "" throws, giving INVALID_PARAM.
        if (responseJSON != null) {
            if (target.equals(TARGET_PUSH_INPUT)) {
                // Do nothing for push server
                if (isResponseRead) {
                    result = Result.SUCCESSFUL;
                }
            } else if (target.equals(TARGET_PRIVATE_POLICY)) {

                JSONObject JSONresult;
                try {
                    JSONresult = new JSONObject(responseJSON.toString());
                    String res = JSONresult.getString("result");
                    trace("sendApiRequest result = " + res);
                    // IsPpAcceptedValueSent is set only when "result" is "1". Any other parsed
                    // value still returns SUCCESSFUL.
                    if (res.equals("1")) {
                        Configurations.updateSettingInfo(context, "IsPpAcceptedValueSent", true);
                        trace("sendApiRequest Accepted value is sent to server");
                    }

                    result = Result.SUCCESSFUL;
                } catch (JSONException e) {
                    e.printStackTrace();
                    Configurations.errorTrace(mTag, "sendApiRequest Response has wrong format");
                    trace ( "sendApiRequest << INVALID_PARAM");
                    result = Result.INVALID_PARAM;
                    return result;
                }
            } else {
                // An empty authentication response counts as a server timeout. If the stored
                // license has already passed, it is pushed 24 hours forward so the app keeps
                // working.
                if (responseJSON.length() <= 0) {
                    if (ccImpl != null) {
                        ccImpl.getNotifier().notifyError(Result.AUTH_SERVER_ERROR_TIMEOUT);
                    }

                    // Extend an already expired license by 24 hours when the auth API gives no response
                    if (!TextUtils.isEmpty((String) Configurations.loadSettingInfo(context, "LicenseDate", ""))) {
                        String licenseDate;
                        String FORMAT_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ssZ";
                        licenseDate = (String) Configurations.loadSettingInfo(context, "LicenseDate", "");
                        DateFormat formatter = new SimpleDateFormat(FORMAT_DATE_TIME);
                        // The date is formatted in GMT, so the Z pattern ends in "+0000".
                        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                        try {
                            Date d = formatter.parse(licenseDate);
                            Date currentDate = formatter.parse(formatter.format(new Date()));
                            if ((d.getTime() - currentDate.getTime()) <= 0) {
                                // licenseData += 24H
                                d.setTime(d.getTime() + (long) 1000 * 60 * 60 * 24 );
                                licenseDate = formatter.format(d);
                                trace("addLicense24Hours: licenseDataAdd24hour = " + licenseDate);
                                // Adds a colon two characters from the end, so "+0000" becomes
                                // "+00:00" before the date is stored.
                                StringBuilder ld = new StringBuilder(licenseDate);
                                ld.insert(licenseDate.length() - 2, ':');
                                trace("addLicense24Hours: licenseDate.toString() = " + ld.toString());
                                Configurations.updateSettingInfo(context, "LicenseDate", ld.toString());
                                if (ccImpl != null) {
                                    ccImpl.getNotifier().notifyError(Result.AUTH_EXPIRED_CHANGE);
                                }
                            }
                        } catch (ParseException e) {
                            trace("sendApiRequest Error=" + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    Configurations.errorTrace(mTag, "sendApiRequest responseJSON empty");
                    result = Result.AUTH_SERVER_ERROR_TIMEOUT;
                    trace("sendApiRequest << " + "Result="+ result);
                    return result;
                }
                try {

                    JSONObject JSONresult = new JSONObject(responseJSON.toString());

                    String productType = JSONresult.getString("result");
                    trace("sendApiRequest productType = " + productType);

                    // Only "1" or "2" are accepted. Other values notify AUTH_SERVER_ERROR_NG and
                    // pass the server's message on. A missing "result" field throws and is caught
                    // below.
                    if (productType == null || !(productType.equals("1") || productType.equals("2"))) {
                        if (ccImpl != null) {
                            ccImpl.getNotifier().notifyError(Result.AUTH_SERVER_ERROR_NG);
                        }

                        Configurations.errorTrace(mTag, "sendApiRequest productType wrong");
                        showHttpErrorMessageFromServer(ccImpl, JSONresult);
                        result = Result.AUTH_SERVER_ERROR_NG;
                        trace("sendApiRequest << " + "Result="+ result);
                        return result;
                    }

                    // Stored before the hash key and limit are checked, so isLicenseExpired and
                    // requestPrivatePolicy see the new product type even when the rest of the
                    // response is rejected.
                    Configurations.updateSettingInfo(context, "ProductType", Integer.parseInt(productType));

                    String hashKey = JSONresult.getString("hash_key"); //hash key
                    trace("sendApiRequest hashKey = " + (TextUtils.isEmpty(hashKey) ? "" : "***"));

                    String authLimit = JSONresult.getString("auth_limit"); //license date
                    trace("sendApiRequest authLimit = " + authLimit);

                    if (TextUtils.isEmpty(hashKey) || TextUtils.isEmpty(authLimit)) {
                        Configurations.errorTrace(mTag, "sendApiRequest hash_key or auth_limit is empty");
                        showHttpErrorMessageFromServer(ccImpl, JSONresult);
                        result = Result.AUTH_SERVER_ERROR_NG;
                        trace("sendApiRequest << " + "Result="+ result);
                        return result;
                    }

                    // PanaHash holds the hash key returned by the server.
                    Configurations.updateSettingInfo(context, "PanaHash", hashKey);

                    String prevLicensDate = (String) Configurations.loadSettingInfo(context, "LicenseDate", "");
                    // A changed limit raises AUTH_EXPIRED_CHANGE only when there is a controller.
                    // The new limit is saved in either case.
                    if (!prevLicensDate.equals(authLimit)) {
                        if (ccImpl != null) {
                            trace("sendApiRequest license is changed");
                            ccImpl.getNotifier().notifyError(Result.AUTH_EXPIRED_CHANGE);
                        }
                    }
                    Configurations.updateSettingInfo(context, "LicenseDate", authLimit);

                    // Called on success as well, so any non-empty "message" in a good response is
                    // still shown.
                    showHttpErrorMessageFromServer(ccImpl, JSONresult);
                    result = Result.SUCCESSFUL;

                } catch (JSONException e) {
                    e.printStackTrace();
                    Configurations.errorTrace(mTag, "sendApiRequest Response has wrong format");
                    // The product type may already have been stored when a later field is missing.
                    result = Result.AUTH_SERVER_ERROR_NG;
                }
            }
        }

        trace("sendApiRequest << " + "Result="+ result);
        return result;
    }

    /**
     * Show the error message to user which is sent back from server if there is any.
     *
     */

    private static void showHttpErrorMessageFromServer(CallControllerImpl ccImpl, JSONObject jsonObject) {

        trace("showHttpErrorMessageFromServer >>");

        // When the configuration turns messages off, nothing is stored or notified, whatever the
        // response holds.
        if (!Configurations.REQUEST_AUTH_NEED_SHOW_ERROR_MESSAGE_FROM_SERVER) {
            trace("showHttpErrorMessageFromServer: Skip from setting, show customized message");
            trace("showHttpErrorMessageFromServer <<");
            return;
        }

        String message;
        try {
            message = jsonObject.getString("message");

        } catch (JSONException e) {
            if (Configurations.LogTrace) {
                e.printStackTrace();
            }

            Configurations.errorTrace(mTag, "showHttpErrorMessageFromServer: Cannot parse the message from JSON -> Skip");
            trace("showHttpErrorMessageFromServer <<");
            return;
        }

        trace("showHttpErrorMessageFromServer: message=" + message);

        if (TextUtils.isEmpty(message)) {
            Configurations.errorTrace(mTag, "showHttpErrorMessageFromServer: Message empty -> Skip");
            trace("showHttpErrorMessageFromServer <<");
            return;
        }

        if (ccImpl == null) {
            Configurations.errorTrace(mTag, "showHttpErrorMessageFromServer: CallController object is not available -> Skip");
            trace("showHttpErrorMessageFromServer <<");
            return;
        }

        // The message is stored before the notification, so listeners of AUTH_SERVER_RESPONS can
        // read it.
        ccImpl.setAuthServerMessage(message);
        ccImpl.getNotifier().notifyError(Result.AUTH_SERVER_RESPONS);

        trace("showHttpErrorMessageFromServer <<");
        return;
    }

    /**
     * Builds {"mobile": {target: data}}. Returns false when a setting needed for the target is
     * missing, so no request is sent. Push and authentication need PanaMprId and SipUser, and push
     * with notifications on also needs DeviceToken.
     */
    private static boolean setJsonValue(Context context, JSONObject obj, String target) {

        String mprId = "", sipUser = "";

        if (!target.equals(TARGET_PRIVATE_POLICY)) {
            mprId = (String) Configurations.loadSettingInfo(context, "PanaMprId", "");
            if (TextUtils.isEmpty(mprId)) {
                Configurations.errorTrace(mTag, "setJsonValue: MPR ID is null");
                return false;
            }

            sipUser = (String) Configurations.loadSettingInfo(context, "SipUser", "");
            if (TextUtils.isEmpty(sipUser)) {
                Configurations.errorTrace(mTag, "setJsonValue: sipUser is null");
                return false;
            }
        }

        boolean result;
        try {
            // add device id
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // device_id is the Settings.Secure ANDROID_ID. Authentication also sends it as
            // trial_mng_id.
            JSONObject data = new JSONObject();
            JSONObject targetObj = new JSONObject();

            data.put("device_id", deviceId);
            if (!target.equals(TARGET_PRIVATE_POLICY)) {
                data.put("mpr_id", mprId);
                data.put("os_info", "2");
            }

            if (target.equals(TARGET_AUTHENTICATION)) {
                boolean isVideo = (boolean) Configurations.loadSettingInfo(context, "UseVideoCall", false);
                if (isVideo) {
                    data.put("video_use", "1");
                } else {
                    data.put("video_use", "0");
                }

                data.put("trial_mng_id", deviceId);

            } else if (target.equals(TARGET_PUSH_INPUT)) {
                String isPushOn = "0";
                String token = "0";

                // With push off, both push_use and token are sent as "0" and no DeviceToken is
                // needed.
                boolean pushOn = (boolean) Configurations.loadSettingInfo(context, "PushNotifyOnOff", false);

                if (pushOn) {
                    isPushOn = "1";

                    token = (String) Configurations.loadSettingInfo(context, "DeviceToken", "");
                    if (TextUtils.isEmpty(token)) {
                        Configurations.errorTrace(mTag, "setJsonValue: device token is null");
                        return false;
                    }
                }

                data.put("push_use", isPushOn);
                data.put("token", token);
            }

            if (target.equals(TARGET_PRIVATE_POLICY)) {
                // add app version
                data.put("app_ver", (String) Configurations.loadSettingInfo(context, "AppVersion", ""));
                // add Private Policy Accepted time
                data.put("gdpr_acc_data", (String) Configurations.loadSettingInfo(context, "PpAcceptedTime", ""));
            } else {
                data.put("sip_user_name", sipUser);
            }

            data.put("language", getAppSupportedLanguages(context));

            // JSONObject.put returns the same object, so this nests data under the target name
            // inside "mobile".
            obj.put("mobile", targetObj.put(target, data));

            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
            Configurations.errorTrace(mTag, "setJsonValue: JSONException is happened");
            result = false;
        }

        return result;
    }

    /**
     * Returns the system language and country if the app supports the language, otherwise en_GB.
     *
     */

    private static String getAppSupportedLanguages(Context context) {

        trace("getAppSupportedLanguages >>");

        // The string sent is always the system language and country, for example "ja_JP". Only the
        // en_GB fallback differs from it.
        String systemLang = Locale.getDefault().getLanguage();
        String systemCountry = Locale.getDefault().getCountry();
        String serverSentLang = systemLang + "_" + systemCountry;

        SharedPreferences sharedPreferences = context.getSharedPreferences("PREF_LANGUAGES_FILE.txt", Context.MODE_PRIVATE);
        boolean containPrefLangs = sharedPreferences.contains("PREF_LANGUAGES");

        if (!containPrefLangs) {
            Configurations.errorTrace(mTag, "getAppSupportedLanguages: App supported languages are not defined -> use current");
            trace("getAppSupportedLanguages << " + serverSentLang);
            return serverSentLang;
        }

        Set<String> languages;

        try {
            languages = sharedPreferences.getStringSet("PREF_LANGUAGES", null);

        } catch(ClassCastException ex) {
            Configurations.errorTrace(mTag, "getAppSupportedLanguages: App supported languages are not defined as a Java Set<String>-> use current");
            trace("getAppSupportedLanguages << " + serverSentLang);
            return serverSentLang;
        }

        if (languages == null || languages.isEmpty()) {
            Configurations.errorTrace(mTag, "getAppSupportedLanguages: App supported languages are not defined -> use current");
            trace("getAppSupportedLanguages << " + serverSentLang);
            return serverSentLang;
        }

        // Matching is a case-insensitive substring test of the system language inside each entry,
        // so the entry "en_GB" matches the system language "en".
        for(String lang: languages) {
            if (lang.toLowerCase(Locale.getDefault()).contains(systemLang.toLowerCase(Locale.getDefault()))) {
                trace("getAppSupportedLanguages: app supports this language");
                trace("getAppSupportedLanguages << " + serverSentLang);
                return serverSentLang;
            }
        }

        Configurations.errorTrace(mTag, "getAppSupportedLanguages: App doesn't support this language -> use default");
        trace("getAppSupportedLanguages << en_GB");
        return "en_GB";
    }

    /**
     * Interruption is logged and swallowed, so the waiting loops keep polling until their time
     * limit.
     */
    private void waitABit(long timeMiliSecond) {
        trace("waitABit("+timeMiliSecond+")");

        try {
            sleep(timeMiliSecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Authentication is needed when the FLAG_AUTH bit is set and the app was not started by an
     * incoming push, or when no hash key is stored.
     */
    private boolean needAuthenticate() {
        boolean startAppByPushIncoming = isStartAppByPushIncoming();
        boolean isEmptyHashKey = TextUtils.isEmpty(mCcImpl.getService().getHashKey());

        boolean needAuth = ((mRegisterFlag &FLAG_AUTH) == FLAG_AUTH);

        trace("needAuthenticate: needAuthenticate: "+ needAuth);
        trace("needAuthenticate: isStartAppByPushIncoming: "+ startAppByPushIncoming);
        trace("needAuthenticate: isEmptyHashKey: "+ isEmptyHashKey);

        if ((needAuth && !startAppByPushIncoming) || isEmptyHashKey) {
            return true;
        }

        return false;
    }

    /**
     * Reading this value also consumes it: a true value resets the StartAppByPushIncoming setting,
     * so the push start is seen by only one registration.
     */
    private boolean isStartAppByPushIncoming() {
        boolean isStartAppByPushIncoming = mCcImpl.getStartAppByPushIncoming();
        trace("isStartAppByPushIncoming="+ isStartAppByPushIncoming);

        if (isStartAppByPushIncoming) {
            mCcImpl.getConfig().setBoolean("StartAppByPushIncoming", false);
        }

        return isStartAppByPushIncoming;
    }

    /**
     * Only sets the flag. The state loop checks it at the start of each pass, so the current
     * handler runs to the end first.
     */
    void quit() {
        trace("quit >>");
        mWillQuit = true;
        trace("quit <<");
    }

    /**
     * Setting the current state again is ignored, which keeps mPreviousState pointing at the state
     * before the repeat.
     */
    void changeState(RegisterState newState) {
        trace("changeState >> "+ newState);

        if (newState == mCurrentState) {
            trace("changeState << Return: Same state!");
            return;
        }

        mPreviousState = mCurrentState;
        mCurrentState = newState;
        trace("changeState <<");
        return;
    }

    /**
     * Records the state that updateStopSupreeSuccessfully switches to after a successful stop.
     * null means the run ends there.
     */
    void waitingState(RegisterState newState) {
        trace("waitingState >> "+ newState);

        if (newState == mWaitingState) {
            trace("waitingState << Return: Same state!");
            return;
        }

        mWaitingState = newState;
        trace("waitingState <<");
        return;
    }

    /**
     * Called once on the register thread with the last mResult.
     */
    public interface OnRegisterCallback {
        void onRegisterDone(CallConstants.Result result);
    }

    /**
     * States handled by run(). QUIT_NONE has no handler of its own and ends the run through the
     * default branch.
     */
    enum RegisterState {
        INIT,
        REQUEST_OPTIONS,
        REQUEST_OPTIONS_WAITING,
        SUPREE_STOP,
        SUPREE_STOP_WAITING,
        REQUEST_OPTIONS_RETRY_OTHER_SERVER,
        REQUEST_AUTH,
        REQUEST_PUSH,
        REQUEST_PRIVATE_POLICY,
        REQUEST_FAILED,
        SUPREE_REGISTER_SUPPORT_PBX_ERROR_480,
        SUPREE_REGISTER,
        SUPREE_REGISTER_WAITING,
        SUPREE_REGISTER_RETRY_OTHER_SERVER_SUPPORT_PBX_ERROR_480,
        SUPREE_REGISTER_RETRY_OTHER_SERVER,
        SUPREE_REGISTER_WAITING_RETRY,
        QUIT_SUCCESSFULLY,
        QUIT_REGISTER_FAILED,
        QUIT_STOP_SERVICE,
        QUIT_NONE,
    }
}
