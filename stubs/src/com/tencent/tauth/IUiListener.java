/*
 * Stand-in for the QQ SDK's IUiListener (the QQ service is not rebuilt here).
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();

    void onWarning(int code);
}
