/*
 * Holds one static QuickLoadCallBack and forwards a success flag to whichever callback was set
 * last.
 */
package com.alrenia.agency.callback;

public class CallBackUtils {
    private static QuickLoadCallBack mCallBack;

    public static void setCallBack(QuickLoadCallBack callBack) {
        mCallBack = callBack;
    }

    public static void doCallBackMethod(Boolean isSuccess) {
        mCallBack.doSomeThing(isSuccess);
    }
}
