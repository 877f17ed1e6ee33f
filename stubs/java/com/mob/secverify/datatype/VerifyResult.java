// Stand-in for Mob SecVerify (not served): what a one-key login hands to the app server.
// The backend stand-in resolves token (the line number, Base64 URL-safe without padding) back to
// the number; opToken is random; operator is always "CMCC".
package com.mob.secverify.datatype;

public class VerifyResult {

    private final String opToken;
    private final String token;
    private final String operator;

    public VerifyResult(String opToken, String token, String operator) {
        this.opToken = opToken;
        this.token = token;
        this.operator = operator;
    }

    public String getOpToken() {
        return opToken;
    }

    public String getToken() {
        return token;
    }

    public String getOperator() {
        return operator;
    }
}
