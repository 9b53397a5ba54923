/*
 * Decides whether a server or client certificate chain is trusted, by trying several checks in a
 * fixed order. For servers, the order is: the verify switch or callback, an optional custom trust
 * callback, a custom trust manager built from asset and string certificates, the system default
 * trust manager, and preset asset certificate digests. If all of these fail, the user is asked
 * through a prompt and the thread blocks until they choose. Construction runs initialization,
 * which must finish before any check, because checks throw IllegalStateException otherwise. Static
 * state (the lock, the prompt-showing flag and the preset file set) is shared by every instance.
 * The user's choice passes through PrefCertManager and is cleared after each prompt.
 */
package com.mobile.emm.ssl.sdk.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.TextUtils;

import com.mobile.emm.ssl.sdk.PromptTrustCertCallback;
import com.mobile.emm.ssl.sdk.SSLTrustCallback;
import com.mobile.emm.ssl.sdk.SslCertDigestSDK;
import com.mobile.emm.ssl.sdk.cert.SslCertManager;
import com.mobile.emm.ssl.sdk.cert.SslCertUtils;
import com.mobile.emm.ssl.sdk.log.Log;
import com.mobile.emm.ssl.sdk.model.SslSocketFactoryImpl;
import com.mobile.emm.ssl.sdk.ui.SslUiDispatcher;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * SSl Core TrustManager
 *
 * @see CertVerifyCallback
 * @see SslDebugHelper#setDebugMode(boolean)
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class SslCoreTrustManager implements X509TrustManager {
    // Not final and static, so setTAG renames the log tag for every instance at once.
    private static String TAG = SslCoreTrustManager.class.getSimpleName();
    protected X509TrustManager mDefaultTrustManager;//default trust manager
    protected X509TrustManager mCustomTrustManager;//custom trust manager

    // Holds only the custom trust manager's issuers, never the system ones. Stays null until
    // initAcceptedIssuers succeeds, and getAcceptedIssuers returns it as is.
    protected X509Certificate[] mAcceptedIssuers;

    protected Context mContext;
    // Read only when neither this instance nor SslCertManager supplies a CertVerifyCallback.
    protected boolean mServerCertVerifyEnabled = true;//Server Cert verify switch
    protected CertVerifyCallback mCertVerifyCallback;//Server Cert verify Callback
    protected SSLTrustCallback mCustomTrustCallback;//custom trust Callback

    protected PromptTrustCertCallback mPromptTrustCertCallback;//Prompt trust Cert Callback

    // When false, handleCertificateFailed starts no prompt, but it still waits one second and then
    // reads whatever choice is stored.
    protected boolean mPromptUnsafeCertEnabled = true;//default support to prompt unsafe trust cert
    // Filled lazily by getRequestHostName. Once non-empty, it keeps its value until
    // setRequestHostName replaces it.
    protected String mRequestHostName;//Request Host Name

    // Copied once at construction, so later calls to SslDebugHelper.setDebugMode do not change it.
    protected boolean mDebugMode = SslDebugHelper.isDebugMode();//Debug Logger switch

    // Set true only as the last step of doInitTrustManager. It is cleared at the start of every
    // init and on failure, and while it is false, checkServerTrusted and checkClientTrusted throw
    // IllegalStateException.
    protected boolean mInitTrustManagerDone = false;//TrustManager is init done or not

    // Init runs before the switch is stored, which has no effect because initialization never
    // reads mServerCertVerifyEnabled. An init failure escapes as RuntimeException, so the object
    // is never returned.
    public SslCoreTrustManager(Context context, boolean serverCertVerifyEnabled) {
        mContext = context;
        initTrustManager(false);
        mServerCertVerifyEnabled = serverCertVerifyEnabled;
    }

    public SslCoreTrustManager(Context context) {
        mContext = context;
        initTrustManager(false);
    }

    // The lists are assigned before init so getLocalCustomManager builds from them. A null list
    // still falls back to SslCertManager.
    public SslCoreTrustManager(Context context, List<String> assetCertList, List<String> certStrList,
                               boolean serverCertVerifyEnabled) {
        mContext = context;
        mAssetCertList = assetCertList;
        mCertStrList = certStrList;
        mServerCertVerifyEnabled = serverCertVerifyEnabled;
        initTrustManager(false);
    }

    // An available callback always decides, whatever mServerCertVerifyEnabled holds. For example,
    // a callback returning false turns verification off even when the constructor passed true.
    public boolean isServerCertVerifyEnabled() {
        CertVerifyCallback callback = getCertVerifyCallback();
        if (callback != null) {
            return callback.onCertVerifyEnabled();
        } else {
            return mServerCertVerifyEnabled;
        }
    }

    public void setCustomTrustCallback(SSLTrustCallback customTrustCallback) {
        Log.i(TAG, "setCustomTrustCallback: " + customTrustCallback);
        mCustomTrustCallback = customTrustCallback;
    }

    public void setCertVerifyCallback(CertVerifyCallback certVerifyCallback) {
        Log.i(TAG, "setCertVerifyCallback: " + certVerifyCallback);
        mCertVerifyCallback = certVerifyCallback;
    }

    // The instance callback takes precedence, and the global one from SslCertManager is used only
    // when none is set here.
    public CertVerifyCallback getCertVerifyCallback() {
        if (mCertVerifyCallback != null) {
            return mCertVerifyCallback;
        } else {
            return SslCertManager.getCertVerifyCallback();
        }
    }

    public void setPromptTrustCertCallback(PromptTrustCertCallback promptTrustCertCallback) {
        mPromptTrustCertCallback = promptTrustCertCallback;
    }

    /**
     * init TrustManager public API
     *
     * @param forceUpdate forceUpdate
     */
    public void initTrustManager(boolean forceUpdate) {
        // Checked failures are rethrown as RuntimeException with the init flag cleared, so later
        // trust checks fail with IllegalStateException instead of running on half-loaded managers.
        try {
            doInitTrustManager(forceUpdate);
        } catch (Throwable e) {
            Log.e(TAG, "initTrustManager failed: " + e, e);
            mInitTrustManagerDone = false;
            throw new RuntimeException(e);
        }
    }

    /**
     * force update custom TrustManager
     *
     * @return true if custom TrustManager is available
     */
    public boolean initCustomTrustManager() {
        Log.i(TAG, "initCustomTrustManager: update custom TrustManager");
        try {
            // Always rebuilds the custom manager from the current lists. It does not refresh
            // mAcceptedIssuers, reload the system manager or touch mInitTrustManagerDone.
            doInitCustomTrustManager(true);
            return mCustomTrustManager != null;
        } catch (Throwable e) {
            Log.e(TAG, "initTrustManager failed: " + e, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * init Default TrustManager,mean system default Trust Manager
     *
     * @param forceUpdate from local cert
     */
    protected synchronized void doInitTrustManager(boolean forceUpdate) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException {
        Log.i(TAG, "doInitTrustManager: update=" + forceUpdate);
        // Cleared first so that any throw below leaves the instance marked as not initialized.
        mInitTrustManagerDone = false;

        mDefaultTrustManager = getDefaultManager();
        // The system manager is reloaded on every call, while the custom one is rebuilt only when
        // forced or not yet loaded.
        doInitCustomTrustManager(forceUpdate);

        // Both managers are required. A missing one aborts init before the issuers and preset
        // digests are set up.
        if (mDefaultTrustManager == null || mCustomTrustManager == null) {
            Log.e(TAG, "doInitTrustManager: Invalid mDefaultTrustManager="
                    + mDefaultTrustManager + ", mCustomTrustManager=" + mCustomTrustManager);
            throw new IOException("Couldn't load X509TrustManager");
        }

        initAcceptedIssuers();
        // The returned digest count is ignored. This step only registers files already placed in
        // the static preset set.
        initPresetAssetServerCertFiles();

        mInitTrustManagerDone = true;
        Log.i(TAG, "doInitTrustManager: Finished");
    }

    protected void ensureInitTrustManagerDone() {
        if (!mInitTrustManagerDone) {
            Log.e(TAG, "ensureInitTrustManagerDone: " + "Init TrustManager is not done");
            throw new IllegalStateException("Init TrustManager is not done");
        }
    }

    // An empty or null issuer result is only logged, so init still succeeds and getAcceptedIssuers
    // may return it.
    protected void initAcceptedIssuers() throws IOException {
        if (mCustomTrustManager == null) {
            Log.w(TAG, "initAcceptedIssuers: mCustomTrustManager is null");
            return;
        }

        mAcceptedIssuers = SslCertUtils.getAcceptedIssuers(mCustomTrustManager);

        if (mAcceptedIssuers == null || mAcceptedIssuers.length == 0) {
            Log.w(TAG, "initAcceptedIssuers: Invalid mAcceptedIssuers " + mAcceptedIssuers);
        }
    }

    /**
     * init or update Local Trust Manager
     * 1. Please set mContext before this function called
     *
     * @param forceUpdate from local cert
     */
    protected void doInitCustomTrustManager(boolean forceUpdate) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        Log.i(TAG, "initCustomTrustManager: update=" + forceUpdate);

        //Init local TrustManager without set
        if (mCustomTrustManager == null || forceUpdate) {
            // Lists changed through setAssetCertList or setCertStrList take effect only here, so
            // they stay unused until the next forced reload.
            mCustomTrustManager = getLocalCustomManager();
            Log.i(TAG, "Local TrustManager: " + mCustomTrustManager);
        }
    }

    protected void addToAccepted(ArrayList<X509Certificate> accepted,
                                 X509TrustManager trustManager) {
        SslCertUtils.addToAccepted(accepted, trustManager);
    }

    protected X509TrustManager getDefaultManager() throws KeyStoreException,
            NoSuchAlgorithmException {
        return SslCertUtils.getSystemDefaultManager();
    }

    // A null list means "ask SslCertManager". The fetched list is stored back, so later reloads
    // reuse it instead of fetching again.
    List<String> mAssetCertList = null;
    List<String> mCertStrList = null;

    protected X509TrustManager getLocalCustomManager()
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {

        Context context = mContext;
        // The thrown NullPointerException reaches callers wrapped in RuntimeException by
        // initTrustManager or initCustomTrustManager.
        if (context == null) {
            Log.e(TAG, "getLocalCustomManager: context is null");
            throw new NullPointerException("getLocalManager: context is null");
        }

        // Fetched once and kept in the field, so assets added later are picked up only after
        // setAssetCertList(null) and a forced reload.
        if (mAssetCertList == null) {
            Log.w(TAG, "getLocalCustomManager: mAssetCertList is null, Get from SslCertManager");
            mAssetCertList = SslCertManager.getAssetSslCertFileList(context);
        }

        if (mCertStrList == null) {
            Log.w(TAG, "getLocalCustomManager: mCertStrList is null, Get from SslCertManager");
            mCertStrList = SslCertManager.getSslCertStrList(context);
        }

        return SslCertManager.getLocalTrustManager(context, mAssetCertList, mCertStrList);
    }


    // Takes effect only when the custom manager is rebuilt with forceUpdate true.
    public void setAssetCertList(List<String> assetCertList) {
        mAssetCertList = assetCertList;
    }

    public void setCertStrList(List<String> certStrList) {
        mCertStrList = certStrList;
    }

    // Turns the custom manager's exception into false, so the caller can go on to the system
    // check. A missing manager counts as not trusted.
    protected boolean checkCustomCertification(X509Certificate[] chain, String authType) {
        if (mCustomTrustManager == null) {
            Log.w(TAG, "checkCustomCertification: return mCustomTrustManager is null");
            return false;
        }
        try {
            mCustomTrustManager.checkServerTrusted(chain, authType);
            return true;
        } catch (CertificateException e) {
            Log.e(TAG, "checkCustomCertification failed: " + e);
            return false;
        }
    }

    // Returns false when no callback is set or when the callback declines, and either result makes
    // onPromptTrustCert show the built-in prompt.
    protected boolean doPromptTrustCertCallback(X509Certificate[] chain) {
        String host = getRequestHostName();

        if (mPromptTrustCertCallback != null) {
            boolean promptHandled = mPromptTrustCertCallback.onPromptTrustCert(chain, host);
            Log.i(TAG, "doPromptTrustCertCallback: handled by " + mPromptTrustCertCallback);
            return promptHandled;
        }
        return false;
    }

    // The built-in prompt is started through SslUiDispatcher. If no activity can handle it, the
    // ActivityNotFoundException is caught in handleCertificateFailed.
    protected void onPromptTrustCert(X509Certificate[] chain) {
        String host = getRequestHostName();

        if (doPromptTrustCertCallback(chain)) {
            Log.i(TAG, "onPromptTrustCert: handled by " + mPromptTrustCertCallback);
        } else {
            Log.i(TAG, "onPromptTrustCert: Starting prompt Trust Cert");
            SslUiDispatcher.handlePromptTrustCert(mContext, chain, host);
        }
    }

    /**
     * check server certificate by ourselves
     *
     * @param chain    server chain certificates
     * @param authType authType, eg: RSA
     * @throws CertificateException may throws CertificateException when certificate not trusted
     * @see #checkCustomCertification(X509Certificate[], String)
     * @see #checkServerTrustedBySystem(X509Certificate[], String)
     */
    protected void checkServerTrustedByOurselves(
            X509Certificate[] chain, String authType)
            throws CertificateException {
        // -1 marks a null chain in the log, so it can be told apart from an empty one.
        int chainLength = chain != null ? chain.length : -1;
        Log.i(TAG, "checkServerTrustedByOurselves: certificates length=" + chainLength + ", authType=" + authType);

        // Order of trust: custom manager, then the system manager, then the preset digests, then
        // the user's choice. The first success returns.
        if (checkCustomCertification(chain, authType)) {
            Log.d(TAG, "checkServerTrustedByOurselves: Success to check custom certification");
            return;
        }

        try {
            Log.d(TAG, "checkServerTrustedByOurselves: checking by system.");
            checkServerTrustedBySystem(chain, authType);
        } catch (CertificateException e) {
            Log.e(TAG, "checkServerTrustedByOurselves: Check by defaultTrustManager failed: " + e);

            // try to check local server cert
            if (checkPresetServerCertTrusted(chain)) {
                Log.w(TAG, "checkServerTrustedByOurselves: Trusted by local preset server cert");
                return;
            }

            // This returns normally only when the user chose to trust, and in that case the chain
            // is accepted. A refusal rethrows, which skips the certificate logging below.
            handleCertificateFailed(e, chain);
            SslCertUtils.printCertInfoLog(chain);
        }
    }

    /**
     * check server certificate by system trust manager
     *
     * @param chain    server certificates
     * @param authType authType eg. RSA
     * @throws CertificateException may throws CertificateException when certificate not trusted
     * @see X509TrustManager#checkServerTrusted(X509Certificate[], String)
     */
    protected void checkServerTrustedBySystem(X509Certificate[] chain, String authType)
            throws CertificateException {
        // A missing default manager is reported as an untrusted chain rather than as a null
        // pointer.
        if (mDefaultTrustManager == null) {
            Log.w(TAG, "checkServerTrustedBySystem: Default Trust Manager is null");
            throw new CertificateException("Default Trust Manager is null");
        }

        try {
            Log.d(TAG, "checkServerTrustedBySystem: checking defaultTrustManager");
            mDefaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            Log.w(TAG, "checkServerTrustedBySystem failed: " + e);
            throw e;
        }
    }

    /**
     * wait user select operator when trust target server certificate
     *
     * @param chain certificate chain
     */
    protected void handleCertificateFailed(CertificateException e, X509Certificate[] chain) throws CertificateException {
        // Blocks the calling TLS thread until the user decides. It then either rethrows the
        // original exception or returns, which accepts the chain.
        try {
            if (onPromptUnsafeCertEnabled()) {
                //noinspection ConstantConditions
                onPromptTrustCert(chain);
            }
            Log.w(TAG, "handleCertificateFailed: waiting user make their selection, just waiting.....");

            // A started trust screen is waited for until the user leaves it; otherwise 1 s.
            synchronized (mWaitUserOperation) {
                // A one-second grace period lets the UI call onCertConfirmDialogShow. If nothing
                // shows in that time, the stored choice is read straight away.
                if (!mPromptShowing) {
                    mWaitUserOperation.wait(1000);
                }
                // The loop re-checks the flag after every wake-up. Only onCertConfirmDialogDismiss
                // clears it and notifies, so a dialog that is never dismissed blocks this thread
                // indefinitely.
                while (mPromptShowing) {
                    mWaitUserOperation.wait();
                }
            }

            // The choice is read from PrefCertManager for mContext. With nothing stored, the
            // result decides between rethrowing and accepting.
            boolean trustCert = isUserTrustSelectCertOrNot();
            Log.w(TAG, "handleCertificateFailed: user select trust operation as : " + trustCert);

            if (!trustCert) {
                Log.e(TAG, "handleCertificateFailed: user not trust, just throw certException: " + e);
                throw e;
            }

            // A reload failure is logged and swallowed, so the chain is still accepted once the
            // user has chosen to trust it.
            try {
                Log.w(TAG, "handleCertificateFailed: reInit TrustManager");
                initTrustManager(true);
            } catch (Exception initException) {
                Log.e(TAG, "handleCertificateFailed: initTrustManager failed: " + initException, initException);
            }

        } catch (InterruptedException e1) {
            Log.e(TAG, "handleCertificateFailed InterruptedException: " + e1, e1);
            // The caller sees the original CertificateException, not the interruption.
            throw e;//throw the original certException
        } catch (ActivityNotFoundException exception) {
            Log.e(TAG, "handleCertificateFailed ActivityNotFoundException: " + exception, exception);
            throw e;//throw the original certException
        } finally {
            // Runs on every path so that a stored choice cannot carry over to the next failed
            // certificate.
            removeUserTrustSelectCertOrNot();
        }
    }

    // Static, so server checks from every instance run one at a time, including the time spent
    // waiting for a user prompt.
    protected static Object mLockObject = new Object();
    // Guards mPromptShowing and is the monitor that handleCertificateFailed waits on.
    public static Object mWaitUserOperation = new Object();
    // Static, so one dialog's state is seen by checks from every instance.
    private static boolean mPromptShowing = false;

    // The calling thread holds both this instance's monitor and the static mLockObject for the
    // whole check, including any user prompt.
    @Override
    public synchronized void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        ensureInitTrustManagerDone();

        // With verification off, any chain is accepted, including a null one.
        if (!isServerCertVerifyEnabled()) {
            int certificateCount = chain != null ? chain.length : -1;
            Log.d(TAG, "checkServerTrusted: 509certificate chain="
                    + Arrays.toString(chain) + ", authType=" + authType);
            Log.w(TAG, "checkServerTrusted: Ignored for server cert is disabled, cert count is " + certificateCount);
            Log.w(TAG, "checkServerTrusted: ignored for disabled");
            return;
        }

        // The callback can only add trust: true accepts at once, while false falls through to the
        // normal checks.
        if (mCustomTrustCallback != null) {
            Log.d(TAG, "checkServerTrusted: Processing server trusted by custom trust Callback=" + mCustomTrustCallback);
            if (mCustomTrustCallback.onServerTrusted(chain, authType)) {
                Log.i(TAG, "checkServerTrusted: Handled by custom trust Callback=" + mCustomTrustCallback);
                return;
            }
        }

        synchronized (mLockObject) {
            try {
                Log.d(TAG, "checkServerTrusted: start check Server Trusted By Ourselves");
                checkServerTrustedByOurselves(chain, authType);
            } catch (CertificateException e) {
                Log.e(TAG, "checkServerTrusted failed: " + e, e);
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mAcceptedIssuers;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        ensureInitTrustManagerDone();

        Log.d(TAG, "checkClientTrusted: chain=" + Arrays.toString(chain) + ", authType=" + authType);
        if (mCustomTrustCallback != null) {
            Log.d(TAG, "checkClientTrusted: Processing server trusted by custom trust Callback="
                    + mCustomTrustCallback);
            if (mCustomTrustCallback.onClientTrusted(chain, authType)) {
                Log.i(TAG, "checkClientTrusted: Handled by custom trust Callback="
                        + mCustomTrustCallback);
                return;
            }
        }

        if (mCustomTrustManager != null) {
            try {
                mCustomTrustManager.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                Log.w(TAG, "checkClientTrusted: custom TrustManager failed: " + e);
            }
        }

        if (mDefaultTrustManager == null) {
            Log.w(TAG, "checkClientTrusted: Default Trust Manager is null");
            throw new CertificateException("Default Trust Manager is null");
        }
        mDefaultTrustManager.checkClientTrusted(chain, authType);
    }

    // Falls back to SslSocketFactoryImpl's host only while the cached value is empty.
    public String getRequestHostName() {
        if (TextUtils.isEmpty(mRequestHostName)) {
            mRequestHostName = SslSocketFactoryImpl.getRequestHostName();
        }
        return mRequestHostName;
    }

    public void setRequestHostName(String requestHostName) {
        mRequestHostName = requestHostName;
    }

    public void setServerCertVerifyEnabled(boolean verifyEnabled) {
        mServerCertVerifyEnabled = verifyEnabled;
    }

    public void setPromptUnsafeCertEnabled(boolean promptUnsafeCertEnabled) {
        mPromptUnsafeCertEnabled = promptUnsafeCertEnabled;
    }

    public boolean isPromptUnsafeCertEnabled() {
        return mPromptUnsafeCertEnabled;
    }

    // Returns the same value as isPromptUnsafeCertEnabled and is the one handleCertificateFailed
    // consults.
    public boolean onPromptUnsafeCertEnabled() {
        return mPromptUnsafeCertEnabled;
    }

    // Sets the flag without notifying, so a waiting check notices it only when its one-second
    // timed wait ends.
    public static void onCertConfirmDialogShow() {
        synchronized (mWaitUserOperation) {
            mPromptShowing = true;
        }
    }

    // notifyAll wakes every check blocked on a prompt, and each then reads the stored choice.
    public static void onCertConfirmDialogDismiss() {
        synchronized (mWaitUserOperation) {
            mPromptShowing = false;
            mWaitUserOperation.notifyAll();
        }
    }

    public static void confirmTrustCertificate(Context context) {
        PrefCertManager.confirmTrustCertificate(context);
    }

    /**
     * set user select trust operation or not
     *
     * @param trust true: trust certificate
     */
    public void setUserTrustSelectCertOrNot(boolean trust) {
        // Stored in PrefCertManager under mContext, where handleCertificateFailed reads it after
        // the prompt closes.
        PrefCertManager.setUserTrustSelectCertOrNot(mContext, trust);
    }

    /**
     * user select trust operation or not
     *
     * @return true: trust certificate
     */
    public boolean isUserTrustSelectCertOrNot() {
        return PrefCertManager.isUserTrustSelectCertOrNot(mContext);
    }

    public void removeUserTrustSelectCertOrNot() {
        PrefCertManager.removeUserTrustSelectCertOrNot(mContext);
    }

    /**
     * init asset server cert file digest
     *
     * @param certFilePathList asset cert file paths
     */
    public int initAssetServerCertFileDigest(String... certFilePathList) {
        return SslCertDigestSDK.initAssetServerCertFileDigest(mContext, certFilePathList);
    }

    /**
     * add server cert sha-1 thumbprint for trust
     *
     * @param sha1Thumbprints local cert sha-1 thumbprints
     */
    public void addServerCertSha1Thumbprint(String... sha1Thumbprints) {
        SslCertDigestSDK.addServerCertSha1Thumbprint(sha1Thumbprints);
    }

    public void addServerCertSha1Thumbprint(Collection<String> sha1Thumbprints) {
        SslCertDigestSDK.addServerCertSha1Thumbprints(sha1Thumbprints);
    }

    /**
     * check local server cert trusted
     *
     * @param chain server cert chain
     * @return true mean trusted
     */
    public static boolean checkLocalServerCertTrusted(X509Certificate... chain) {
        return SslCertDigestSDK.checkLocalServerCertTrusted(chain);
    }

    public static boolean checkLocalServerCertTrusted(List<X509Certificate> chain) {
        return SslCertDigestSDK.checkLocalServerCertTrusted(chain);
    }

    // Static, and returns false without any digest lookup while no preset files are registered.
    protected static boolean checkPresetServerCertTrusted(X509Certificate... chain) {
        if (!hasAssetServerCertFile()) {
            return false;
        }

        Log.w(TAG, "checkPresetServerCertTrusted: try to check local server cert trusted");
        return checkLocalServerCertTrusted(chain);
    }

    // Process-wide and synchronized, and being a set, it keeps each path only once however often
    // it is added.
    private static final Set<String> ASSET_SERVER_CERT_FILE_SET
            = Collections.synchronizedSet(new HashSet<String>());

    public static boolean hasAssetServerCertFile() {
        return !ASSET_SERVER_CERT_FILE_SET.isEmpty();
    }

    // Files added here enable the digest fallback immediately, but their digests are loaded only
    // at the next init.
    public static void addPresetAssetServerCertFiles(Collection<String> certFiles) {
        ASSET_SERVER_CERT_FILE_SET.addAll(certFiles);
    }

    // Copies the shared set to an array and returns the count reported by SslCertDigestSDK, or 0
    // when nothing is registered.
    public int initPresetAssetServerCertFiles() {
        if (!hasAssetServerCertFile()) {
            Log.w(TAG, "initPresetAssetServerCertFiles: has no asset server cert files");
            return 0;
        }

        Set<String> presetCertFiles = ASSET_SERVER_CERT_FILE_SET;

        Log.w(TAG, "initPresetAssetServerCertFiles: " + presetCertFiles);
        String[] certFiles = new String[presetCertFiles.size()];
        presetCertFiles.toArray(certFiles);

        return initAssetServerCertFileDigest(certFiles);
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    public boolean isInitTrustManagerDone() {
        return mInitTrustManagerDone;
    }

    public static void setTAG(String tag) {
        TAG = tag;
    }

    // Unlike toString, also shows the accepted issuers and the certificate lists.
    public String toDetailString() {
        return "SslCoreTrustManager{" +
                "hashCode=" + System.identityHashCode(this) +
                ", mDefaultTrustManager=" + mDefaultTrustManager +
                ", mCustomTrustManager=" + mCustomTrustManager +
                ", mAcceptedIssuers=" + Arrays.toString(mAcceptedIssuers) +
                ", mContext=" + mContext +
                ", mServerCertVerifyEnabled=" + mServerCertVerifyEnabled +
                ", mCertVerifyCallback=" + mCertVerifyCallback +
                ", mCustomTrustCallback=" + mCustomTrustCallback +
                ", mPromptTrustCertCallback=" + mPromptTrustCertCallback +
                ", mPromptUnsafeCertEnabled=" + mPromptUnsafeCertEnabled +
                ", mRequestHostName='" + mRequestHostName + '\'' +
                ", mDebugMode=" + mDebugMode +
                ", mInitTrustManagerDone=" + mInitTrustManagerDone +
                ", mAssetCertList=" + mAssetCertList +
                ", mCertStrList=" + mCertStrList +
                '}';
    }

    @Override
    public String toString() {
        return "SsCoreTrustManager{" +
                "hashCode=" + System.identityHashCode(this) +
                ", mDefaultTrustManager=" + mDefaultTrustManager +
                ", mCustomTrustManager=" + mCustomTrustManager +
                ", mContext=" + mContext +
                ", mServerCertVerifyEnabled=" + mServerCertVerifyEnabled +
                ", mCertVerifyCallback=" + mCertVerifyCallback +
                ", mCustomTrustCallback=" + mCustomTrustCallback +
                ", mPromptTrustCertCallback=" + mPromptTrustCertCallback +
                ", mPromptUnsafeCertEnabled=" + mPromptUnsafeCertEnabled +
                ", mRequestHostName='" + mRequestHostName + '\'' +
                ", mDebugMode=" + mDebugMode +
                ", mInitTrustManagerDone=" + mInitTrustManagerDone +
                '}';
    }
}
