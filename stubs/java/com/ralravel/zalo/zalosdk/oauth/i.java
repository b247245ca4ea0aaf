// Stand-in for the sign-in SDK's result callback (name as the app calls it).
package com.ralravel.zalo.zalosdk.oauth;

public interface i {

    /**
     * validated is true and errorCode 0 for a signed-in user; otherwise userId is 0 and oauthCode
     * null.
     */
    void a(boolean validated, int errorCode, long userId, String oauthCode);
}
