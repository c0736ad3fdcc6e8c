/*
 * Feeds hand-built reply byte arrays to BaseCar's decoders and checks the text and flags each one
 * sets, with no Android runtime involved. The decoders write into the car's public fields, so
 * later asserts read state left by earlier calls on the same instance.
 */
package com.alrenia.agency;

import com.alrenia.agency.ble.BaseCar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BaseCarTest {

    /**
     * Narrows each int to a byte, so hex literals above 0x7F such as 0xB8 can be written without
     * casts and wrap to negative bytes as Java's narrowing does.
     */
    static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    @Test
    public void decodesBatteryFaultsLockGuardRentAndVersion() {
        BaseCar car = new BaseCar();
        car.getElectric(b(6, 0x20, 0x4E, 0, 0, 0x68, 0x42, 0, 0, 0xB8, 0x0B, 0, 0));
        // The asserted remainder over capacity, 17000 of 20000, is the 85% shown.
        assertEquals("85% 20000 17000", car.electricityPercent + " " + car.Qmax + " " + car.Qremainder);
        car.getElectric(b(6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals("0.5%", car.electricityPercent);
        assertTrue(car.isLowEnergy);

        car.getErrorStatus(b(5, 0x09));
        assertEquals("电机缺相\n欠压保护故障", car.mErrorStatus);
        assertFalse(car.isHealthy);
        car.getErrorStatus(b(5, 0));
        assertEquals("", car.mErrorStatus);
        assertTrue(car.isHealthy);
        // A reply carrying only this value leaves the fault text empty, just as the zero reply
        // above does.
        car.getErrorStatus(b(5, 0x02));
        assertEquals("", car.mErrorStatus);

        car.getElecLock(b(15, 1));
        assertTrue(car.isElectOpen);
        car.getElecLock(b(15, 0));
        assertFalse(car.isElectOpen);
        assertEquals("解锁状态", car.getGuardStatus(b(3, 0)));
        assertFalse(car.isGuarded);
        assertEquals("防盗器遥控上锁", car.getGuardStatus(b(3, 4)));
        assertTrue(car.isGuarded);

        assertEquals("300天5小时6分7秒", car.getDeadline(b(2, 0, 0x01, 0x2C, 5, 6, 7)));
        car.getVersion(b(14, 1, 0, 1, 0, 3));
        assertEquals("1.0.3", car.code);
        // A cyclic reply must leave the version decoded above untouched.
        car.getCyclic(b(0x31, 0, 0x68, 0x42, 0, 0, 0, 0, 0, 0));
        assertEquals("1.0.3", car.code);
        assertEquals("打卡失败，请在电机停止状态打开鞍座锁", car.getSeatStatus(b(0x12, 5)));
    }

    @Test
    public void mileageOfTheSameReplyStaysTheSame() {
        BaseCar car = new BaseCar();
        // The two earlier replies give the car state before mileage is read. Decoding one reply
        // twice must give the same text, so getMileage must not build on its previous result.
        car.getDeviceInfo(b(4, 0, 0, 1, 1, 16, 14, 20, 0));
        car.getElectric(b(6, 0x20, 0x4E, 0, 0, 0x68, 0x42, 0, 0, 0, 0, 0, 0));
        byte[] reply = b(7, 0x40, 0x4B, 0x4C, 0, 0x80, 0x84, 0x1E, 0, 0x40, 0x9C, 0, 0);
        String first = car.getMileage(reply);
        assertEquals(first, car.getMileage(reply));
    }
}
