/*
 * Holds AT-style command strings as constants: set commands end in =0 or =1, query commands end in
 * =?, and the connect command has no suffix.
 */
package com.alrenia.agency.ble;

public interface Order {
    String Connection = "AT+BLEConnect"; //连接指令
    String QueryMileage = "AT+Mileage=?"; //查看当前机器的里程
    String LockElectic = "AT+ElectLock=0"; //锁电指令
    String UnLockElectir = "AT+ElectLock=1"; //开电指令
    String SaddleLock = "AT+SeatLock=0";  //锁坐垫指令
    String QueryLockStatus = "AT+ElectLock=?"; //查看当前电锁的状态
    String QueryPower = "AT+Q=?";  //查看当前机器的电压信息
    String QueryError = "AT+ErrorStatus=?";  //查看当前机器的故障状态
    String QueryHardVersoin = "AT+HardwareVersion=?"; //查看当前机器的版本信息
    /**
     * ElectricLock and ElectricUnLock switch GuardStatus, while the ElectLock switches are
     * LockElectic and UnLockElectir.
     */
    String ElectricLock = "AT+GuardStatus=1";  //开启防震功能
    String ElectricUnLock = "AT+GuardStatus=0"; //关闭防震功能
    String QueryDeviceInfo = "AT+DevInfo=?";
}
