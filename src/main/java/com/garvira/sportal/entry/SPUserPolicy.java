/*
 * Holds a user's security policy: internet-blocking exceptions as IP ranges, encrypted-storage
 * (vspace) settings, gesture login, device management and app package flags. It has two parsers
 * for differently shaped JSON. The static fromBrokerJSON reads top-level inet_blocking keys and a
 * flat "policy" object. parseFromJSON refreshes an existing instance from an "mpolicy" object
 * whose vspace and control entries are JSON stored inside strings. Both parsers start with
 * initialize(), and dnsSplit is transient, so serialization drops it.
 */
package com.garvira.sportal.entry;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.gateway.GatewayLink;
import com.garvira.sportal.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SPUserPolicy implements Serializable {
    private static final long serialVersionUID = 5470728710999922280L;
    private final static String TAG = "SPUserPolicy";

    public boolean inetBlockingEnable = false;
    public List<SPIPRange> inetBlockingBlackList = new ArrayList<>();

    public boolean vspaceEnable = false;
    public boolean vspaceEraseOnUninstall = false;
    public boolean vspaceEraseOnRooted = false;
    /**
     * The parsers only ever store "sm4" or "aes" here, and initialize() does not reset it.
     */
    public String vspaceAlgo = "aes";
    public int vspaceEraseOnTimeout = 0;
    public String vspaceWhiteList = "";
    public String vspaceBlackList = "";

    public int gestureExpires = 0;
    public boolean gestureLogin = false;

    public boolean dmEnable = false;
    public boolean dmCameraEnable = true;
    public int dmPasswordType = 0;
    public int dmPasswordLen = 0;
    public int dmLockScreen = 0;

    public boolean pkgappNotifyEnable = false;
    public boolean pkgappNCEnable = false;
    public int pkgappUpgrade = 0;
    public String pkgappSSOTemplate = "";
    public transient JSONObject dnsSplit = null;

    public static SPUserPolicy fromBrokerJSON(JSONObject root) {
        SPUserPolicy policy = new SPUserPolicy();
        policy.initialize();

        // 网络隔离
        policy.inetBlockingEnable = root.optInt("inet_blocking") > 0;
        String inet_blocking_blacklist = root.optString("inet_blocking_exceptions");
        // The exception list is split on "|", merged by combine() and turned into ranges. It is
        // parsed only when blocking is on and the string is non-empty; otherwise the list stays
        // empty from initialize().
        if (policy.inetBlockingEnable && !TextUtils.isEmpty(inet_blocking_blacklist)) {
            policy.inetBlockingBlackList = SPIPUtil.ipRulesToPool(inet_blocking_blacklist.trim(), "|").combine().getIPRanges();
        }

        JSONObject sp = root.optJSONObject("policy");
        // 业务 json
        if (sp != null) {
            Log.v(TAG, "fromBrokerJSON: mpolicy=%s", SPJSONUtil.toString(sp));

            policy.gestureLogin = sp.optInt("gesture_login") > 0;
            policy.gestureExpires = sp.optInt("gesture_expires");

            policy.vspaceEnable = sp.optInt("vspace_enable") > 0;
            if (policy.vspaceEnable) {
                policy.vspaceAlgo = sp.optString("vspace_algo");
                // Any value other than "RSA-SM4-SHA1" (case ignored), a missing key included, maps
                // to "aes". With vspace disabled, the erase settings keep their initialize()
                // values.
                policy.vspaceAlgo = (policy.vspaceAlgo.equalsIgnoreCase("RSA-SM4-SHA1")) ? "sm4" : "aes";
                policy.vspaceEraseOnUninstall = sp.optInt("vspace_erase_uninstall") > 0;
                policy.vspaceEraseOnRooted = sp.optInt("vspace_erase_rooted") > 0;
                policy.vspaceEraseOnTimeout = sp.optInt("vspace_erase_timeout");
            }

            policy.dmEnable = sp.optInt("mdm_enable") > 0;
            // The camera, password and lock keys are read only when mdm_enable is above zero.
            // mdm_camera must be above zero for the camera to stay allowed, and mdm_lock_seconds
            // is stored as given.
            if (policy.dmEnable) {
                policy.dmCameraEnable = sp.optInt("mdm_camera") > 0;
                policy.dmPasswordType = sp.optInt("mdm_pass_type");
                policy.dmPasswordLen = sp.optInt("mdm_pass_len");
                policy.dmLockScreen = sp.optInt("mdm_lock_seconds");

            }
        }

        // dns_split is read from the same "policy" object, independent of the block above; with no
        // policy object, dnsSplit stays null.
        JSONObject dns_split = root.optJSONObject("policy");
        if (dns_split != null) {
            policy.dnsSplit = dns_split.optJSONObject("dns_split");
        }

        Log.v(TAG, "fromBrokerJSON: Parsed policy=%s" , policy.toString());
        return policy;

    }

    public void parseFromJSON(JSONObject json) {
        // initialize() resets most fields first. It leaves vspaceAlgo, vspaceWhiteList,
        // vspaceBlackList and pkgappSSOTemplate alone, so on a reused instance they keep earlier
        // values unless this call overwrites them.
        this.initialize();

        JSONObject mpolicy = json.optJSONObject("mpolicy");
        if (mpolicy != null) {
            PLog.v("parseFromJSON: mpolicy=%s", SPJSONUtil.toString(mpolicy));

            if (mpolicy.optInt("gesture_enable") > 0) {
                // gestureExpires is clamped to at least 1, so a missing or 0 gesture_expires
                // becomes 1 and gestureLogin then depends only on gesture_login being non-zero.
                // With gesture_enable off, both keep their reset values.
                gestureExpires = Math.max(1, mpolicy.optInt("gesture_expires"));
                gestureLogin = (gestureExpires > 0) && (0 != mpolicy.optInt("gesture_login", 0));
            }

            // vspace arrives as a JSON string; when parseObject yields null, every vspace field
            // keeps its reset value.
            JSONObject vspace = SPJSONUtil.parseObject(mpolicy.optString("vspace"));
            if (vspace != null) {
                vspaceEnable = vspace.optInt("enable_encrypt") != 0;
                if (vspaceEnable) {
                    vspaceEraseOnUninstall = 0 != vspace.optInt("remove_type1");
                    vspaceEraseOnRooted = 0 != vspace.optInt("remove_type2");
                    // The timeout is used only when remove_type3 is above zero; otherwise it is 0.
                    vspaceEraseOnTimeout = (vspace.optInt("remove_type3") > 0) ? vspace.optInt("timeout") : 0;
                    vspaceWhiteList = vspace.optString("white_list", "");
                    vspaceBlackList = vspace.optString("blank_list", "");
                    // sm4 is chosen only when GatewayLink.getSSLSMXVersion returns 4 for the
                    // algorithm name, and a missing name is passed as "aes".
                    vspaceAlgo = (GatewayLink.getSSLSMXVersion(vspace.optString("encrypt_algorithm", "aes")) == 4) ?
                            "sm4" : "aes";
                }
            }

            dmEnable = mpolicy.optInt("app_device_mdm", 0) != 0;
            if (dmEnable) {
                // control is also JSON inside a string. If it does not parse, dmEnable is switched
                // back off, so device management needs both app_device_mdm and a parseable
                // control.
                JSONObject control = SPJSONUtil.parseObject(mpolicy.optString("control"));
                if (control != null) {
                    dmEnable = true;
                    dmCameraEnable = control.optInt("disable_camera") == 0;
                    if (control.optInt("enable_pass_policy") > 0) {
                        dmPasswordType = control.optInt("pass_policy_type");
                        dmPasswordLen = control.optInt("pass_length");

                        // Lock time is scaled by 60, so lock_screen 1 with lock_time 5 gives
                        // dmLockScreen 300, and lock_screen 0 gives 0 whatever lock_time holds.
                        // Password and lock fields change only when enable_pass_policy is above
                        // zero.
                        int lock = 0;
                        if (control.optInt("lock_screen") >= 1)
                            lock = control.optInt("lock_time");
                        dmLockScreen = lock * 60;
                    }
                } else {
                    dmEnable = false;
                }
            }
        }

        // Here blocking comes from split_tunnel_open and split_tunnel_list, parsed into ranges the
        // same way as in fromBrokerJSON.
        inetBlockingEnable = json.optInt("split_tunnel_open", 0) != 0;
        String inet_blocking_blacklist = json.optString("split_tunnel_list");
        if (inetBlockingEnable & !TextUtils.isEmpty(inet_blocking_blacklist)) {
            inetBlockingBlackList = SPIPUtil.ipRulesToPool(inet_blocking_blacklist.trim(), "|").combine().getIPRanges();
        }

        // dnsSplit is replaced on every call and becomes null when the key is absent.
        dnsSplit = json.optJSONObject("dns_split");

        PLog.v("parseFromJSON: Parsed user policy=%s" , this.toString());
    }

    /**
     * Restores the same values the field initializers give and clears the current blacklist in
     * place.
     */
    private void initialize() {
        vspaceEnable = false;
        vspaceEraseOnUninstall = false;
        vspaceEraseOnRooted = false;
        vspaceEraseOnTimeout = 0;
        gestureExpires = 0;
        gestureLogin = false;
        inetBlockingEnable = false;
        inetBlockingBlackList.clear();

        dmEnable = false;
        dmCameraEnable = true;
        dmPasswordType = 0;
        dmPasswordLen = 0;
        dmLockScreen = 0;

        pkgappNotifyEnable = false;
        pkgappUpgrade = 0;
        pkgappNCEnable = false;
    }

    @Override
    public String toString() {
        return "UserPolicy[vspaceEnable=" + vspaceEnable +
                ", vspaceEraseOnUninstall=" + vspaceEraseOnUninstall +
                ", vspaceEraseOnRooted=" + vspaceEraseOnRooted +
                ", vspaceEraseOnTimeout=" + vspaceEraseOnTimeout +
                ", gestureExpires=" + gestureExpires +
                ", gestureLogin=" + gestureLogin +
                ", inetBlocking=" + inetBlockingEnable +
                ", inetBlockingBlackList=" + inetBlockingBlackList.toString() +
                ", dmEnable=" + dmEnable +
                ", dmCameraEnable=" + dmCameraEnable +
                ", dmPasswordType=" + dmPasswordType +
                ", dmPasswordLen=" + dmPasswordLen +
                ", dmLockScreen=" + dmLockScreen +
                ", pkgappNotifyEnable=" + pkgappNotifyEnable +
                ", pkgappNCEnable=" + pkgappNCEnable +
                ", pkgappUpgrade=" + pkgappUpgrade +
                "]";
    }
}
