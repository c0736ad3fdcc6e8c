/*
 * Stateless conversions: a JSON array to a list, unsigned reads of bytes, a four-byte big-endian
 * number, decimal rounding, and the bytes of the rent-period command.
 */
package com.alrenia.agency.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 数据格式转换：JSON数组转列表，蓝牙数据的字节转换。
 */
public class FormatUtil {

    //JSONArray转为ArrayList<JSONObject>，null得到空列表
    public static ArrayList<JSONObject> jsonArrayToArrayListJSONObject(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for entries that are not objects, so the list keeps the
            // array's length and indexes but may hold nulls.
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    //无符号字节转int（0~255）
    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    //字节数组转无符号int数组
    public static int[] arrayByteToInt(byte[] bytes) {
        int[] value = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = bytes[i] & 0xFF;
        }
        return value;
    }

    //四个字节拼成32位无符号数，第一个参数为最高位
    public static long bytesTolong(byte b1, byte b2, byte b3, byte b4) {
        // Only b1 is widened to long, so a top byte of 0xFF gives 4294967295 instead of a negative
        // int; the other shifts stay positive in int. Example: 00 01 00 02 gives 65538.
        return ((long) (b1 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 8) | (b4 & 0xFF);
    }

    //保留digits位小数（四舍五入）
    public static String setPrecision(double value, int digits) {
        // Going through Double.toString rounds the printed decimal: 2.675 to 2 digits gives
        // "2.68", where new BigDecimal(2.675) would give 2.67.
        return new BigDecimal(Double.toString(value)).setScale(digits, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    //租期指令：0x02, 0x00, 天(高位), 天(低位), 时, 分, 秒
    public static byte[] timeToRent(int day, int hour, int minute, int second) {
        // The day count fills two bytes, high first: 300 days gives 0x01, 0x2C; bits above 16 are
        // dropped.
        return new byte[]{0x02, 0x00, (byte) (day >> 8), (byte) day, (byte) hour, (byte) minute, (byte) second};
    }
}
