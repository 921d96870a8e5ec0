/*
 * Wraps the SupreeEmbedded library for one SIP service and its single session, and turns the
 * library's integer codes into Result values through getErrorCode. Calls are expected in this
 * order: initialize, then createService (which also creates the session), then setupParameters and
 * setMediaCapabilities, then one of the startService variants. After that, connect, accept, reject
 * and the query methods work on the session, and stopService, deleteService and cleanup tear
 * things down. Many methods lock on the library object so that a state check and the library calls
 * after it are not interleaved with another thread. Handles of -1 mean no service or session, and
 * several fields cache remote-party details between calls.
 */
package jp.co.brarara.callcontroller;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.co.brarara.callcontroller.CallConstants.CallDirection;
import jp.co.brarara.callcontroller.CallConstants.CallState;
import jp.co.brarara.callcontroller.CallConstants.ControllerState;
import jp.co.brarara.callcontroller.CallConstants.LicenseState;
import jp.co.brarara.callcontroller.CallConstants.MediaTransport;
import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.CallConstants.Result;
import jp.co.brarara.supree.SupreeEmbedded;
import jp.co.brarara.supree.SupreeEmbedded.MediaCapabilities;

class Supree {
	/**
	 * Log tag joins the class name with this object's hash code, so traces from separate wrapper
	 * instances can be told apart.
	 */
	private final String Tag = getClass().getSimpleName() + " " + hashCode();
	/**
	 * Obtained from SupreeEmbedded.getInstance() and also used as the monitor for every
	 * synchronized block in this class.
	 */
	private final SupreeEmbedded mSupree;
	/**
	 * Library handle of the service, or -1 while none exists; createService sets it, and
	 * deleteService and cleanup reset it. Many guards test for a value greater than 0 rather than
	 * for -1, so those guards also treat a handle of 0 as absent.
	 */
	private int mServiceId;
	/**
	 * Handle of the one session created together with the service, or -1 for none. Session methods
	 * test for a value of at least 0, so 0 counts as a valid session there.
	 */
	private int mSessionId;
	/**
	 * Port handed to acceptMediaTypesApplication when a call is accepted; nothing in this class
	 * changes it.
	 */
	private int applicationMediaUserPort = 5060;
	/**
	 * Media type of the latest call placed by connect or set through setCurrentMediaType. It stays
	 * null until one of them runs.
	 */
	private MediaType mCurrentMediaType;
	/**
	 * Becomes true only after a successful initialize and is cleared only by cleanup; most guards
	 * refuse to work while it is false.
	 */
	private boolean mInitialized;
	/**
	 * Last call's remote number, supplied by callers through the setter; the start methods and
	 * cleanup reset it to an empty string.
	 */
	private String mLastRemoteTelephoneNumber;
	/**
	 * Number dialled by the latest successful connect, or set by setCurrentRemoteTelephoneNumber;
	 * getRemoteTelephoneNumber returns it while the session is in state 0.
	 */
	private String mCurrentRemoteTelephoneNumber;
	private String mLastRemoteDisplayName;
	private MediaType mLastMediaType;

	/**
	 * Leaves the wrapper uninitialized, with no service, no session and an empty call history, so
	 * initialize must run before anything else.
	 */
	Supree() {
		trace("Supree");
		mServiceId = -1;
		mSessionId = -1;
		mSupree = SupreeEmbedded.getInstance();
		mInitialized = false;
		mLastRemoteTelephoneNumber = "";
		mCurrentRemoteTelephoneNumber = "";
		mLastRemoteDisplayName = "";
		mLastMediaType = MediaType.OTHER_MEDIA;
	}

	private void trace(String pTraceString) {
		Configurations.trace(Tag, pTraceString);
	}

	/**
	 * Binds the Android context, initializes the library and installs the callback. A null
	 * callback fails before any library call. A second call on an already initialized wrapper
	 * returns INVALID_STATE without touching the library. If library initialization fails, the
	 * callback and log level are not set and mInitialized stays false, so the call can be retried.
	 */
	Result initialize(Context pContext, SupreeEmbedded.SupreeCallbackListener pCallback) {
		trace("initialize");
		int errorCode;

		if (pCallback == null)
			return Result.INVALID_PARAM;

		// The mInitialized test and the setup run under one lock, so two concurrent initialize
		// calls cannot both pass the test.
		synchronized (mSupree) {
			if (mInitialized)
				return Result.INVALID_STATE;

			mSupree.setContext(pContext);
			errorCode = mSupree.initialize();
			final Result result = getErrorCode(errorCode);
			if (result != Result.SUCCESSFUL) {
				Configurations.errorTrace(Tag, "initialize error " + result);
				return result;
			}

			mSupree.setCallback(pCallback);

			// Log level 3 is chosen when tracing is on and 6 otherwise; the numbers are passed to
			// the library as they stand.
			if (Configurations.LogTrace)
				mSupree.setLogLevel(3);
			else
				mSupree.setLogLevel(6);

			mInitialized = true;
			return Result.SUCCESSFUL;
		}
	}

	/**
	 * Creates the library service and then its one session, and stores both handles. It needs an
	 * initialized wrapper with neither handle set, so calling it a second time without
	 * deleteService returns INVALID_STATE.
	 */
	Result createService(Configurations config) {
		trace("createService");

		final boolean bIsNgnMode;
		final int serviceType;

		trace("Supree_createService");

		trace("Supree_Configurations config : " + config);

		if (config == null)
			return Result.INVALID_PARAM;

		int errorCode;

		synchronized (mSupree) {
			trace("Supree_createService mInitialized :" + mInitialized);
			trace("Supree_createService mServiceId :" + mServiceId);
			trace("Supree_createService mSessionId :" + mSessionId);
			if (!mInitialized || mServiceId != -1 || mSessionId != -1) {
				trace("createService Result.INVALID_STATE");
				return Result.INVALID_STATE;
			}

			// NGN mode forces service type 100 and ignores the configured ServiceType entirely.
			bIsNgnMode = config.getBoolean("IsNgn");
			if (bIsNgnMode)
				serviceType = 100;
			else
				serviceType = config.getInt("ServiceType");

			// Single-element arrays act as output parameters: the library writes the new handle
			// into index 0, and -1 stays there if it writes nothing.
			final int serviceId[] = new int[] { -1 };
			errorCode = mSupree.createService(serviceId, serviceType);
			Result result = getErrorCode(errorCode);
			if (result != Result.SUCCESSFUL) {
				Configurations.errorTrace(Tag, "createService error " + result);
				return result;
			}
			// The service handle is stored before the session is created. If createSession fails,
			// mServiceId stays set while mSessionId stays -1, and a retry is refused until
			// deleteService clears the service.
			mServiceId = serviceId[0];

			trace("Supree_createService mServiceId :" + mServiceId);

			final int sessionId[] = new int[] { -1 };
			errorCode = mSupree.createSession(sessionId, mServiceId);
			result = getErrorCode(errorCode);
			if (result != Result.SUCCESSFUL) {
				Configurations.errorTrace(Tag, "createSession error " + result);
				return result;
			}
			mSessionId = sessionId[0];
		}

		return Result.SUCCESSFUL;
	}

	Result setRemoteServerAddress(String serverAddress) {
		Result result = Result.INVALID_PARAM;

		trace("setSipServerAddress: " + serverAddress);
		result = getErrorCode(mSupree.setSipServerAddress(mServiceId, serverAddress));

		return result;
	}

	String getRemoteServerAddress() {
		Result result = Result.INVALID_PARAM;
		final String[] serverAddress = { "" };
		result = getErrorCode(mSupree.getSipServerAddress(mServiceId, serverAddress));
		return serverAddress[0];
	}

	Result setRemoteServerPort(int serverPort) {
		Result result = Result.INVALID_PARAM;

		trace("setRemoteServerPort: " + serverPort);
		result = getErrorCode(mSupree.setSipServerPort(mServiceId, serverPort));

		return result;
	}

	Result setRemoteServerDomain(String serverDomain) {
		Result result = Result.INVALID_PARAM;

		trace("setRemoteServerDomain: " + serverDomain);
		result = getErrorCode(mSupree.setSipDomain(mServiceId, serverDomain));

		return result;
	}

	int getRemoteServerPort() {
		return mSupree.getSipServerPort(mServiceId);
	}

	/**
	 * Pushes configuration into the created service before it starts. It needs both handles and a
	 * service state of 0, so it runs after createService and before startService. NGN mode only
	 * sets the optional extension as the local id. Other modes configure TLS for service types 2
	 * and 3, then address family, server, identity, ports, credentials and register timer. It
	 * stops at the first library error and returns that Result, and settings applied before the
	 * error stay in place.
	 */
	Result setupParameters(Configurations config) {
		trace("setupParameters >>");

		if (config == null) {
			Configurations.errorTrace(Tag, "setupParameters: config == null");
			trace("setupParameters <<INVALID_PARAM");
			return Result.INVALID_PARAM;
		}

		int errorCode;

		synchronized (mSupree) {
			trace("setupParameters mInitialized :" + mInitialized);
			trace("setupParameters mServiceId :" + mServiceId);
			trace("setupParameters mSessionId :" + mSessionId);
			if (!mInitialized || mServiceId == -1 || mSessionId == -1) {
				Configurations.errorTrace(Tag, "setupParameters: !mInitialized ||  mServiceId == -1 || mSessionId == -1");
				trace("setupParameters <<INVALID_STATE");
				return Result.INVALID_STATE;
			}

			// State 0 is the only one accepted here; getControllerState maps it to FAILED, and
			// isServiceStarted treats it as not started.
			final int serviceState = mSupree.getServiceState(mServiceId);
			trace("setupParameters serviceState :" + serviceState);
			if (serviceState != 0) {
				Configurations.errorTrace(Tag, "Invalid service state : " + serviceState);
				trace("setupParameters <<INVALID_STATE");
				return Result.INVALID_STATE;
			}

			Result result;

			final boolean bIsNgnMode = config.getBoolean("IsNgn");

			if (bIsNgnMode) { // HIKARI-DENWA
				final String ngnExtension = config.getString("NgnExtension");

				// A null or empty extension skips setLocalId completely, and the method still
				// returns SUCCESSFUL.
				if (ngnExtension != null && !ngnExtension.isEmpty()) {
					errorCode = mSupree.setLocalId(mServiceId, ngnExtension);
					result = getErrorCode(errorCode);
					if (result != Result.SUCCESSFUL) {
						Configurations.errorTrace(Tag, "setLocalId error (HIKARI-DENWA): " + result);
						trace("setupParameters <<result=" + result);
						return result;
					}
				}
			} else {
				final int serviceType = config.getInt("ServiceType");
				// The do/while(false) works as a block that break can leave. Break skips the TLS
				// steps for service types other than 2 and 3, and for certificate formats 0 and 1.
				// Either way, control resumes at the address-family step.
				do {
					if (serviceType != 2 && serviceType != 3)
						break;

					errorCode = mSupree.setSipUriScheme(mServiceId, config.getInt("UriScheme"));
					result = getErrorCode(errorCode);
					if (result != Result.SUCCESSFUL) {
						Configurations.errorTrace(Tag, "setSipUriScheme error " + result);
						trace("setupParameters <<result=" + result);
						return result;
					}

					final int tlsCertType = config.getInt("TlsCertFormatType");
					errorCode = mSupree.setTlsCaCertFormat(mServiceId, tlsCertType);
					result = getErrorCode(errorCode);
					if (result != Result.SUCCESSFUL) {
						Configurations.errorTrace(Tag, "setTlsCaCert error " + result);
						trace("setupParameters <<result=" + result);
						return result;
					}

					// formats 0 and 1 need no certificate file
					if (tlsCertType == 0 || tlsCertType == 1) {
						break;
					}

					// Reads the whole certificate file into memory and hands it to the library
					// together with its length. A missing file gives CERT_FILE_NOT_FOUND; read
					// failures and running out of memory give CERT_FILE_READ_ERROR.
					final String fileName = config.getString("TlsCertFileName");
					InputStream is = null;
					try {
						final File fd = new File(fileName);
						if (!fd.exists())
							throw new FileNotFoundException();

						is = new FileInputStream(fd);
						final byte[] data = new byte[is.available()];
						final byte[] convertedBytes = convertStreamToByteArray(is);

						errorCode = mSupree.setTlsCaCert(mServiceId, convertedBytes, convertedBytes.length);
						result = getErrorCode(errorCode);
						if (result != Result.SUCCESSFUL) {
							Configurations.errorTrace(Tag, "setTlsCaCert error " + result);
							trace("setupParameters <<result=" + result);
							return result;
						}

					} catch (final FileNotFoundException e) {
						e.printStackTrace();
						return Result.CERT_FILE_NOT_FOUND;
					} catch (final IOException e) {
						e.printStackTrace();
						return Result.CERT_FILE_READ_ERROR;
					} catch (final OutOfMemoryError e) {
						e.printStackTrace();
						trace("setupParameters <<CERT_FILE_READ_ERROR");
						return Result.CERT_FILE_READ_ERROR;
					} finally {
						// The finally block runs on every exit from the try, including the early
						// returns. If close throws, its return replaces whatever the try or catch
						// was returning with CERT_FILE_READ_ERROR.
						if (is != null) {
							try {
								is.close();
							} catch (final IOException e) {
								e.printStackTrace();
								return Result.CERT_FILE_READ_ERROR;
							}
						}
					}

					// The certificate password is set only after a file was loaded, because the
					// earlier breaks bypass this step for formats 0 and 1.
					errorCode = mSupree.setTlsCaCertPassword(mServiceId, config.getString("TlsCertPass"));
					result = getErrorCode(errorCode);
					if (result != Result.SUCCESSFUL) {
						Configurations.errorTrace(Tag, "setTlsCaCert error " + result);
						trace("setupParameters <<result=" + result);
						return result;
					}

				} while (false);

				String sipServerAddress;
				String sipDomain;

				// Non-NGN mode always requests address family 1, and any failure here aborts the
				// setup.
				errorCode = mSupree.setSipAddressFamily(mServiceId, 1);

				result = getErrorCode(errorCode);
				if (result != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "setSipAddressFamily error " + result);
					trace("setupParameters <<result=" + result);
					return result;
				}

				sipServerAddress = config.getString("server");
				sipDomain = config.getString("SipDomain");
				// An empty server address switches both server and domain to 0.0.0.0. As a result,
				// an empty domain with a real server is rejected just below, while an empty server
				// never is.
				if (sipServerAddress.isEmpty()) {
					sipServerAddress = "0.0.0.0";
					sipDomain = "0.0.0.0";
				}

				if (sipServerAddress == null || sipServerAddress.isEmpty() || sipDomain == null || sipDomain.isEmpty()) {
					Configurations.errorTrace(Tag, "Invalid sip settings");
					trace("setupParameters <<INVALID_PARAM");
					return Result.INVALID_PARAM;
				}

				trace("setupParameters setSipServerAddress: " + sipServerAddress);
				errorCode = mSupree.setSipServerAddress(mServiceId, sipServerAddress);

				result = getErrorCode(errorCode);
				if (result != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "setSipServerAddress error " + result);
					trace("setupParameters <<result=" + result);
					return result;
				}

				final String sipExtension = config.getString("SipExtension");

				// The same SIP extension is used both as the local id and, two steps later, as the
				// contact user part.
				errorCode = mSupree.setLocalId(mServiceId, sipExtension);
				result = getErrorCode(errorCode);

				if (result != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "setLocalId error " + result);
					trace("setupParameters <<result=" + result);
					return result;
				}

				errorCode = mSupree.setSipContactUserPart(mServiceId, sipExtension);

				result = getErrorCode(errorCode);
				if (result != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "setSipContactUserPart error " + result);
					trace("setupParameters <<result=" + result);
					return result;
				}

				errorCode = mSupree.setSipDomain(mServiceId, sipDomain);

				result = getErrorCode(errorCode);
				if (result != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "setSipDomain error " + result);
					trace("setupParameters <<result=" + result);
					return result;
				}

				errorCode = mSupree.setSipServerPort(mServiceId, config.getInt("SipServerPort"));

				result = getErrorCode(errorCode);
				if (result != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "setSipServerPort error " + result);
					trace("setupParameters <<result=" + result);
					return result;
				}

				errorCode = mSupree.setSipLocalPort(mServiceId, config.getInt("SipLocalPort"));
				result = getErrorCode(errorCode);
				if (result != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "setSipLocalPort error " + result);
					trace("setupParameters <<result=" + result);
					return result;
				}

				// Empty user and password strings are replaced by the text -1 before they reach
				// the library; any other value is passed through unchanged.
				errorCode = mSupree
					.setSipUserId(mServiceId, config.getString("SipUser").equals("") ? "-1"
																					 : config.getString("SipUser"));

				result = getErrorCode(errorCode);
				if (result != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "setSipUserId error " + result);
					trace("setupParameters <<result=" + result);
					return result;
				}

				errorCode = mSupree.setSipPassword(mServiceId,
					config.getString("SipPassword").equals("") ? "-1" : config.getString("SipPassword"));

				result = getErrorCode(errorCode);
				if (result != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "setSipPassword error " + result);
					trace("setupParameters <<result=" + result);
					return result;
				}

				errorCode = mSupree.setSipRegisterExpireTimer(mServiceId, config.getInt("SipRegisterExpireTimer"));
				result = getErrorCode(errorCode);
				if (result != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "setSipRegisterExpireTimer error " + result);
					trace("setupParameters <<result=" + result);
					return result;
				}
			}

		}

		trace("setupParameters <<SUCCESSFUL");
		return Result.SUCCESSFUL;
	}

	/**
	 * Disconnects any active session, deletes it, then deletes the service, and resets both
	 * handles. mInitialized stays true, so createService can run again. Without initialization or
	 * a service, it only traces and returns.
	 */
	void deleteService() { // delete supree service
		trace("deleteService");

		synchronized (mSupree) {
			if (!mInitialized || mServiceId == -1) {
				trace("SUPREE service is already deleted");
				return;
			}

			if (mSessionId >= 0) {
				// Session state 0, which getCallState maps to IDLE, needs no disconnect; any other
				// state is disconnected before deleteSession.
				if (mSupree.getSessionState(mSessionId) != 0)
					mSupree.disconnect(mSessionId);

				mSupree.deleteSession(mSessionId);
			}
			mSessionId = -1;
			mSupree.deleteService(mServiceId);
			mServiceId = -1;
		}
	}

	/**
	 * Applies codec capabilities to the service and returns the library result as translated by
	 * getErrorCode. It needs an initialized wrapper and a service handle greater than 0.
	 */
	Result setMediaCapabilities(MediaCapabilities capability) {
		trace("setMediaCapabilities >>");

		Result result = Result.PROGRAM_ERROR;

		synchronized (mSupree) {
			if (!mInitialized || mServiceId <= 0) {
				Configurations.errorTrace(Tag, "invalid state");
				trace("setMediaCapabilities <<INVALID_STATE");
				return Result.INVALID_STATE;
			}

			int errorCode;

			errorCode = mSupree.setMediaCapabilities(mServiceId, capability);
			result = getErrorCode(errorCode);
			trace("setMediaCapabilities result=" + result);
		}
		trace("setMediaCapabilities <<result=" + result);
		return result;
	}

	/**
	 * Turns off unregistering at start and at stop, sets the DTMF capability, then calls
	 * startService. The three setter results are only traced, so a failure there does not stop the
	 * start; only startService's result is returned. The nested synchronized block in startService
	 * re-enters the same monitor, which Java allows.
	 */
	Result startServiceUnregister(String sipLocalAddress, int DTMFType, String sipExtension) {
		trace("startServiceUnregister >> sipLocalAddress=" + sipLocalAddress + " DTMFType=" + DTMFType + " sipExtension=" + sipExtension);
		Result result = Result.PROGRAM_ERROR;

		synchronized (mSupree) {
			if (!mInitialized || mServiceId <= 0) {
				Configurations.errorTrace(Tag, "startServiceUnregister: invalid state");
				trace("startServiceUnregister <<INVALID_STATE");
				return Result.INVALID_STATE;
			}

			result = getErrorCode(setSipUnregisterAtStart(0));
			trace("startServiceUnregister: setSipUnregisterAtStart result=" + result);
			result = getErrorCode(setSipUnregisterAtStop(0));
			trace("startServiceUnregister: setSipUnregisterAtStop result=" + result);
			result = getErrorCode(setDtmfCapability(DTMFType));
			trace("startServiceUnregister: setDtmfCapability result=" + result);

			result = startService(sipLocalAddress, sipExtension);
			trace("startServiceUnregister: startServiceUnregister result=" + result);
			if (result != Result.SUCCESSFUL) {
				trace("startServiceUnregister <<result=" + result);
				return result;
			}

			mLastRemoteTelephoneNumber = "";
			mCurrentRemoteTelephoneNumber = "";
			mLastRemoteDisplayName = "";
			mLastMediaType = MediaType.OTHER_MEDIA;

		}
		trace("startServiceUnregister <<result=" + result);
		return result;
	}

	/**
	 * Sets the local SIP address and the contact user part, starts the library service, then
	 * clears the cached remote number, display name and last media type. A failed local address
	 * aborts with its Result. A failed contact user part is only logged, and the start goes ahead.
	 */
	Result startService(String sipLocalAddress, String sipExtension) {
		trace("startService >> sipLocalAddress=" + sipLocalAddress + " sipExtension=" + sipExtension);

		Result result = Result.PROGRAM_ERROR;

		synchronized (mSupree) {
			if (!mInitialized || mServiceId <= 0) {
				Configurations.errorTrace(Tag, "startService: invalid state");
				trace("startService <<INVALID_STATE");
				return Result.INVALID_STATE;
			}

			int errorCode;

			errorCode = mSupree.setSipLocalAddress(mServiceId, sipLocalAddress);
			result = getErrorCode(errorCode);
			trace("startService: setSipLocalAddress result=" + result);
			if (result != Result.SUCCESSFUL) {
				Configurations.errorTrace(Tag, "setSipLocalAddress error " + result);
				trace("startService <<result=" + result);
				return result;
			}

			errorCode = mSupree.setSipContactUserPart(mServiceId, sipExtension);
			result = getErrorCode(errorCode);
			trace("startService: setSipContactUserPart result=" + result);
			if (result != Result.SUCCESSFUL)
				Configurations.errorTrace(Tag, "setSipContactUserPart Error");

			errorCode = mSupree.startService(mServiceId);

			result = getErrorCode(errorCode);
			trace("startService: startService result=" + result);
			if (result != Result.SUCCESSFUL) {
				Configurations.errorTrace(Tag, "startService error " + result);
				trace("startService <<result=" + result);
				return result;
			}

			mLastRemoteTelephoneNumber = "";
			mCurrentRemoteTelephoneNumber = "";
			mLastRemoteDisplayName = "";
			mLastMediaType = MediaType.OTHER_MEDIA;
		}

		trace("startService <<result=" + result);
		return result;
	}

	Result startServicePush(String sipLocalAddress, int DTMFType, String sipExtension) {
		trace("startServicePush >> sipLocalAddress=" + sipLocalAddress + " DTMFType=" + DTMFType + " sipExtension=" + sipExtension);

		Result result = Result.PROGRAM_ERROR;

		synchronized (mSupree) {
			if (!mInitialized || mServiceId <= 0) {
				Configurations.errorTrace(Tag, "startServicePush: invalid state");
				trace("startServicePush <<INVALID_STATE");
				return Result.INVALID_STATE;
			}

			// Service state 2 is the one getControllerState maps to IDLE. In that state only
			// refreshService runs, so the unregister flags and the DTMF capability keep their
			// earlier values. Any other state, for example 0, goes through the full
			// startServiceUnregister path.
			if (mSupree.getServiceState(mServiceId) == 2) {
				trace("startServicePush: SupreeEmbedded.SERVICESTATE.IDLE => refreshService only");

				result = getErrorCode(mSupree.refreshService(mServiceId));
				trace("startServicePush: refreshService result=" + result);
			} else {
				result = startServiceUnregister(sipLocalAddress, DTMFType, sipExtension);
				trace("startServicePush: startServiceUnregister result=" + result);
			}

			if (result != Result.SUCCESSFUL) {
				Configurations.errorTrace(Tag, "startServicePush: start Service error " + result);
				trace("startServicePush <<result=" + result);
				return result;
			}

			mLastRemoteTelephoneNumber = "";
			mCurrentRemoteTelephoneNumber = "";
			mLastRemoteDisplayName = "";
			mLastMediaType = MediaType.OTHER_MEDIA;
		}

		trace("startServicePush <<result=" + result);
		return result;
	}

	/**
	 * Asks the library to refresh the service without checking initialization or handles. The
	 * translated result is traced and then dropped.
	 */
	public void refreshService() {
		Result result = Result.PROGRAM_ERROR;

		trace("refreshService");
		synchronized (mSupree) {
			result = getErrorCode(mSupree.refreshService(mServiceId));
			trace("refreshService result=" + result);
		}
	}

	/**
	 * Clears both unregister flags and stops the service. Once the state check passes it returns
	 * SUCCESSFUL; setter and stopService results are only traced or logged.
	 */
	Result stopServiceUnregister() {
		trace("stopServiceUnregister >>");

		synchronized (mSupree) {
			if (!mInitialized || mServiceId <= 0) {
				Configurations.errorTrace(Tag, "stopServiceUnregister: Not Initialized");
				trace("stopServiceUnregister << INVALID_STATE");
				return Result.INVALID_STATE;
			}

			Result result = Result.PROGRAM_ERROR;

			result = getErrorCode(setSipUnregisterAtStart(0));
			trace("stopServiceUnregister: setSipUnregisterAtStart result=" + result);
			result = getErrorCode(setSipUnregisterAtStop(0));
			trace("stopServiceUnregister: setSipUnregisterAtStop result=" + result);

			result = stopService();
			trace("stopServiceUnregister: stopService result=" + result);
			if (result != Result.SUCCESSFUL)
				Configurations.errorTrace(Tag, "stopService Error");
		}

		trace("stopServiceUnregister << SUCCESSFUL");

		return Result.SUCCESSFUL;
	}

	/**
	 * Stops the library service and ignores the library's return code, so SUCCESSFUL here only
	 * means the state check passed. Both handles stay set, so a start method can run again
	 * afterwards.
	 */
	Result stopService() {
		trace("stopService >>");

		synchronized (mSupree) {

			if (!mInitialized || mServiceId <= 0) {
				Configurations.errorTrace(Tag, "stopService: Not Initialized");
				trace("stopService <<INVALID_STATE");
				return Result.INVALID_STATE;
			}

			trace("stopService: Supree.stopService(mServiceId)");
			mSupree.stopService(mServiceId);
		}

		trace("stopService <<");
		return Result.SUCCESSFUL;
	}

	/**
	 * Reads the stream in chunks of up to 10240 bytes until read returns 0 or less, and returns
	 * every byte read. For example, a 25000-byte file can arrive as 10240, 10240 and 4520 bytes.
	 * The stream is left open; the caller's finally block closes it.
	 */
	private static byte[] convertStreamToByteArray(InputStream is) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final byte[] buff = new byte[10240]; // buffer size is 10 K bytes

		while (true) {
			final int i = is.read(buff, 0, buff.length);

			if (i <= 0)
				break;

			baos.write(buff, 0, i);
		}

		return baos.toByteArray();
	}

	/**
	 * Builds media capabilities from the licence, transport, crypto and codec flags, applies them,
	 * and then restarts through startServiceUnregister. The integer mediaCrypto is converted with
	 * MediaCrypto.valueOf. A capability failure returns before the restart; a restart failure is
	 * logged and returned.
	 */
	Result updateCodec(String localIp, LicenseState licenseState, boolean isNgn, boolean isQvgaOnly, MediaTransport mediaTransport, int mediaCrypto,
			boolean isG722, boolean isG729, boolean useVideoCall, int DTMFType, String sipExtension) {
		Result result = Result.PROGRAM_ERROR;

		trace("updateCodec <<");
		trace("serviceState is " + getSupreeServiceState());

		MediaCapabilities capability = Capabilities.getMediaCapability(licenseState,
				isQvgaOnly, // qvga only
				mediaTransport,
				CallConstants.MediaCrypto.valueOf(mediaCrypto),
				isG722, isG729, // the codec(s) you want to be active
				useVideoCall); // true if you will make a video call

		result = setMediaCapabilities(capability);
		if (result != Result.SUCCESSFUL) {
			Configurations.errorTrace(Tag, "setMediaCapabilities Error at updateCodec: Result==" + result);
			return result;
		}

		result = startServiceUnregister(localIp, DTMFType, sipExtension);
		if (result != Result.SUCCESSFUL) {
			Configurations.errorTrace(Tag, "startService Error at updateCodec: Result==" + result);
		}

		trace("updateCodec >> ");

		return result;

	}

	/**
	 * Changes the DTMF type by running startServiceUnregister again. Both branches return that
	 * same result.
	 */
	Result updateDtmf(String localIp, int dtmfType, String sipExtension) {
		trace("updateDtmf dtmfType=" + dtmfType + ", sipExtension=" + sipExtension);

		Result result = Result.PROGRAM_ERROR;
		result = startServiceUnregister(localIp, dtmfType, sipExtension);
		if (result != Result.SUCCESSFUL) {
			Configurations.errorTrace(Tag, "startService Error at update: Result==" + result);
			return result;
		}
		return result;
	}

	/**
	 * Full teardown: disconnects and deletes the session, then calls the library's cleanup and
	 * clears mInitialized, so initialize must run again before any other use. The service handle
	 * is reset here without deleteService being called on it, and the cached call details are
	 * cleared as well.
	 */
	void cleanup() {
		trace("cleanup >>");

		synchronized (mSupree) {
			if (mSessionId >= 0) {
				if (mSupree.getSessionState(mSessionId) != 0)
					mSupree.disconnect(mSessionId);

				mSupree.deleteSession(mSessionId);
			}
			mSessionId = -1;
			mServiceId = -1;

			trace("cleanup: mServiceId=" + mServiceId);
			mSupree.cleanup();
			mInitialized = false;

			mLastRemoteTelephoneNumber = "";
			mCurrentRemoteTelephoneNumber = "";
			mLastRemoteDisplayName = "";
			mLastMediaType = MediaType.OTHER_MEDIA;
		}

		trace("cleanup <<");
	}

	/**
	 * Places a call on the session. Media types map to library codes: BASIC to 0, AUDIO to 1 and
	 * VIDEO_AUDIO to 3. Any other type returns UNSUPPORTED before the state check, and a null
	 * mediaType throws NullPointerException at the switch.
	 */
	Result connect(String number, MediaType mediaType) {
		trace("connect >>number=" + number + " mediaType" + mediaType);

		if (Configurations.LogTrace)
			trace("connect (" + (number == null ? "null" : number) + ", " + mediaType + ")");

		Result result = Result.UNSUPPORTED;
		int media;

		// Converting an empty number to null means connect passes null to the library and skips
		// the caching step after a successful call.
		if (number != null && number.isEmpty()) // an empty number is passed on as null
			number = null;

		switch (mediaType) {
			case BASIC:
				media = 0;
				break;
			case AUDIO:
				media = 1;
				break;
			case VIDEO_AUDIO:
				media = 3;
				break;
			default:
				Configurations.errorTrace(Tag, "This media type is not supported yet." + mediaType);
				trace("connect << UNSUPPORTED");
				return result;
		}

		synchronized (mSupree) {
			if (!mInitialized || mSessionId == -1) {
				Configurations.errorTrace(Tag, "INVALID_STATE: !mInitialized || mSessionId == -1");
				trace("connect << INVALID_STATE");
				return Result.INVALID_STATE;
			}

			int errorCode = mSupree.connect(mSessionId, number, media, 0, 0);
			result = getErrorCode(errorCode);
			if (result != Result.SUCCESSFUL) {
				Configurations.errorTrace(Tag, "connect error " + result);
				trace("connect <<");
				return result;
			}

			// When the number was null or empty, the cached number and media type keep the values
			// from the previous call.
			if (number != null && !number.isEmpty()) { // if and only if number
														// is valid
				mCurrentRemoteTelephoneNumber = number;
				mCurrentMediaType = mediaType;
			}
		}

		trace("connect << SUCCESSFUL");

		return result;
	}

	/**
	 * Ends any call on the session without checking the session state first, unlike deleteService
	 * and cleanup; without a session it does nothing.
	 */
	void disconnect() {
		trace("disconnect >>");

		synchronized (mSupree) {
			if (mSessionId >= 0)
				mSupree.disconnect(mSessionId);
		}
		trace("disconnect <<");
	}

	/**
	 * Sets both the Via rport option and re-INVITE to 1 on the service and returns only the
	 * re-INVITE result. It takes no lock and checks no handle.
	 */
	int setSipReInvite() {
		mSupree.setSipViaRPort(mServiceId, 1);
		return mSupree.setSipReInvite(mServiceId, 1);
	}

	/**
	 * With a session, returns the raw library code. Without one, it returns the ordinal of
	 * Result.INVALID_STATE, which uses a different numbering from the library's negative codes.
	 */
	int changeMediaTypes(int mediaType, int mediaDirection) {
		trace("changeMediaTypes");

		synchronized (mSupree) {
			if (mSessionId >= 0)
				return mSupree.changeMediaTypes(mSessionId, mediaType, mediaDirection);

			return Result.INVALID_STATE.ordinal();
		}
	}

	/**
	 * Blind transfer of the session to number, following the same return convention as
	 * changeMediaTypes.
	 */
	int transferBlind(String number) {
		trace("changemediaTypes");

		synchronized (mSupree) {
			if (mSessionId >= 0)
				return mSupree.transferBlind(mSessionId, number);

			return Result.INVALID_STATE.ordinal();
		}

	}

	/**
	 * Each of these three setters returns the library code when a service handle greater than 0
	 * exists and the INVALID_STATE ordinal otherwise. None of them takes a lock.
	 */
	int setSipUnregisterAtStart(int sipUnregister) {
		return (mServiceId > 0 ? mSupree.setSipUnregisterAtStart(mServiceId, sipUnregister) : Result.INVALID_STATE.ordinal());
	}

	int setSipUnregisterAtStop(int sipUnregister) {
		return (mServiceId > 0 ? mSupree.setSipUnregisterAtStop(mServiceId, sipUnregister) : Result.INVALID_STATE.ordinal());
	}

	int setSipMinSessionTimer(int timeInSecond) {
		return (mServiceId > 0 ? mSupree.setSipMinSessionTimer(mServiceId, timeInSecond) : Result.INVALID_STATE.ordinal());
	}

	/**
	 * Accepts the offered media using the application media port. Without a session it returns
	 * SUPREE_INVALID_CHANGEMEDIASTATE. The library code is converted with Result.valueOf rather
	 * than getErrorCode.
	 */
	Result accept() {
		trace("accept");
		Result result = Result.SUPREE_INVALID_CHANGEMEDIASTATE;
		synchronized (mSupree) {
			if (mSessionId >= 0) {

				result = Result.valueOf(mSupree.acceptMediaTypesApplication(mSessionId, applicationMediaUserPort));
			}
		}
		return result;
	}

	void reject() {
		trace("reject rejectMediaTypes");
		synchronized (mSupree) {
			if (mSessionId >= 0) {
				mSupree.rejectMediaTypes(mSessionId);
			}
		}
	}

	/**
	 * Passes mSessionId to the library without a lock or handle check, even when it is -1.
	 */
	boolean isLastCallConnected() {
		return mSupree.isLastSessionConnected(mSessionId);
	}

	/**
	 * Maps direction 0 to LOCAL and 1 to REMOTE. Any other value trips the assert when assertions
	 * are enabled and otherwise falls back to REMOTE.
	 */
	CallDirection getLastCallConnectDirection() {
		final int direction = mSupree.getLastSessionConnectDirection(mSessionId);
		CallDirection callDirection;

		switch (direction) {
			case 0:
				callDirection = CallDirection.LOCAL;
				break;
			case 1:
				callDirection = CallDirection.REMOTE;
				break;
			default:
				assert false;
				callDirection = CallDirection.REMOTE;
				break;
		}

		return callDirection;
	}

	/**
	 * Same mapping as getLastCallConnectDirection, applied to the direction reported for the last
	 * disconnect.
	 */
	CallDirection getLastCallDisconnectDirection() {
		final int direction = mSupree.getLastSessionDisconnectDirection(mSessionId);

		CallDirection callDirection;

		switch (direction) {
			case 0:
				callDirection = CallDirection.LOCAL;
				break;
			case 1:
				callDirection = CallDirection.REMOTE;
				break;
			default:
				assert false;
				callDirection = CallDirection.REMOTE;
				break;
		}

		return callDirection;
	}

	void setLastRemoteTelephoneNumber(String lastRemoteNumber) {
		mLastRemoteTelephoneNumber = lastRemoteNumber;
	}

	void setLastRemoteDisplayName(String lastRemoteDisplayName) {
		mLastRemoteDisplayName = lastRemoteDisplayName;
	}

	/**
	 * Without a service handle greater than 0 it returns -10000, which getErrorCode turns into
	 * UNKNOWN. The trace calls getCurrentDtmfType, which makes an extra library query when a
	 * session exists.
	 */
	int setDtmfCapability(int dtmfCapability) {
		int result;

		trace("dtmfCapability = " + dtmfCapability);
		if (mServiceId > 0) {
			trace("setDtmfCapability ServiceId:" + mServiceId + " dtmfCapability:" + dtmfCapability + " CurrentDtmfType:" + getCurrentDtmfType());
			result = mSupree.setDtmfCapability(mServiceId, dtmfCapability);
		} else {
			result = -10000;
		}

		return result;
	}

	String getLastRemoteTelephoneNumber() {
		return mLastRemoteTelephoneNumber;
	}

	String getLastRemoteDisplayName() {
		return mLastRemoteDisplayName;
	}

	void setLastMediaType(MediaType lastMediaType) {
		trace("setLastMediaType;" + lastMediaType);
		mLastMediaType = lastMediaType;
	}

	MediaType getLastMediaType() {
		return mLastMediaType;
	}

	/**
	 * True only when the wrapper is initialized and the service state is 2 or 3, which
	 * getControllerState maps to IDLE and FAILED. Every caller in this class already holds the
	 * library lock.
	 */
	private boolean isSdkAvailable() {
		boolean result = false;

		if (mInitialized) {
			int serviceState;

			serviceState = mSupree.getServiceState(mServiceId);
			if (serviceState == 2 || serviceState == 3) {
				result = true;
			}
		}

		return result;
	}

	private boolean isSessionAvailable() {
		return isSdkAvailable() && mSessionId >= 0;
	}

	/**
	 * Returns the library's local SIP address. It returns an empty string when the service is not
	 * in state 2 or 3, when the query fails, or when the library reports null or empty.
	 */
	@Deprecated
	String getLocalAddress() {
		Result result = Result.PROGRAM_ERROR;
		String strLocalSipAddress = "";

		trace("getLocalAddress >>");

		final String[] address = new String[1];
		address[0] = "";

		synchronized (mSupree) {
			if (!isSdkAvailable())
				return strLocalSipAddress;
			result = getErrorCode(mSupree.getSipLocalAddress(mServiceId, address));
			if (result != Result.SUCCESSFUL) {
				Configurations.errorTrace(Tag, "getLocalAddress error " + result);
				return strLocalSipAddress;
			}
		}

		if (address[0] != null && !address[0].isEmpty()) {
			if (Configurations.LogTrace)
				trace("getLocalAddress << (" + address[0] + ")");
			strLocalSipAddress = address[0];
		}

		return strLocalSipAddress;
	}

	/**
	 * Returns the service's local id, or an empty string when the service is not in state 2 or 3
	 * or the query fails.
	 */
	String getExtensionNumber() {
		Result result = Result.PROGRAM_ERROR;

		trace("getExtensionNumber");

		final String[] number = new String[1];
		number[0] = "";

		synchronized (mSupree) {
			if (!isSdkAvailable())
				return number[0];

			result = getErrorCode(mSupree.getLocalId(mServiceId, number));
			if (result != Result.SUCCESSFUL) {
				Configurations.errorTrace(Tag, "getExtNum error " + result);
				return "";
			}
		}

		return number[0];
	}

	/**
	 * Reads external id number 0 of the service. It returns an empty string when the service is
	 * unavailable or on error.
	 */
	String getExternalTelephoneNumber() {
		Result result = Result.PROGRAM_ERROR;

		trace("getExternalTelephoneNumber");

		synchronized (mSupree) {
			if (!isSdkAvailable())
				return "";

			final String[] number = new String[1];
			number[0] = "";

			result = getErrorCode(mSupree.getExternalId(mServiceId, 0, number));
			if (result != Result.SUCCESSFUL) {
				Configurations.errorTrace(Tag, "getExternalTelNum error " + result);
				return "";
			}
			return number[0];
		}
	}

	void setCurrentRemoteTelephoneNumber(String remoteNumber) {
		mCurrentRemoteTelephoneNumber = remoteNumber;
	}

	/**
	 * Returns an empty string unless the service is in state 2 or 3 and a session exists.
	 */
	String getRemoteTelephoneNumber() {
		trace("getRemoteTelephoneNumber");

		String ret = "";
		synchronized (mSupree) {
			if (!isSessionAvailable())
				return ret;

			final int sessionState = mSupree.getSessionState(mSessionId);
			// In session state 0, the cached number from connect or
			// setCurrentRemoteTelephoneNumber is returned instead of querying the library. In any
			// other state the library's remote id is used, and a non-zero result gives an empty
			// string.
			if (sessionState == 0) {
				trace("workarond");
				return mCurrentRemoteTelephoneNumber;
			} else {
				final String[] number = new String[1];
				number[0] = "";
				int result = mSupree.getRemoteId(mSessionId, number);
				if (result == 0) {
					ret = number[0];
				}
			}
		}
		return ret;
	}

	/**
	 * Queries the display name using the service handle, although availability is checked against
	 * the session. A non-zero library result yields an empty string.
	 */
	String getRemoteDisplayName() {
		trace("getRemoteDisplayName");

		String ret = "";
		synchronized (mSupree) {
			if (!isSessionAvailable())
				return ret;

			final String[] displayname = new String[1];
			displayname[0] = "";
			int result = mSupree.getRemoteDisplayName(mServiceId, displayname);

			if (result == 0) {
				ret = displayname[0];
			}
		}
		return ret;
	}

	/**
	 * The missed-call methods need an available service and session. Otherwise the count is 0, the
	 * lookup returns 0 without touching its arrays, and the clear does nothing.
	 */
	int getMissedCallCount() {
		trace("getMissedCallCount");

		synchronized (mSupree) {
			if (!isSessionAvailable()) {
				return 0;
			} else {
				return mSupree.getMissedCallCount(mServiceId);
			}
		}

	}

	/**
	 * The four string arrays are handed to the library as output parameters for the entry at
	 * missedCallIndex; the library's code is returned unchanged.
	 */
	int getMissedCall(int missedCallIndex, String[] strDateTime, String[] strUser, String[] strHost, String[] strDisplayName) {
		trace("getMissedCall");

		synchronized (mSupree) {
			if (!isSessionAvailable()) {
				return 0;
			} else {
				return mSupree.getMissedCall(mServiceId, missedCallIndex, strDateTime, strUser, strHost, strDisplayName);
			}

		}
	}

	void clearMissedCall() {
		trace("clearMissedCall");

		synchronized (mSupree) {
			if (isSessionAvailable()) {
				mSupree.clearMissedCall(mServiceId);
			}
		}
	}

	/**
	 * Returns -1 when there is no session, otherwise the library's raw session state.
	 */
	int getSessionState() {
		int sessionState;

		trace("getSessionState");

		synchronized (mSupree) {
			if (mSessionId >= 0) {
				sessionState = mSupree.getSessionState(mSessionId);
			} else {
				sessionState = -1;
			}
		}
		return sessionState;
	}

	/**
	 * Text form of the service state; -1 is used when no service handle greater than 0 exists.
	 */
	String getSupreeServiceState() {
		trace("getSupreeServiceState");

		synchronized (mSupree) {
			if (mServiceId > 0) {
				return SupreeEmbedded.getInstance().getString_SUPREE_SERVICESTATE(mSupree.getServiceState(mServiceId));
			}
			return SupreeEmbedded.getInstance().getString_SUPREE_SERVICESTATE(-1);
		}

	}

	/**
	 * Numeric form of the same state, returning -1 without a service handle greater than 0.
	 */
	int getSupreeServiceStateInt() {
		trace("getSupreeServiceStateInt");
		synchronized (mSupree) {
			if (mServiceId > 0) {
				return mSupree.getServiceState(mServiceId);
			}
			return -1;
		}

	}

	/**
	 * Returns the library version only while no service handle greater than 0 exists; with such a
	 * service it returns the text error instead.
	 */
	String getVersion() {
		synchronized (mSupree) {
			if (mServiceId > 0) {
				return "error";
			}
			return SupreeEmbedded.getInstance().getVersion();
		}

	}

	/**
	 * No session check; the raw setup media type is translated through getMediaType.
	 */
	MediaType getSetupMediaType() {
		trace("getSetupMediaType");

		synchronized (mSupree) {
			return getMediaType(mSupree.getSetupMediaType(mSessionId));
		}
	}

	/**
	 * Direction text for the live session, with the library's text for -1 when there is no
	 * session.
	 */
	String getCurrentMediaDirection() {
		trace("getSetupMediaDirection");
		synchronized (mSupree) {
			if (mSessionId >= 0) {
				return mSupree.getString_SUPREE_MEDIADIRECTION(mSupree.getCurrentMediaDirection(mSessionId));
			}
			return mSupree.getString_SUPREE_MEDIADIRECTION(-1);
		}
	}

	String getSetupMediaDirection() {
		trace("getSetupMediaDirection");
		synchronized (mSupree) {
			if (mSessionId >= 0) {
				return mSupree.getString_SUPREE_MEDIADIRECTION(mSupree.getSetupMediaDirection(mSessionId));
			}
			return mSupree.getString_SUPREE_MEDIADIRECTION(-1);
		}
	}

	/**
	 * -1 when there is no session, otherwise the library's local DTMF payload type.
	 */
	int getCurrentDtmfLocalPayloadType() {
		return (mSessionId >= 0 ? mSupree.getCurrentDtmfLocalPayloadType(mSessionId) : -1);
	}

	/**
	 * Besides the payload query, the trace reads the DTMF type and the session state, so each call
	 * makes three extra library queries.
	 */
	int getCurrentDtmfRemotePayloadType() {
		int ret = -1;

		if (mSessionId >= 0) {
			trace("CurrentDtmfType is " + mSupree.getString_SUPREE_DTMFTYPE(mSupree.getCurrentDtmfType(mSessionId))
					+ ", sessionState is " + mSupree.getString_SUPREE_SESSIONSTATE(getSessionState()));

			ret = mSupree.getCurrentDtmfRemotePayloadType(mSessionId);
		}

		return ret;
	}

	int getCurrentDtmfType() {
		int ret = -1;

		if (mSessionId >= 0) {
			ret = mSupree.getCurrentDtmfType(mSessionId);
			trace("DtmfType= " + ret);
		}

		return ret;
	}

	void setCurrentMediaType(MediaType currentMediaType) {
		trace("setCurrentMediaType " + currentMediaType);
		mCurrentMediaType = currentMediaType;
	}

	MediaType getCurrentMediaType() {
		return mCurrentMediaType;
	}

	/**
	 * -1 when there is no session, otherwise the library's raw change-media state.
	 */
	int getChangeMediaState() {
		trace("getChangeMediaState");

		synchronized (mSupree) {
			if (mSessionId >= 0) {
				return mSupree.getChangeMediaState(mSessionId);
			}
			return -1;
		}

	}

	/**
	 * Reads the session state and media with mSessionId as is, even when it is -1. The cached
	 * value returned during state 5 is null if neither connect nor setCurrentMediaType has run.
	 */
	MediaType getSupreeCurrentMediaType() {
		trace("getCurrentMediaType");
		synchronized (mSupree) {

			if (mSupree.getSessionState(mSessionId) == 5) {
				// while disconnecting, the stored media type is returned
				return mCurrentMediaType;
			} else {
				return getMediaType(mSupree.getCurrentMediaType(mSessionId));
			}
		}

	}

	/**
	 * Forwards any session handle the caller supplies, not only this wrapper's own session.
	 */
	int getRemoteId(int sessionId, final String[] remoteId) {
		return mSupree.getRemoteId(sessionId, remoteId);
	}

	/**
	 * Checks state without taking the lock and passes the crypto context and parameters straight
	 * to the library, which receives no session or service handle.
	 */
	Result setMediaCryptoInfo(long localSrtpContext, String userCryptoName, String keyParams, String sessionParams) {
		Result result = Result.PROGRAM_ERROR;

		trace("setMediaCryptoInfo");

		if (!mInitialized || mSessionId == -1) {
			Configurations.errorTrace(Tag, "setMediaCryptoInfo  Invalid State");
			return Result.INVALID_STATE;
		}

		int errorCode = mSupree.setMediaCryptoInfo(localSrtpContext, userCryptoName, keyParams, sessionParams);
		result = getErrorCode(errorCode);

		if (result != Result.SUCCESSFUL)
			Configurations.errorTrace(Tag, "setMediaCryptoInfo error " + result);

		return result;
	}

	/**
	 * Returns INIT when uninitialized or without a service; otherwise maps the live service state
	 * through getControllerState.
	 */
	ControllerState getControllerState() {
		trace("getControllerState");

		synchronized (mSupree) {
			if (!mInitialized || mServiceId == -1) {
				return ControllerState.INIT;
			}

			return getControllerState(mSupree.getServiceState(mServiceId));
		}
	}

	/**
	 * Service states 0 and -1 count as not started. Any other value counts as started, including
	 * 1, which getControllerState maps to STARTING. No lock is taken.
	 */
	boolean isServiceStarted() {
		boolean ret = false;

		trace("isServiceStarted");
		if (mInitialized && mServiceId > 0) {
			final int serviceState = mSupree.getServiceState(mServiceId);
			switch (serviceState) {
			case 0:
			case -1:
				ret = false;
				trace("isServiceStarted return false");
				break;
			default:
				ret = true;
				trace("isServiceStarted return true");
				break;
			}
		} else {
			trace("isServiceStarted return false");
		}

		return ret;
	}

	/**
	 * Always returns false, so no register failure is ever reported as ignorable.
	 */
	boolean isIgnorableRegisterFailure() {
		trace("isServiceStarted");
		return false;
	}

	/**
	 * Returns -1 when uninitialized; otherwise sets library log mode 1 for on or 0 for off and
	 * returns the library's code.
	 */
	int setSipLogCollect(boolean on) {
		trace("setSipLogCollect");

		synchronized (mSupree) {
			if (!mInitialized) {
				return -1;
			}

			return mSupree.setLogMode((on ? 1 : 0));
		}
	}

	/**
	 * Returns IDLE unless the service is in state 2 or 3 and a session exists. Only then is the
	 * live session state mapped.
	 */
	CallState getCallState() {
		trace("getCallState");

		synchronized (mSupree) {
			if (!isSdkAvailable()) {
				return CallState.IDLE;
			}

			if (mSessionId < 0) {
				return CallState.IDLE;
			}

			return getCallState(mSupree.getSessionState(mSessionId));
		}
	}

	/**
	 * Library codes 0 and 1 both map to AUDIO, 2 to VIDEO and 3 to VIDEO_AUDIO; anything else
	 * becomes OTHER_MEDIA. A call placed by connect as BASIC (code 0) therefore reads back as
	 * AUDIO.
	 */
	MediaType getMediaType(int supreeMediaType) {
		MediaType ret;
		switch (supreeMediaType) {
		case 0:
		case 1:
			ret = MediaType.AUDIO;
			break;
		case 2:
			ret = MediaType.VIDEO;
			break;
		case 3:
			ret = MediaType.VIDEO_AUDIO;
			break;
		default:
			ret = MediaType.OTHER_MEDIA;
		}

		if (Configurations.LogTrace)
			trace("getMediaType (" + supreeMediaType + " -> " + ret + ")");

		return ret;
	}

	/**
	 * States 0 and 3 both map to FAILED, and unlisted values map to INIT. State 2 maps to IDLE,
	 * which startServicePush uses to choose a refresh over a full restart.
	 */
	final ControllerState getControllerState(int serviceState) {
		ControllerState state;

		if (Configurations.LogTrace)
			trace("getControllerState >> (" + serviceState + ")");

		switch (serviceState) {
		case -1:
			state = ControllerState.INVALID;
			break;
		case 2:
			state = ControllerState.IDLE;
			break;
		case 1:
			state = ControllerState.STARTING;
			break;
		case 0:
			state = ControllerState.FAILED;
			break;
		case 3:
			state = ControllerState.FAILED;
			break;
		default:
			state = ControllerState.INIT;
			break;
		}

		if (Configurations.LogTrace)
			trace("getControllerState << (" + state + ")");

		return state;
	}

	/**
	 * Unlisted session states fall into IDLE along with 0. This final trace is not gated by
	 * LogTrace, unlike the opening one.
	 */
	final CallState getCallState(int sessionState) {
		CallState ret;

		if (Configurations.LogTrace)
			trace("getCallState >> (" + sessionState + ")");

		switch (sessionState) {
		case 3:
			ret = CallState.INCOMING;
			break;
		case 1:
			ret = CallState.OUTGOING;
			break;
		case 2:
			ret = CallState.OUTGOING_RINGING;
			break;
		case 4:
			ret = CallState.CONNECTED;
			break;
		case 5:
			ret = CallState.DISCONNECTING;
			break;
		case 6:
			ret = CallState.TRANSFERING;
			break;
		case 0:
		default:
			ret = CallState.IDLE;
			break;
		}

		trace("getCallState << (" + ret + ")");

		return ret;
	}

	/**
	 * These static helpers turn library enum integers into display strings for logging and do not
	 * depend on this wrapper's state.
	 */
	static String getStringServiceType(int serviceType) {
		return SupreeEmbedded.getInstance().getString_SUPREE_SERVICETYPE(serviceType);
	}

	static String getStringCertFormat(int certFormat) {
		return SupreeEmbedded.getInstance().getString_SUPREE_CERTFORMAT(certFormat);
	}

	static String getStringMediaTransport(int mediaTransport) {
		return SupreeEmbedded.getInstance().getString_SUPREE_MEDIATRANSPORT(mediaTransport);
	}

	static String getStringMediaCrypto(int mediaCrypto) {
		return SupreeEmbedded.getInstance().getString_SUPREE_MEDIACRYPTO(mediaCrypto);
	}

	/**
	 * Reads the timer with mServiceId as is, without a handle check or lock.
	 */
	int getSipMinSessionTimer() {
		return SupreeEmbedded.getInstance().getSipMinSessionTimer(mServiceId);
	}

	/**
	 * Passes the parallel name and field arrays to the library unchanged, then traces the
	 * translated result and logs it as an error if it is not SUCCESSFUL.
	 */
	Result setSipGeneralHeader(String[] arName, String[] arField) {
		Result result = Result.PROGRAM_ERROR;
		int length = arName.length;

		result = getErrorCode(SupreeEmbedded.getInstance().setSipGeneralHeader(mServiceId, arName, arField));

		trace("setSipGeneralHeader : " + result);
		if (result != Result.SUCCESSFUL)
			Configurations.errorTrace(Tag, "setSipGeneralHeader error " + result);

		return result;
	}

	/**
	 * Fetches headers into two fresh 16-slot arrays and copies all 16 slots into the caller's
	 * arrays, whatever the result. So arName and arField need at least 16 elements, or the loop
	 * throws ArrayIndexOutOfBoundsException. Slots the library left unset are copied as null.
	 */
	Result getSipGeneralHeader(String[] arName, String[] arField) {
		Result result = Result.PROGRAM_ERROR;
		String[] strNeedHeaderName = new String[16];
		String[] strNeedHeaderField = new String[16];

		result = getErrorCode(SupreeEmbedded.getInstance().getSipGeneralHeader(mServiceId, strNeedHeaderName, strNeedHeaderField));
		if (result != Result.SUCCESSFUL)
			Configurations.errorTrace(Tag, "getSipGeneralHeader error " + result);

		int length = 0;

		// Both local arrays hold 16 slots, so length is always 16 here.
		if (strNeedHeaderName.length >= strNeedHeaderField.length)
			length = strNeedHeaderName.length;
		else
			length = strNeedHeaderField.length;

		for (int i = 0; i < length; i++) {
			arName[i] = strNeedHeaderName[i];
			arField[i] = strNeedHeaderField[i];
		}

		return result;
	}

	/**
	 * Refreshes the local address and contact user part, then calls the library's optionsService
	 * with the three header names. This happens only when the service state is 0 or 2; in any
	 * other state nothing is sent and PROGRAM_ERROR is returned. No lock is taken.
	 */
	Result optionsService(String localIp, String sipExtension) {
		trace("optionsService >> ");

		final int serviceState = mSupree.getServiceState(mServiceId);

		Result result = Result.PROGRAM_ERROR;
		if (serviceState == 0 || serviceState == 2) {
			final String targetStrings[] = { "X-MPR-ID", "X-Supported", "Server" };
			result = getErrorCode(mSupree.setSipLocalAddress(mServiceId, localIp));
			trace("optionsService setSipLocalAddress: " + result);

			if (result != Result.SUCCESSFUL) {
				Configurations.errorTrace(Tag, "setSipLocalAddress error " + result);
				trace("optionsService << ");
				return result;
			}

			result = getErrorCode(mSupree.setSipContactUserPart(mServiceId, sipExtension));
			trace("optionsService setSipContactUserPart: " + result);

			if (result != Result.SUCCESSFUL) {
				Configurations.errorTrace(Tag, "setSipContactUserPart error " + result);
				trace("optionsService << ");
				return result;
			}

			result = getErrorCode(SupreeEmbedded.getInstance().optionsService(mServiceId, targetStrings));
			if (result != Result.SUCCESSFUL)
				trace("optionsService error " + result);

		}
		trace("optionsService << ");
		return result;
	}

	/**
	 * Translates library return codes into Result: 0 becomes SUCCESSFUL, and each listed negative
	 * code maps to its own SUPREE_ value. Any code not listed, such as a positive value or the
	 * -10000 from setDtmfCapability, becomes UNKNOWN.
	 */
	static final Result getErrorCode(int errorCode) {
		Result ret;

		switch (errorCode) {
		case -1:
			ret = Result.SUPREE_PROGRAM_ERROR;
			break;
		case -2:
			ret = Result.SUPREE_SYSTEM_ERROR;
			break;
		case -3:
			ret = Result.SUPREE_INVALID_PARAM;
			break;
		case -4:
			ret = Result.SUPREE_NOT_INITIALIZED;
			break;
		case -5:
			ret = Result.SUPREE_INVALID_SERVICESTATE;
			break;
		case -6:
			ret = Result.SUPREE_INVALID_SESSIONSTATE;
			break;
		case -7:
			ret = Result.SUPREE_INVALID_CHANGEMEDIASTATE;
			break;
		case -8:
			ret = Result.SUPREE_INSUFFICIENT_RESOURCE;
			break;
		case -101:
			ret = Result.SUPREE_NOT_SET_LOCAL_ID;
			break;
		case 0:
			ret = Result.SUCCESSFUL;
			break;
		case -102:
			ret = Result.SUPREE_INVALID_LOCAL_ID;
			break;
		case -103:
			ret = Result.SUPREE_INVALID_LOCAL_PORT;
			break;
		case -104:
			ret = Result.SUPREE_NOT_SET_SIP_SERVER_ADDRESS;
			break;
		case -105:
			ret = Result.SUPREE_INVALID_SIP_SERVER_PORT;
			break;
		case -106:
			ret = Result.SUPREE_NETWORK_IF_NOT_FOUND;
			break;
		case -107:
			ret = Result.SUPREE_UNSUPPORTED_ADDRESSFAMILY;
			break;
		case -108:
			ret = Result.SUPREE_UNSUPPORTED_SIPURISCHEME;
			break;
		case -109:
			ret = Result.SUPREE_INVALID_SIP_REGISTER_EXPIRE_TIME;
			break;
		case -110:
			ret = Result.SUPREE_INVALID_SIP_MIN_SESSION_EXPIRE_TIME;
			break;
		case -111:
			ret = Result.SUPREE_INVALID_SIP_SESSION_EXPIRE_TIME;
			break;
		case -112:
			ret = Result.SUPREE_INVALID_TLS_PARAM;
			break;
		case -113:
			ret = Result.SUPREE_HGW_NOT_FOUND;
			break;
		case -114:
			ret = Result.SUPREE_HGW_TEL_NUM_WAS_ALREADY_USING;
			break;
		case -115:
			ret = Result.SUPREE_NETWORK_LINKDOWN;
			break;
		case -201:
			ret = Result.SUPREE_SIP_PORT_IN_USE;
			break;
		case -202:
			ret = Result.SUPREE_REGISTER_TIMEOUT;
			break;
		case -203:
			ret = Result.SUPREE_REGISTER_FAILED;
			break;
		case -204:
			ret = Result.SUPREE_SIP_AUTH_FAILED;
			break;
		case -205:
			ret = Result.SUPREE_INVALID_REMOTE_ID;
			break;
		case -206:
			ret = Result.SUPREE_BUSY;
			break;
		case -207:
			ret = Result.SUPREE_NO_ANSWER;
			break;
		case -208:
			ret = Result.SUPREE_NOT_ACCEPTABLE;
			break;
		case -209:
			ret = Result.SUPREE_BAD_REQUEST;
			break;
		case -210:
			ret = Result.SUPREE_FORBIDDEN;
			break;
		case -211:
			ret = Result.SUPREE_SERVICE_CONGESTION;
			break;
		case -212:
			ret = Result.SUPREE_RESTRICTED;
			break;
		case -301:
			ret = Result.SUPREE_NOT_IN_CAPABILITIES;
			break;
		case -302:
			ret = Result.SUPREE_INVALID_AUDIO_ENCODING_LIST;
			break;
		case -303:
			ret = Result.SUPREE_INVALID_AUDIO_ENCODING_INFO;
			break;
		case -304:
			ret = Result.SUPREE_INVALID_AUDIO_CRYPTO_LIST;
			break;
		case -305:
			ret = Result.SUPREE_INVALID_VIDEO_ENCODING_LIST;
			break;
		case -306:
			ret = Result.SUPREE_INVALID_VIDEO_ENCODING_INFO;
			break;
		case -307:
			ret = Result.SUPREE_INVALID_VIDEO_CRYPTO_LIST;
			break;
		case -308:
			ret = Result.SUPREE_INVALID_USER_CRYPTO_NAME;
			break;
		case -309:
			ret = Result.SUPREE_DUPLICATED_PAYLOAD_TYPE;
			break;
		case -310:
			ret = Result.SUPREE_NO_AVAILABLE_DYNAMIC_PAYLOAD_TYPE;
			break;
		case -311:
			ret = Result.SUPREE_INVALID_APPLICATION_FORMAT;
			break;
		case -312:
			ret = Result.SUPREE_INVALID_APPLICATION_TRANSPORT;
			break;
		case -313:
			ret = Result.SUPREE_INVALID_APPLICATION_BANDWIDTH;
			break;
		case -314:
			ret = Result.SUPREE_INVALID_APPLICATION_USER_PORT;
			break;
		case -315:
			ret = Result.SUPREE_INVALID_AUDIO_FALLBACK_LIST_HIKARIDENWAUNI2;
			break;
		case -317:
			ret = Result.SUPREE_INVALID_AUDIO_VIDEO_FALLBACK_LIST_HIKARIDENWAUNI2;
			break;
		case -316:
			ret = Result.SUPREE_INVALID_VIDEO_FALLBACK_LIST_HIKARIDENWAUNI2;
			break;
		case -318:
			ret = Result.SUPREE_INVALID_AUDIO_FALLBACK_LIST_PCMU_HIKARIDENWAUNI2;
			break;
		case -319:
			ret = Result.SUPREE_UNSUPPORTED_MEDIA_HIKARIDENWAUNI2;
			break;
		case -320:
			ret = Result.SUPREE_UNSUPPORTED_BANDWIDTH_HIKARIDENWAUNI2;
			break;
		case -321:
			ret = Result.SUPREE_INVALID_MEDIATYPE_IN_EMERGENCY_CALL;
			break;
		case -322:
			ret = Result.SUPREE_TOO_MANY_MEDIA_LINES;
			break;
		case -323:
			ret = Result.SUPREE_MEDIA_CALLBACK_FAILED;
			break;
		case -402:
			ret = Result.SUPREE_INCOMPATIBLE_NETWORK_ADDRESS_FORMATS;
			break;
		case -401:
			ret = Result.SUPREE_INCOMPATIBLE_NETWORK_PROTOCOL;
			break;
		case -403:
			ret = Result.SUPREE_INCOMPATIBLE_TRANSPORT_PROTOCOL;
			break;
		case -404:
			ret = Result.SUPREE_INCOMPATIBLE_CRYPTO_TYPE;
			break;
		case -405:
			ret = Result.SUPREE_MEDIA_TYPE_NOT_AVAILABLE;
			break;
		case -406:
			ret = Result.SUPREE_INCOMPATIBLE_MEDIA_FORMAT;
			break;
		case -407:
			ret = Result.SUPREE_INSUFFICIENT_BANDWIDTH;
			break;
		case -501:
			ret = Result.SUPREE_APPLICATION_MEDIA_PORT_IN_USE;
			break;
		case -502:
			ret = Result.SUPREE_APPLICATION_MEDIA_DISCONNECTED;
			break;
		case -503:
			ret = Result.SUPREE_APPLICATION_MEDIA_ABORTED;
			break;
		default:
			ret = Result.UNKNOWN;
			break;
		}

		return ret;
	}

}
