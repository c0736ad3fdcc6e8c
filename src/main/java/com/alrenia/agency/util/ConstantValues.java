/*
 * Shared constants: the server root address, a project path equal to it, an APK download address,
 * and an integer flag named BleModel.
 */
package com.alrenia.agency.util;

public interface ConstantValues {
	//服务器根地址
   public static final String BASE_URL = "http://app.rental.example/";
    //服务器项目路径
    public static final String SERVER_URL = BASE_URL;

    //后台apk下载地址
    public static final String DOWNLOAD_APK = "http://www.rental.example/public/download/android/customer.apk";
    public static final int BleModel=0;//bleTest测试
}
