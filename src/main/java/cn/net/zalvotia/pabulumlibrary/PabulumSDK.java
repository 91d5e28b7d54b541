/*
 * Singleton gatekeeper that checks the app's package name, key and secret through ZalvotiaUtils
 * and keeps an id set derived from the secret. A successful init fills the set; a failed one
 * clears it, then throws SecurityException.
 */
package cn.net.zalvotia.pabulumlibrary;

import zalvotia.net.cn.aicareutils.ZalvotiaUtils;

import android.content.Context;

import java.util.Set;

public class PabulumSDK {

    private static PabulumSDK sPabulumSDK;
    /**
     * Static, so every caller sees the last init result.
     */
    private static boolean sCheck = false;
    static {
        try {
            // A load failure is ignored, so errors show up later.
            System.loadLibrary("zalvotia-lib");
        } catch (Throwable ignored) {
        }
    }

    private Set<Integer> mSet = null;

    public static synchronized PabulumSDK getInstance() {
        if (sPabulumSDK == null) {
            sPabulumSDK = new PabulumSDK();
        }
        return sPabulumSDK;
    }

    private PabulumSDK() {
    }

    public void init(Context context, String key, String secret) {
        String name = context.getPackageName();
        sCheck = ZalvotiaUtils.checkAppKey(name, secret, key);
        if (sCheck) {
            if (mSet == null) {
                mSet = ZalvotiaUtils.getDid(secret);
            } else {
                mSet.clear();
                mSet.addAll(ZalvotiaUtils.getDid(secret));
            }
        } else {
            mSet = null;
        }
        if (!sCheck) {
            throw new SecurityException("请确认key,secret,以及包名是否正确.(Please confirm that the key, secret, and package name are correct.)");
        }
    }
    public boolean isCheck() {
        return sCheck;
    }



    public boolean checkDid(int did) {
        if (null != mSet) {
            // An empty set admits every id; a set {3} admits only 3. Before a successful init it
            // returns false.
            return mSet.isEmpty() || mSet.contains(did);
        }
        return false;
    }
}
