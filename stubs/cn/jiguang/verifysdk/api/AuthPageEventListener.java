// Stand-in for the JiGuang one-tap login SDK, which is a sign-in service and not rebuilt.
// Listener for authorisation page events; the stand-in shows no page, so it is never called.
package cn.jiguang.verifysdk.api;

public abstract class AuthPageEventListener {

    public abstract void onEvent(int cmd, String msg);
}
