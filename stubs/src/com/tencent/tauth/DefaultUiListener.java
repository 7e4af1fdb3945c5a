/*
 * Stand-in for the QQ SDK's DefaultUiListener (the QQ service is not rebuilt here): an
 * IUiListener whose methods do nothing until overridden.
 */
package com.tencent.tauth;

public class DefaultUiListener implements IUiListener {
    @Override
    public void onComplete(Object response) {
    }

    @Override
    public void onError(UiError e) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onWarning(int code) {
    }
}
