/*
 * Callback that receives whether a quickLogin token refresh succeeded, as BaseActivity reports it.
 */
package com.alrenia.agency.callback;

public interface QuickLoadCallBack {
    void doSomeThing(Boolean isSuccess);
}
