// Stand-in for the JiGuang one-tap login SDK, which is a sign-in service and not rebuilt.
// Result of loginAuth: code, message (content) and SIM operator name.
package cn.jiguang.verifysdk.api;

public interface VerifyListener {

    void onResult(int code, String content, String operator);
}
