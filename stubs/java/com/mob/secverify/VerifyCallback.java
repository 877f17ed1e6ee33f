// Stand-in for Mob SecVerify (not served): the answer to verify.
package com.mob.secverify;

import com.mob.secverify.common.exception.VerifyException;
import com.mob.secverify.datatype.VerifyResult;

public interface VerifyCallback {

    /** The user chose another way to log in. */
    void onOtherLogin();

    /** The user closed the login page. */
    void onUserCanceled();

    void onComplete(VerifyResult data);

    void onFailure(VerifyException e);
}
