/*
 * Runs the call controller as an Android service and acts as a state machine over ServiceState.
 * onCreate builds the CallControllerImpl, the Binder stub and the notification manager, registers
 * the notifier and the notification manager as state listeners, calls initialize and then goes
 * foreground. Requests from the stub, TimerHandler messages and licence callbacks are forwarded to
 * the IStateHandler of the current state while holding the service's monitor. Handlers change
 * state only through setServiceState, which queues nested changes so that leave, enter and
 * listener calls keep their order. Most of the remaining methods read or write configuration keys,
 * or read session data from the Supree object without taking the lock.
 */
package jp.co.brarara.callcontroller;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import jp.co.brarara.callcontroller.CallConstants.Result;

/**
 * The call service. It holds the current ServiceState and hands every request and event to the
 * state handler of that state. Requests come from CallControllerStub on Binder threads, events on
 * the main thread, so both synchronize on the service and handlers see one call at a time.
 */
public class CallService extends Service {

	/**
	 * Log tag that trace passes to Configurations.trace for every message from this class.
	 */
	private static final String Tag = "CallService";

	private static void trace(String message) {
		Configurations.trace(Tag, message);
	}

	/** Id of the ongoing notification */
	private static final int NotificationId = 1;

	/**
	 * Told of every service state change, in the order the changes are made.
	 */
	interface ServiceStateListener {
		/**
		 * previous and next are the states on either side of one step. reason is the Result that
		 * caused the step, though changeServiceState may replace it with SUCCESSFUL when a
		 * registration failure is being skipped.
		 */
		void onChangeServiceState(CallService service, ServiceState current, ServiceState next, Result reason);
	}

	/**
	 * Created in onCreate, so it is bound to the looper of the thread running onCreate; post and
	 * the cleanup runnables run there.
	 */
	private Handler mServiceHandler;
	/**
	 * Owns the state handlers, configuration, Supree session, audio, licensee, timer and
	 * receivers. It is null until onCreate, so no delegate below may run before that.
	 */
	private CallControllerImpl mImpl;
	/**
	 * The only Binder object; onBind hands the same instance to every client.
	 */
	private CallControllerStub mStub;
	/**
	 * Keeps the ongoing notification in step with the state, because it is registered as a state
	 * listener.
	 */
	private ServiceStateNotificationManager mStateNotificationManager;
	/**
	 * Listeners are notified in insertion order, so the client notifier always hears of a change
	 * before the notification manager does.
	 */
	private final List<ServiceStateListener> mServiceStateListeners = new ArrayList<ServiceStateListener>();

	/**
	 * Written only by changeServiceState under the monitor. It is volatile so that unsynchronized
	 * readers such as onStartCommand, getCallState and isRingToneMute see the latest value.
	 */
	private volatile ServiceState mServiceState = ServiceState.SERVICE_DOWN;
	/**
	 * A state change asked for while another one runs (from leave, enter or a listener) waits
	 * here and runs after it.
	 */
	private final LinkedList<ServiceState> mNextStates = new LinkedList<ServiceState>();
	/**
	 * Parallel to mNextStates: the reason at each position belongs to the state at the same
	 * position, and both lists are polled and cleared together.
	 */
	private final LinkedList<Result> mNextReasons = new LinkedList<Result>();
	/**
	 * True while setServiceState is draining the queue. Because the monitor is reentrant, a nested
	 * call from the same thread gets past synchronized, and this flag is what keeps it from
	 * starting a second drain loop.
	 */
	private boolean mChangingState = false;

	/**
	 * Never null: setOptionsRespondMprId stores "" in place of null, and resetOptionsRespondMprId
	 * stores "".
	 */
	private volatile String mOptionsRespondMprId = "";
	/**
	 * Records whether the last id given to setOptionsRespondMprId was null or empty;
	 * resetOptionsRespondMprId leaves it unchanged.
	 */
	private volatile boolean mIsEmptyMprId = false;
	/**
	 * When non-null, the next change to REGISTRATION_FAILED reports SUCCESSFUL to listeners. It is
	 * cleared by that change or by reaching READY, whichever comes first.
	 */
	private volatile Result mReasonSkipInFailure = null;

	/**
	 * Completion of the licence check made during start-up. It locks the service so the handler
	 * call cannot interleave with a stub request or a timer message.
	 */
	final Licensee.AuthenticationListener mLicenseeCompleteInitializeListener = new Licensee.AuthenticationListener() {
		@Override
		public void onComplete(String appCode, Result result) {
			trace("onCompleteAuthAtInitialization (" + result + ")");
			synchronized (CallService.this) {
				getStateHandler().onCompleteAuthAtInitialization(result);
			}
		}
	};

	/**
	 * Completion of the licence check made when a call is placed, dispatched to whichever state is
	 * current when it arrives.
	 */
	final Licensee.AuthenticationListener mLicenseeCompleteConnectListener = new Licensee.AuthenticationListener() {
		@Override
		public void onComplete(String appCode, Result result) {
			trace("onCompleteAuthAtCall (" + result + ")");
			synchronized (CallService.this) {
				getStateHandler().onCompleteAuthAtCall(result);
			}
		}
	};

	/**
	 * Completion of user authentication. The licensing state is read at completion time, so the
	 * handler sees the state the check just produced.
	 */
	final Licensee.AuthenticationListener mLicenseeCompleteAuthenticateListener = new Licensee.AuthenticationListener() {
		@Override
		public void onComplete(String appCode, Result result) {
			trace("onCompleteAuthUser (" + result + ")");
			synchronized (CallService.this) {
				getStateHandler().onCompleteAuthUser(mImpl.getLicensee().getLicensingState(), appCode, result);
			}
		}
	};

	/*
	 * Service lifecycle
	 */

	@Override
	public void onCreate() {
		// The steps run in this order: collaborators first, then listeners, then initialize, so
		// the first state change already reaches both listeners.
		trace("onCreate >>");
		super.onCreate();
		// new Handler() binds to the current thread's looper, which is the main thread for a
		// service callback.
		mServiceHandler = new Handler();
		mImpl = new CallControllerImpl(this);
		mStub = new CallControllerStub(this);
		mStateNotificationManager = new ServiceStateNotificationManager();
		// The notification is prepared before any state change, because the manager updates it
		// from onChangeServiceState.
		mStateNotificationManager.initNotification(NotificationId,
				mImpl.getConfig().getString(Configurations.DefaultNotificationName));
		mServiceStateListeners.add(mImpl.getNotifier());
		mServiceStateListeners.add(mStateNotificationManager);

		// No client calls initialize, so the service brings itself up.
		initialize();
		// If the manager has no notification, the service never calls startForeground and runs as
		// a background service.
		Notification notification = mStateNotificationManager.getNotification();
		if (notification != null) {
			startForeground(NotificationId, notification);
		}
		trace("onCreate <<");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any start request arriving in another state leaves the service as it is.
		trace("onStartCommand");
		// A start after a cleanup finds the service down and brings it up again.
		if (mServiceState == ServiceState.SERVICE_DOWN) {
			initialize();
		}
		// START_STICKY asks the system to recreate the service after it is killed; onCreate then
		// runs initialize again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		trace("onBind");
		// Every client binds to the same stub, so all of them share one state machine.
		return mStub;
	}

	@Override
	public void onDestroy() {
		trace("onDestroy >>");
		// The impl cleans up before the notification manager, so the last state steps can still
		// update the notification.
		mImpl.cleanupService(Result.SUCCESSFUL);
		mStateNotificationManager.cleanup(this);
		super.onDestroy();
		trace("onDestroy <<");
	}

	/*
	 * State machine
	 */

	ServiceState getServiceState() {
		// A plain volatile read; the state may change right after it returns because the monitor
		// is not held.
		return mServiceState;
	}

	/**
	 * The handler is looked up on every call, so a request or event made after a state change
	 * reaches the new state's handler.
	 */
	private IStateHandler getStateHandler() {
		return mImpl.getStateHandler(mServiceState);
	}

	/**
	 * Leaves the current state, enters next and tells the listeners. A change asked for meanwhile
	 * is queued, so the listeners see every step in order.
	 */
	synchronized void setServiceState(ServiceState next, Result reason) {
		// Every request is enqueued first, even when no change is running, so one loop handles
		// both the direct and the nested case.
		trace("setServiceState >> " + mServiceState + " -> " + next + " (" + reason + ")");
		mNextStates.add(next);
		mNextReasons.add(reason);
		// This branch is taken when leave, enter or a listener inside changeServiceState calls
		// back on the same thread. For example, if entering CONFIGURING asks for READY, READY
		// waits here and runs only after the CONFIGURING listeners have all been told.
		if (mChangingState) {
			trace("setServiceState << queued");
			return;
		}
		mChangingState = true;
		try {
			while (!mNextStates.isEmpty()) {
				// The state and its reason are polled together; the loop also runs any step queued
				// during this one, until the queue is empty.
				changeServiceState(mNextStates.poll(), mNextReasons.poll());
			}
		} finally {
			// After a handler threw, the steps it queued are dropped rather than run by the next call.
			mNextStates.clear();
			mNextReasons.clear();
			mChangingState = false;
		}
		trace("setServiceState <<");
	}

	private void changeServiceState(ServiceState next, Result reason) {
		// previous is captured before the write; leave, enter and the listeners all need it.
		final ServiceState previous = mServiceState;
		trace("changeServiceState " + previous + " -> " + next);
		// leave runs while mServiceState still holds the old state, and enter runs after it is
		// updated. A handler that calls back into the service during enter therefore already
		// reaches the new state's handler.
		mImpl.getStateHandler(previous).leave(next);
		mServiceState = next;
		// Even when next equals previous, the handler is left and entered again and the listeners
		// are notified.
		mImpl.getStateHandler(next).enter(previous);

		// A failure the registration asked to skip reaches the clients as SUCCESSFUL.
		if (next == ServiceState.REGISTRATION_FAILED && mReasonSkipInFailure != null) {
			trace("changeServiceState skip reason " + reason);
			reason = Result.SUCCESSFUL;
			mReasonSkipInFailure = null;
		} else if (next == ServiceState.READY) {
			// Reaching READY drops a skip request that went unused, so a later, unrelated failure
			// is reported with its real reason.
			mReasonSkipInFailure = null;
		}
		// Listeners run after enter, so whatever they read from the service reflects the new
		// state.
		for (ServiceStateListener listener : mServiceStateListeners) {
			listener.onChangeServiceState(this, previous, next, reason);
		}
	}

	/**
	 * Moves to the state that matches the SIP session and service.
	 */
	synchronized void updateServiceState(Result reason) {
		// Derives the state from the Supree session instead of from the current handler, and is
		// used to resynchronize after session events.
		trace("updateServiceState");
		final Supree supree = mImpl.getSupree();
		ServiceState next;
		// An active call state wins; the controller state is consulted only when the call state
		// matches none of these cases.
		switch (supree.getCallState()) {
		case OUTGOING:
			next = ServiceState.CALLING;
			break;
		case OUTGOING_RINGING:
			next = ServiceState.CALLING_RINGBACK;
			break;
		case INCOMING:
			next = ServiceState.RINGING;
			break;
		case CONNECTED:
		case TRANSFERING:
			// CONNECTED and TRANSFERING share one mapping; the established state depends on the
			// audio direction and on the current state, so an ongoing call can keep a state such
			// as hold.
			next = CallControllerImpl.getEstablishedState(mImpl.getAudioDirection(), mServiceState);
			break;
		case DISCONNECTING:
			next = ServiceState.DISCONNECTING;
			break;
		default:
			// With no active call: IDLE maps to READY, STARTING to CONFIGURING, and every other
			// controller state to REGISTRATION_FAILED.
			switch (supree.getControllerState()) {
			case IDLE:
				next = ServiceState.READY;
				break;
			case STARTING:
				next = ServiceState.CONFIGURING;
				break;
			default:
				next = ServiceState.REGISTRATION_FAILED;
				break;
			}
			break;
		}
		// Goes through the queue, so a call from inside a handler is deferred like any other
		// nested change.
		setServiceState(next, reason);
	}

	/**
	 * Collapses many service states into the coarser controller state that clients see. For
	 * example, FORCE_STOPPING and AUTHENTICATING_USER both report STARTING, and READY and every
	 * call state fall to IDLE.
	 */
	CallConstants.ControllerState getCallControllerState(ServiceState state) {
		switch (state) {
		case SERVICE_DOWN:
		case NETWORK_DOWN:
			return CallConstants.ControllerState.INIT;
		case AUTHENTICATING_AT_INITIALIZATION:
		case CONFIGURING:
		case FORCE_STOPPING:
		case AUTHENTICATING_USER:
			return CallConstants.ControllerState.STARTING;
		case REGISTRATION_FAILED:
			return CallConstants.ControllerState.FAILED;
		case STOPPING_TO_CLEANUP:
		case STOPPED:
			return CallConstants.ControllerState.STOPPED;
		default:
			return CallConstants.ControllerState.IDLE;
		}
	}

	/**
	 * Maps service states to the call state reported to clients. AUTHENTICATING_AT_CALL already
	 * reports OUTGOING, and every state not listed, including READY, reports IDLE.
	 */
	CallConstants.CallState getCallState(ServiceState state) {
		switch (state) {
		case AUTHENTICATING_AT_CALL:
		case CALLING:
			return CallConstants.CallState.OUTGOING;
		case CALLING_RINGBACK:
			return CallConstants.CallState.OUTGOING_RINGING;
		case RINGING:
			return CallConstants.CallState.INCOMING;
		case ANSWERING_ATENDANT:
		case ANSWERING_RECORDING:
		case ANSWERING_END:
			return CallConstants.CallState.ANSWERING;
		case ONCALL:
		case ONCALL_RECORDING:
			return CallConstants.CallState.CONNECTED;
		case ONHOLD:
			return CallConstants.CallState.ONHOLD;
		case ONHELD:
			return CallConstants.CallState.ONHELD;
		case IN3GCALL:
			return CallConstants.CallState.IN3GCALL;
		case DISCONNECTING:
			return CallConstants.CallState.DISCONNECTING;
		case DISCONNECTED:
			return CallConstants.CallState.DISCONNECTED;
		case ACCEPTING:
			return CallConstants.CallState.ACCEPTING;
		case REQUESTING:
			return CallConstants.CallState.REQUESTING;
		default:
			return CallConstants.CallState.IDLE;
		}
	}

	/**
	 * Timers of TimerHandler.
	 */
	synchronized void handleMessage(Message msg) {
		// Each timer goes to the handler of the state current when it fires, so a timer outliving
		// its state reaches the new state's handler.
		trace("handleMessage (" + msg.what + ")");
		switch (msg.what) {
		case TimerHandler.OnReinitializationId:
			getStateHandler().onReinitialization();
			break;
		case TimerHandler.OnSessionRingingExpiredId:
			getStateHandler().onSessionRingingExpired();
			break;
		case TimerHandler.OnCompleteAnswerRecordingId:
			getStateHandler().onCompleteAnsweringRecording();
			break;
		case TimerHandler.OnCompleteOnCallRecordingId:
			getStateHandler().onCompleteOnCallRecording();
			break;
		case TimerHandler.OnCompleteBusyToneId:
			getStateHandler().onCompleteBusyTone();
			break;
		// The keep-alive re-arms itself with the configured interval only while notifyStillAlive
		// returns true; the first false stops the polling.
		case TimerHandler.OnClientKeepAliveId:
			// Polled again only while the media client answers.
			if (mImpl.getNotifier().notifyStillAlive()) {
				mImpl.getTimer().start(TimerHandler.OnClientKeepAliveId,
						mImpl.getConfig().getInt(Configurations.ClientKeepAliveInterval));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false when Handler.postDelayed fails, for example when the looper is quitting, in
	 * which case the runnable never runs.
	 */
	boolean post(Runnable r, long delayMillis) {
		return mServiceHandler.postDelayed(r, delayMillis);
	}

	/**
	 * Builds a deferred state change for post. state and reason are captured when the runnable is
	 * created, not when it runs.
	 */
	Runnable createChangeStateCleanupHandler(final ServiceState state, final Result reason) {
		return new Runnable() {
			@Override
			public void run() {
				setServiceState(state, reason);
			}
		};
	}

	/*
	 * Registration support (RegisterThread and the impl)
	 */

	String getOptionsRespondMprId() {
		return mOptionsRespondMprId;
	}

	void setOptionsRespondMprId(String mprId) {
		trace("setOptionsRespondMprId");
		// The flag is computed from the raw argument before it is normalized, so null and "" both
		// set it to true.
		mIsEmptyMprId = (mprId == null || mprId.isEmpty());
		mOptionsRespondMprId = (mprId == null ? "" : mprId);
	}

	/**
	 * Clears only the id; the empty flag keeps its value until resetEmptyMprId is called.
	 */
	void resetOptionsRespondMprId() {
		mOptionsRespondMprId = "";
	}

	void resetEmptyMprId() {
		mIsEmptyMprId = false;
	}

	boolean isEmptyMprId() {
		return mIsEmptyMprId;
	}

	/**
	 * Arms the skip that changeServiceState applies on the next entry into REGISTRATION_FAILED.
	 */
	void setCallControllerReasonSkipInFailure(Result reason) {
		trace("setCallControllerReasonSkipInFailure " + reason);
		mReasonSkipInFailure = reason;
	}

	/*
	 * Requests of CallControllerStub
	 */

	void addListener(String sZID, IPCCallListener listener) {
		// Passes the current controller state along, so the notifier can give a newly added call
		// listener the state that was in force when it joined.
		mImpl.getNotifier().addListener(sZID, listener, getCallControllerState());
	}

	void removeListener(String sZID, IPCCallListener listener) {
		mImpl.getNotifier().removeListener(sZID, listener);
	}

	void addListener(String sZID, IPCMediaListener listener) {
		mImpl.getNotifier().addListener(sZID, listener);
	}

	void removeListener(String sZID, IPCMediaListener listener) {
		mImpl.getNotifier().removeListener(sZID, listener);
	}

	/**
	 * Brings the service up from SERVICE_DOWN; in any other state it is already up.
	 */
	synchronized Result initialize() {
		trace("initialize >>");
		// Both onCreate and onStartCommand call this method, so a second call while the service is
		// up returns INVALID_STATE without touching the impl.
		if (mServiceState != ServiceState.SERVICE_DOWN) {
			trace("initialize << Invalid state " + mServiceState);
			return Result.INVALID_STATE;
		}
		Result result = mImpl.initialize();
		if (result != Result.SUCCESSFUL) {
			// A failure is only logged; the result is returned to the caller, and onCreate ignores
			// it.
			Configurations.errorTrace(Tag, "initialize error " + result);
		}
		trace("initialize <<");
		return result;
	}

	synchronized void cleanup() {
		trace("cleanup");
		// Starts shutdown through the normal queue; the handler of STOPPING_TO_CLEANUP decides the
		// steps that follow.
		setServiceState(ServiceState.STOPPING_TO_CLEANUP, Result.SUCCESSFUL);
	}

	synchronized Result startRegister() {
		// Requests like this one have no logic of their own: the current state's handler decides
		// both the effect and the Result, for example rejecting a request that is invalid in that
		// state.
		return getStateHandler().startRegister();
	}

	synchronized Result stopRegister() {
		return getStateHandler().stopRegister();
	}

	Result changeActivityState(String sZID, CallConstants.Lifecycle state) {
		trace("changeActivityState id=" + sZID + ", state=" + state);
		return Result.SUCCESSFUL;
	}

	synchronized int setSipUnregisterAtStart(int value) {
		return getStateHandler().setSipUnregisterAtStart(value);
	}

	synchronized int setSipUnregisterAtStop(int value) {
		return getStateHandler().setSipUnregisterAtStop(value);
	}

	synchronized Result startAuthentication(String promotionCode) {
		return getStateHandler().startAuthentication(promotionCode);
	}

	synchronized Result startAuthentication() {
		// Same as the overload with an argument, but takes the promotion code from the
		// configuration.
		return getStateHandler().startAuthentication(mImpl.getConfig().getString(Configurations.PromotionCode));
	}

	synchronized Result abortAuthentication() {
		return getStateHandler().abortAuthentication();
	}

	synchronized Result answer(String callerTelNo) {
		return getStateHandler().answer(callerTelNo);
	}

	synchronized Result connect(String number, CallConstants.MediaType mediaType) {
		return getStateHandler().connect(number, mediaType);
	}

	synchronized void disconnect() {
		getStateHandler().disconnect();
	}

	synchronized int sendReInvite() {
		return getStateHandler().sendReInvite();
	}

	synchronized int startHold(int whichCall, int holdType) {
		return getStateHandler().startHold(whichCall, holdType);
	}

	synchronized int stopHold(int whichCall, int holdType) {
		return getStateHandler().stopHold(whichCall, holdType);
	}

	String getCurrentMediaDirection() {
		// Read straight from the session without the monitor, so the value may belong to a state
		// that is just changing.
		return mImpl.getSupree().getCurrentMediaDirection();
	}

	CallConstants.MediaType getCurrentMediaType() {
		return mImpl.getSupree().getCurrentMediaType();
	}

	CallConstants.MediaType getSetupMediaType() {
		return mImpl.getSupree().getSetupMediaType();
	}

	synchronized int accept() {
		// Goes to the session directly, bypassing the state handler, and converts the session's
		// Result to its int value.
		return mImpl.getSupree().accept().toValue();
	}

	synchronized int reject() {
		// The session call returns nothing here, so the result is always the value of SUCCESSFUL.
		mImpl.getSupree().reject();
		return Result.SUCCESSFUL.toValue();
	}

	synchronized int transferBlind(String strNumber) {
		return getStateHandler().transferBlind(strNumber);
	}

	synchronized int changeMedia(int mediaType, int direction) {
		return getStateHandler().changeMedia(mediaType, direction);
	}

	synchronized Result startRecordingAudio(String fullPath, int durationMillis) {
		return getStateHandler().startAudioRecording(fullPath, durationMillis);
	}

	Result sendDtmf(char dtmf) {
		// Not synchronized and not routed by state; the audio object alone decides whether a digit
		// can be sent now.
		return mImpl.getAudio().sendDtmf(dtmf);
	}

	synchronized Result muteMic(boolean on) {
		return getStateHandler().muteMic(on);
	}

	Result muteSpeaker(boolean on) {
		return mImpl.getAudio().muteSpeaker(on);
	}

	synchronized Result muteRingTone(boolean on) {
		return getStateHandler().muteRingtone(on);
	}

	synchronized void stopRecordingAudio() {
		getStateHandler().stopAudioRecording();
	}

	Result playAudioFile(boolean repeat, String fullPath) {
		// Tags the playback as application playing, so it is kept apart from other playback kinds
		// in the audio object.
		return mImpl.getAudio().startPlaying(repeat, fullPath, AudioPlaying.ApplicationPlaying.toValue());
	}

	void stopPlayAudioFile() {
		mImpl.getAudio().stopPlaying();
	}

	synchronized Result setSpeaker(CallConstants.AudioOutputDevice device) {
		return getStateHandler().changeSpeaker(device);
	}

	/**
	 * Days left until the trial expiry date, or -1 when there is none.
	 */
	int getRemainingTrialTerm() {
		final Licensee licensee = mImpl.getLicensee();
		final int year = licensee.getTrialExpiredYear();
		// A negative year marks that there is no trial expiry date.
		if (year < 0) {
			return -1;
		}
		Calendar expiry = Calendar.getInstance();
		// Calendar months are zero-based, hence the minus one. The time of day comes from
		// getInstance, so the expiry point falls at the current clock time on that day.
		expiry.set(year, licensee.getTrialExpiredMonth() - 1, licensee.getTrialExpiredDay());
		long millis = expiry.getTimeInMillis() - System.currentTimeMillis();
		// Integer division truncates toward zero. An expiry 36 hours ahead gives 1; one 12 hours
		// past gives 0; one 30 hours past gives -1.
		return (int) (millis / (24 * 60 * 60 * 1000L));
	}

	boolean isNetworkConnected() {
		return mImpl.getReceivers().isNetworkAvailable();
	}

	CallConstants.Network getCurrentNetwork() {
		return mImpl.getReceivers().getCurrentNetwork();
	}

	boolean isIn3GCall() {
		return mImpl.getReceivers().isIn3GCall();
	}

	boolean isVideoAvailable() {
		// Video availability depends only on the licensing state, not on the network or the
		// current call.
		return Capabilities.isVideoAvailable(mImpl.getLicensee().getLicensingState());
	}

	boolean isAudioOutputDeviceAvailable(CallConstants.AudioOutputDevice device) {
		// A Bluetooth speaker counts only while a Bluetooth audio device is connected.
		// OTHER_SPEAKER is never available, and every other device always is.
		if (device == CallConstants.AudioOutputDevice.BLUETOOTH_SPEAKER) {
			return isBluetoothAudioConnected();
		}
		return device != CallConstants.AudioOutputDevice.OTHER_SPEAKER;
	}

	String getExtensionNumber() {
		return mImpl.getSupree().getExtensionNumber();
	}

	String getExternalTelephoneNumber() {
		return mImpl.getSupree().getExternalTelephoneNumber();
	}

	synchronized String getRemoteTelephoneNumber() {
		return getStateHandler().getRemoteTelephoneNumber();
	}

	synchronized String getRemoteDisplayName() {
		return getStateHandler().getRemoteDisplayName();
	}

	synchronized CallConstants.MediaType getCallMediaType() {
		return getStateHandler().getMediaType();
	}

	boolean isLastCallConnected() {
		return mImpl.getSupree().isLastCallConnected();
	}

	CallConstants.CallDirection getLastCallConnectDirection() {
		return mImpl.getSupree().getLastCallConnectDirection();
	}

	CallConstants.CallDirection getLastCallDisconnectDirection() {
		return mImpl.getSupree().getLastCallDisconnectDirection();
	}

	String getLastRemoteTelephoneNumber() {
		return mImpl.getSupree().getLastRemoteTelephoneNumber();
	}

	String getLastRemoteDisplayName() {
		return mImpl.getSupree().getLastRemoteDisplayName();
	}

	CallConstants.MediaType getLastMediaType() {
		return mImpl.getSupree().getLastMediaType();
	}

	String getLocalAddress() {
		return mImpl.getLocalAddress();
	}

	CallConstants.CallState getCallState() {
		// Derived from the service state, not from the session, so it matches what the state
		// listeners last reported.
		return getCallState(mServiceState);
	}

	CallConstants.ControllerState getCallControllerState() {
		return getCallControllerState(mServiceState);
	}

	int getChangeMediaState() {
		return mImpl.getSupree().getChangeMediaState();
	}

	CallConstants.AudioCodecType getAudioCodec() {
		return mImpl.getAudio().getCurrentCodec();
	}

	int getMissedCallCount() {
		return mImpl.getSupree().getMissedCallCount();
	}

	int getMissedCall(int index, String[] strDateTime, String[] strUser, String[] strHost, String[] strDisplayName) {
		return mImpl.getSupree().getMissedCall(index, strDateTime, strUser, strHost, strDisplayName);
	}

	void clearMissedCall() {
		mImpl.getSupree().clearMissedCall();
	}

	boolean isAudioRecording() {
		return mImpl.getAudio().isFileRecording();
	}

	boolean isAudioFilePlaying() {
		return mImpl.getAudio().isFilePlaying();
	}

	synchronized boolean isMicMute() {
		return getStateHandler().isMicMute();
	}

	/**
	 * True while an incoming call rings without its ring tone.
	 */
	boolean isRingToneMute() {
		// Outside RINGING the result is always false. In RINGING it is true while any tone other
		// than RT plays, or none at all.
		return mServiceState == ServiceState.RINGING
				&& mImpl.getTone().getCurrentTone() != TonePlayer.Tone.RT;
	}

	CallConstants.AudioOutputDevice getCurrentSpeakerDevice() {
		return mImpl.getAudio().getCurrentSpeaker();
	}

	CallConstants.AudioInputDevice getCurrentMicDevice() {
		return mImpl.getAudio().getCurrentMic();
	}

	/** Seconds; the configuration holds milliseconds. */
	int getRingingTerm() {
		// Integer division drops the remainder: 1500 ms in the configuration gives 1 second.
		return mImpl.getConfig().getInt(Configurations.RingingTerm) / 1000;
	}

	boolean getAnsweringMode() {
		return mImpl.getConfig().getBoolean(Configurations.AnsweringMode);
	}

	/** Seconds; the configuration holds milliseconds. */
	int getAnsweringRecordTerm() {
		return mImpl.getConfig().getInt(Configurations.AnsweringRecordTerm) / 1000;
	}

	synchronized Result setDtmfParam() {
		return getStateHandler().setDtmfParam();
	}

	Result setAnsweringMode(boolean answeringMode) {
		// Setters like this one only write the configuration key and always return SUCCESSFUL.
		// Whether the value reaches a running session depends on where the impl reads it.
		mImpl.getConfig().setBoolean(Configurations.AnsweringMode, answeringMode);
		return Result.SUCCESSFUL;
	}

	Result setRingingTerm(int millis) {
		mImpl.getConfig().setInt(Configurations.RingingTerm, millis);
		return Result.SUCCESSFUL;
	}

	Result setAnsweringRecordTerm(int millis) {
		mImpl.getConfig().setInt(Configurations.AnsweringRecordTerm, millis);
		return Result.SUCCESSFUL;
	}

	String getVideoFilePath() {
		return mImpl.getConfig().getString(Configurations.VideoFilePath);
	}

	int getVideoResourceId() {
		return mImpl.getConfig().getInt(Configurations.VideoResourceId);
	}

	Result setVideoSource(String path, int resourceId) {
		mImpl.getConfig().setString(Configurations.VideoFilePath, path);
		mImpl.getConfig().setInt(Configurations.VideoResourceId, resourceId);
		return Result.SUCCESSFUL;
	}

	Result setBitrateNum(int bitrate) {
		mImpl.getConfig().setInt(Configurations.bitrate, bitrate);
		return Result.SUCCESSFUL;
	}

	Result setFrameRateNum(int frameRate) {
		mImpl.getConfig().setInt(Configurations.frameRate, frameRate);
		return Result.SUCCESSFUL;
	}

	Result setResolutionNum(String resolution) {
		mImpl.getConfig().setString(Configurations.resolution, resolution);
		return Result.SUCCESSFUL;
	}

	String getRingTonePath() {
		return mImpl.getConfig().getString(Configurations.RingTonePath);
	}

	Result setRingTonePath(String path) {
		mImpl.getConfig().setString(Configurations.RingTonePath, path);
		return Result.SUCCESSFUL;
	}

	boolean isNgn() {
		return mImpl.getConfig().getBoolean(Configurations.IsNgn);
	}

	Result setNgn(boolean ngn) {
		mImpl.getConfig().setBoolean(Configurations.IsNgn, ngn);
		return Result.SUCCESSFUL;
	}

	Result setPushNotifyOnOff(boolean onOff) {
		mImpl.getConfig().setBoolean(Configurations.PushNotifyOnOff, onOff);
		return Result.SUCCESSFUL;
	}

	Result setUseSettingMobileNetwork(boolean value) {
		mImpl.getConfig().setBoolean(Configurations.UseMobileNetwork, value);
		return Result.SUCCESSFUL;
	}

	boolean useSettingMobileNetwork() {
		return mImpl.getConfig().getBoolean(Configurations.UseMobileNetwork);
	}

	Result setSipLogCollect(boolean on) {
		mImpl.getConfig().setBoolean(Configurations.SipLogCollect, on);
		// Unlike the plain setters, the setting is also pushed to the running session at once.
		mImpl.getSupree().setSipLogCollect(on);
		return Result.SUCCESSFUL;
	}

	boolean isSipLogCollectOn() {
		return mImpl.getConfig().getBoolean(Configurations.SipLogCollect);
	}

	CallConstants.LicenseState getLicensingState() {
		return mImpl.getLicensee().getLicensingState();
	}

	String getPushServerURL() {
		return mImpl.getConfig().getString(Configurations.PushServerURL);
	}

	String getAuthenticationServerURL() {
		return mImpl.getConfig().getString(Configurations.AuthenticationServerURL);
	}

	String getMprId() {
		return mImpl.getConfig().getString(Configurations.PanaMprId);
	}

	/** Read from the provider: RegisterThread writes it there directly. */
	String getHashKey() {
		// Reads the settings provider, not the in-memory configuration, with "" as the default;
		// the cast assumes a String is stored under this key.
		return (String) Configurations.loadSettingInfo(this, Configurations.PanaHash, "");
	}

	String getAuthServerMessage() {
		return mImpl.getConfig().getString(Configurations.AuthServerMessage);
	}

	Result setAuthServerMessage(String message) {
		mImpl.getConfig().setString(Configurations.AuthServerMessage, message);
		return Result.SUCCESSFUL;
	}

	String getTrialExpiredDate() {
		return mImpl.getLicensee().getTrialExpiredDate();
	}

	void setPendingNotification(String sZID) {
		mStateNotificationManager.setPendingIntentHostName(this, sZID);
	}

	String getVideoCapability() {
		return mImpl.getConfig().getString(Configurations.MediaCapability);
	}

	int getBitrateNum() {
		return mImpl.getConfig().getInt(Configurations.bitrate);
	}

	int getFrameRateNum() {
		return mImpl.getConfig().getInt(Configurations.frameRate);
	}

	String getResolutionNum() {
		return mImpl.getConfig().getString(Configurations.resolution);
	}

	String getSipServer() {
		return mImpl.getConfig().getString(Configurations.Server);
	}

	String getLastConnectivityType() {
		return mImpl.getConfig().getString(Configurations.LastConnectivityType);
	}

	String getSipServer2() {
		return mImpl.getConfig().getString(Configurations.Server2);
	}

	String getSipServiceDomain() {
		return mImpl.getConfig().getString(Configurations.ServiceDomain);
	}

	String getSipNumber() {
		return mImpl.getConfig().getString(Configurations.SipExtension);
	}

	String getSipDomain() {
		return mImpl.getConfig().getString(Configurations.SipDomain);
	}

	String getSipUser() {
		return mImpl.getConfig().getString(Configurations.SipUser);
	}

	String getSipPassword() {
		return mImpl.getConfig().getString(Configurations.SipPassword);
	}

	Result setNgnExtensionNumber(String extensionNumber) {
		mImpl.getConfig().setString(Configurations.NgnExtension, extensionNumber);
		return Result.SUCCESSFUL;
	}

	Result setPushServerURL(String url) {
		mImpl.getConfig().setString(Configurations.PushServerURL, url);
		return Result.SUCCESSFUL;
	}

	Result setAuthenticationServerURL(String url) {
		mImpl.getConfig().setString(Configurations.AuthenticationServerURL, url);
		return Result.SUCCESSFUL;
	}

	Result setPrivatePolicyServerURL(String url) {
		mImpl.getConfig().setString(Configurations.PrivatePolicyServerURL, url);
		return Result.SUCCESSFUL;
	}

	String getPrivatePolicyServerURL() {
		return mImpl.getConfig().getString(Configurations.PrivatePolicyServerURL);
	}

	Result setIsPrivatePolicyAcceptedValueSent(boolean isSent) {
		mImpl.getConfig().setBoolean(Configurations.IsPrivatePolicyAcceptedValueSent, isSent);
		return Result.SUCCESSFUL;
	}

	/** Read from the provider: RegisterThread writes it there directly. */
	boolean isPrivatePolicyAcceptedValueSent() {
		// Unboxing the stored Boolean, with false as the default when nothing is stored.
		return (Boolean) Configurations.loadSettingInfo(this, Configurations.IsPrivatePolicyAcceptedValueSent, false);
	}

	Result setPrivatePolicyAcceptedTime(String acceptedTime) {
		mImpl.getConfig().setString(Configurations.PrivatePolicyAcceptedTime, acceptedTime);
		return Result.SUCCESSFUL;
	}

	String getPrivatePolicyAcceptedTime() {
		return mImpl.getConfig().getString(Configurations.PrivatePolicyAcceptedTime);
	}

	Result setAppVersion(String version) {
		mImpl.getConfig().setString(Configurations.AppVersion, version);
		return Result.SUCCESSFUL;
	}

	String getAppVersion() {
		return mImpl.getConfig().getString(Configurations.AppVersion);
	}

	Result setSipServer(String server) {
		mImpl.getConfig().setString(Configurations.Server, server);
		return Result.SUCCESSFUL;
	}

	Result setSipServer2(String server) {
		mImpl.getConfig().setString(Configurations.Server2, server);
		return Result.SUCCESSFUL;
	}

	Result setSipServiceDomain(String domain) {
		mImpl.getConfig().setString(Configurations.ServiceDomain, domain);
		return Result.SUCCESSFUL;
	}

	Result setLastConnectivityType(String connectivityType) {
		mImpl.getConfig().setString(Configurations.LastConnectivityType, connectivityType);
		return Result.SUCCESSFUL;
	}

	Result setMajorVersion(String version) {
		mImpl.getConfig().setString(Configurations.MajorVersion, version);
		return Result.SUCCESSFUL;
	}

	Result setMinorVersion(String version) {
		mImpl.getConfig().setString(Configurations.MinorVersion, version);
		return Result.SUCCESSFUL;
	}

	Result setSipNumber(String number) {
		mImpl.getConfig().setString(Configurations.SipExtension, number);
		return Result.SUCCESSFUL;
	}

	Result setSipDomain(String domain) {
		mImpl.getConfig().setString(Configurations.SipDomain, domain);
		return Result.SUCCESSFUL;
	}

	Result setSipUser(String user) {
		mImpl.getConfig().setString(Configurations.SipUser, user);
		return Result.SUCCESSFUL;
	}

	Result setSipPassword(String password) {
		mImpl.getConfig().setString(Configurations.SipPassword, password);
		return Result.SUCCESSFUL;
	}

	Result setSipLocalPort(int port) {
		mImpl.getConfig().setInt(Configurations.SipLocalPort, port);
		return Result.SUCCESSFUL;
	}

	Result setSipServerPort(int port) {
		mImpl.getConfig().setInt(Configurations.SipServerPort, port);
		return Result.SUCCESSFUL;
	}

	Result setSipServerPort2(int port) {
		mImpl.getConfig().setInt(Configurations.SipServerPort2, port);
		return Result.SUCCESSFUL;
	}

	Result setSipRegisterExpireTimer(int second) {
		mImpl.getConfig().setInt(Configurations.SipRegisterExpireTimer, second);
		return Result.SUCCESSFUL;
	}

	String getNgnExtensionNumber() {
		return mImpl.getConfig().getString(Configurations.NgnExtension);
	}

	boolean isEchoCancellerAvailable() {
		return mImpl.getConfig().getBoolean(Configurations.EchoCancellerAvailable);
	}

	Result setEchoCancellerAvailable(boolean available) {
		mImpl.getConfig().setBoolean(Configurations.EchoCancellerAvailable, available);
		return Result.SUCCESSFUL;
	}

	Result setEchoCancellerType(CallConstants.EchoCancellerType type) {
		// The enum is stored as its int value; getEchoCancellerType converts it back with valueOf.
		mImpl.getConfig().setInt(Configurations.EchoCancellerType, type.toValue());
		return Result.SUCCESSFUL;
	}

	CallConstants.EchoCancellerType getEchoCancellerType() {
		return CallConstants.EchoCancellerType.valueOf(mImpl.getConfig().getInt(Configurations.EchoCancellerType));
	}

	Result setEchoCancellerLevel(int level) {
		mImpl.getConfig().setInt(Configurations.EchoCancellerLevel, level);
		return Result.SUCCESSFUL;
	}

	int getEchoCancellerLevel() {
		return mImpl.getConfig().getInt(Configurations.EchoCancellerLevel);
	}

	Result setServiceType(int serviceType) {
		mImpl.getConfig().setInt(Configurations.ServiceType, serviceType);
		return Result.SUCCESSFUL;
	}

	Result setUriScheme(int type) {
		mImpl.getConfig().setInt(Configurations.UriScheme, type);
		return Result.SUCCESSFUL;
	}

	Result setTlsCertFileName(String name) {
		mImpl.getConfig().setString(Configurations.TlsCertFileName, name);
		return Result.SUCCESSFUL;
	}

	Result setTlsCertPass(String pass) {
		mImpl.getConfig().setString(Configurations.TlsCertPass, pass);
		return Result.SUCCESSFUL;
	}

	Result setTlsCertFormatType(int type) {
		mImpl.getConfig().setInt(Configurations.TlsCertFormatType, type);
		return Result.SUCCESSFUL;
	}

	Result enableAudioCodecG722(boolean flag) {
		mImpl.getConfig().setBoolean(Configurations.isCheckedG722, flag);
		return Result.SUCCESSFUL;
	}

	Result enableAudioCodecG729(boolean flag) {
		mImpl.getConfig().setBoolean(Configurations.isCheckedG729, flag);
		return Result.SUCCESSFUL;
	}

	/**
	 * Stores the DTMF type; a registered service registers again with it.
	 */
	synchronized Result updateDtmf(int dtmfType) {
		final Configurations config = mImpl.getConfig();
		// The configuration is written before the state check, so the new type is kept even when
		// no update is sent or the update fails.
		config.setInt(Configurations.DTMFType, dtmfType);
		// Outside READY nothing is sent, and the method reports SUCCESSFUL; the stored value is
		// used later.
		if (mServiceState != ServiceState.READY) {
			return Result.SUCCESSFUL;
		}
		return mImpl.getSupree().updateDtmf(mImpl.getLocalAddress(), dtmfType,
				config.getString(Configurations.SipExtension));
	}

	/**
	 * Stores the DTMF type and codecs; a registered service registers again with them.
	 */
	synchronized Result updateAudioSetting(int dtmfType, boolean isCheckedG722, boolean isCheckedG729) {
		final Configurations config = mImpl.getConfig();
		config.setInt(Configurations.DTMFType, dtmfType);
		config.setBoolean(Configurations.isCheckedG722, isCheckedG722);
		config.setBoolean(Configurations.isCheckedG729, isCheckedG729);
		if (mServiceState != ServiceState.READY) {
			return Result.SUCCESSFUL;
		}
		// Sends the new codec flags and DTMF type together with the other media settings, which
		// are read from the configuration at this moment.
		return mImpl.getSupree().updateCodec(mImpl.getLocalAddress(),
				mImpl.getLicensee().getLicensingState(),
				isNgn(),
				config.getBoolean(Configurations.IsQvgaOnly),
				getMediaTransport(),
				config.getInt(Configurations.MediaCrypto),
				isCheckedG722, isCheckedG729,
				config.getBoolean(Configurations.UseVideoCall),
				dtmfType,
				config.getString(Configurations.SipExtension));
	}

	Result setUseVideoCall(boolean videoCall) {
		mImpl.getConfig().setBoolean(Configurations.UseVideoCall, videoCall);
		return Result.SUCCESSFUL;
	}

	Result setMediaTransport(CallConstants.MediaTransport transport) {
		mImpl.getConfig().setInt(Configurations.MediaTransport, transport.toValue());
		return Result.SUCCESSFUL;
	}

	Result setMediaCrypto(CallConstants.MediaCrypto crypto) {
		mImpl.getConfig().setInt(Configurations.MediaCrypto, crypto.toValue());
		return Result.SUCCESSFUL;
	}

	CallConstants.MediaTransport getMediaTransport() {
		return CallConstants.MediaTransport.valueOf(mImpl.getConfig().getInt(Configurations.MediaTransport));
	}

	CallConstants.MediaCrypto getMediaCrypto() {
		return CallConstants.MediaCrypto.valueOf(mImpl.getConfig().getInt(Configurations.MediaCrypto));
	}

	int getServiceType() {
		return mImpl.getConfig().getInt(Configurations.ServiceType);
	}

	int getUriScheme() {
		return mImpl.getConfig().getInt(Configurations.UriScheme);
	}

	String getCertFileName() {
		return mImpl.getConfig().getString(Configurations.TlsCertFileName);
	}

	String getCertPass() {
		return mImpl.getConfig().getString(Configurations.TlsCertPass);
	}

	int getCertFormatType() {
		return mImpl.getConfig().getInt(Configurations.TlsCertFormatType);
	}

	boolean isAudioCodecG722Enabled() {
		return mImpl.getConfig().getBoolean(Configurations.isCheckedG722);
	}

	boolean isAudioCodecG729Enabled() {
		return mImpl.getConfig().getBoolean(Configurations.isCheckedG729);
	}

	int getSettingDtmfType() {
		return mImpl.getConfig().getInt(Configurations.DTMFType);
	}

	void setSettingDtmfType(int dtmfType) {
		mImpl.getConfig().setInt(Configurations.DTMFType, dtmfType);
	}

	int getSipLocalPort() {
		return mImpl.getConfig().getInt(Configurations.SipLocalPort);
	}

	int getSipServerPort() {
		return mImpl.getConfig().getInt(Configurations.SipServerPort);
	}

	int getSipServerPort2() {
		return mImpl.getConfig().getInt(Configurations.SipServerPort2);
	}

	int getSipRegisterExpireTimer() {
		return mImpl.getConfig().getInt(Configurations.SipRegisterExpireTimer);
	}

	synchronized void onSessionIdle(int resultCode) {
		// The int code from the session is turned back into a Result before the handler sees it.
		getStateHandler().onSessionIdle(Result.valueOf(resultCode));
	}

	void setDeviceToken(String token) {
		mImpl.getConfig().setString(Configurations.DeviceToken, token);
	}

	void setPushURL(String url) {
		mImpl.getConfig().setString(Configurations.PushServerURL, url);
	}

	void setAuthURL(String url) {
		mImpl.getConfig().setString(Configurations.AuthenticationServerURL, url);
	}

	/** Sends the push setting to the server without registering again. */
	synchronized void notifyChangePushSetting() {
		// Starts the session with a flag that asks for the push registration only.
		mImpl.startupSupree(RegisterThread.FLAG_NONE_REGISTER_PUSH_ONLY);
	}

	void refreshService() {
		mImpl.getSupree().refreshService();
	}

	void refreshServiceWhenPushIncoming() {
		// Uses the DTMF type and extension from the configuration together with the current local
		// address to restart service on an incoming push.
		mImpl.getSupree().startServicePush(mImpl.getLocalAddress(), mImpl.getConfigDTMFType(),
				mImpl.getConfig().getString(Configurations.SipExtension));
	}

	/** Authenticates again, without registering, once the licence date has passed. */
	synchronized void checkLicenseTimer() {
		// Does nothing unless RegisterThread reports that the stored licence has expired;
		// otherwise a run with the authentication-only flag is started.
		if (RegisterThread.isLicenseExpired(this)) {
			mImpl.startupSupree(RegisterThread.FLAG_NONE_REGISTER_AUTH_ONLY);
		}
	}

	/**
	 * Milliseconds until the licence date the authentication server gave; 0 when there is none.
	 */
	long getCheckLicenseDelay() {
		// A missing or malformed date fails to parse and yields 0. A date already past yields a
		// negative delay, because no clamping is done.
		String licenseDate = (String) Configurations.loadSettingInfo(this, Configurations.LicenseDate, "");
		try {
			// A new SimpleDateFormat is built on each call, so no formatter state is shared
			// between threads. The Z letter takes the numeric offset written in the string.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(licenseDate).getTime()
					- System.currentTimeMillis();
		} catch (ParseException e) {
			return 0;
		}
	}

	boolean isSipServerRemote() {
		// Written as "remote".equals(...), so a null value in the configuration gives false
		// instead of throwing.
		return "remote".equals(mImpl.getConfig().getString(Configurations.LastConnectivityType));
	}

	boolean isIgnorableRegisterFailure() {
		return mImpl.getSupree().isIgnorableRegisterFailure();
	}

	String getSupreeServiceState() {
		return mImpl.getSupree().getSupreeServiceState();
	}

	synchronized void stopSupreeUnregister() {
		// Stops the session under the monitor, so it cannot interleave with a state handler using
		// the session.
		mImpl.stopSupree();
	}

	synchronized void startSupreeUnregister() {
		// Starts the session with no special flag, that is, with normal registration.
		mImpl.startupSupree(RegisterThread.FLAG_NONE);
	}

	int getCurrentDtmfType() {
		return mImpl.getSupree().getCurrentDtmfType();
	}

	boolean isBluetoothAudioConnected() {
		return mImpl.getBluetoothController().isBlueToothDeviceConnected();
	}

	void notifyAppInForeground(boolean isForeground) {
		// Only records the foreground flag in the configuration; no state handler is told.
		mImpl.getConfig().setBoolean(Configurations.AppInForeground, isForeground);
	}
}
