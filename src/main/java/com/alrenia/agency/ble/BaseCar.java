/*
 * Decodes controller reply frames, each a byte array whose payload starts at byte 1 (byte 0 is
 * never read here), updating this object's state and returning a readable summary. getDeviceInfo
 * stores gear ratios, pole pairs and wheel diameter and derives hallToKm, which getMileage,
 * getCyclic and getCarSpeed multiply by pulse counts, so it must run before them. getElectric
 * stores Qmax and Qremainder, which getCyclic and getNewRemainderMileage use for percentages and
 * for correcting the remaining range. getErrorStatus rebuilds the fault map and text, and
 * getCyclic reuses it for periodic status frames.
 */
package com.alrenia.agency.ble;

import com.alrenia.agency.util.FormatUtil;

import java.util.HashMap;
import java.util.Map;

public class BaseCar {
    public  boolean isGuarded = true;
    public  boolean isHealthy = true;
    public boolean isLowEnergy = false;

    /**
     * Qmax is the divisor in every percentage; while it stays 0 the percentage paths report a
     * fixed string instead of dividing.
     */
    public  long Qmax;
    public  long Qremainder;
    private  long Qthis;

    public  String electricityPercent;

    public  String strRemainderMileage;
    private  String strThisMileage;
    private  String strMaxMileage;

    public  double remainderMileage;
    private  double thisMileage;
    private  double maxMileage;

    /**
     * Kilometres per Hall pulse, derived in getDeviceInfo; it stays 0.0 until that runs, so total
     * mileage, trip mileage and speed computed before then come out as zero.
     */
    private  double hallToKm;

    private  double gearRatioMotor;  // 电机齿轮变速比
    private  double gearRatioWheel;  // 后轮齿轮变速比
    private  double poleNumber;      // 电机极对数
    private  double wheelDiameter;   // 车轮直径
    private  double batteryAH;       // 电池安时数
    private  double motorMperimeter; // 电机每转一圈每个车轮走的距离

    private  int hallSpeed;          // 霍尔测速
    /**
     * Static, so the value from the latest getDeviceInfo call on any instance is shared by all
     * instances.
     */
    public static int enduranceFunction;

    /**
     * Set only when getDeviceInfo sees mode 0, 1 or 2; because the default is 0, getMileage takes
     * the generic path until a device reply says otherwise.
     */
    private  int communicationMode;

    private static final int GENERIC_MODE = 0, ONE_CLICK_MODE = 1, TWO_WAY_MODE = 2;

    /**
     * At 0.0 the low-energy test reduces to a truncated percentage of 0 or less, and the rescaling
     * in getElectric and getCyclic divides by 1.0, leaving the percentage unchanged.
     */
    private static final double Q_DEVIATION = 0.0;

    private String carSpeed;                 // 电动车速度值

    private  int[] pcbVersion = {0,0};
    private  int[] hardVersion = {0,0,0};

    private  boolean isEndurance;
    public  boolean isElectOpen;  // 电子锁开关

    private boolean isContrConnect;

    private static final double HALL = 6.0, RATIO = 1.356;

    public  String code = "";
    /**
     * 车辆错误状态字段
     */
    public  Map<String,String> errorStatus = new HashMap<>();
    /**
     * The first getErrorStatus call resets this to empty and then appends one line per named fault
     * bit.
     */
    public String mErrorStatus = "无故障";
    /**
     * getSeatStatus returns this unchanged when the code matches none of its cases, so it keeps
     * the last recognised state or this initial text.
     */
    private String seatStatus = "鞍座锁状态";
    /**
     * 获取电动车使用截止日期
     *
     * @param valueBytes 返回的数据
     */
    public String getDeadline(byte[] valueBytes) {
        StringBuilder info = new StringBuilder();
        // Days are a big-endian 16-bit value from bytes 2 and 3: 0x01, 0x2C gives 256 + 44 = 300.
        // Hours, minutes and seconds then follow one byte each.
        int stop = (FormatUtil.unsignedByteToInt(valueBytes[2]) << 8)
                | FormatUtil.unsignedByteToInt(valueBytes[3]);
        info.append(stop).append("天");
        info.append(FormatUtil.unsignedByteToInt(valueBytes[4])).append("小时");
        info.append(FormatUtil.unsignedByteToInt(valueBytes[5])).append("分");
        info.append(FormatUtil.unsignedByteToInt(valueBytes[6])).append("秒");
        return info.toString();
    }

    /**
     * 获取电动车当前锁止状态
     *
     * @param valueBytes 返回的数据
     */
    public String getGuardStatus(byte[] valueBytes) {
        // Only code 0 clears isGuarded; every other code, including unlisted ones, leaves the
        // vehicle marked guarded. The byte is signed, so values above 127 reach the default
        // branch.
        switch (valueBytes[1]) {
            case 0:
                isGuarded = false;
                return "解锁状态";
            case 1:
                isGuarded = true;
                return "控制器断开连接";
            case 4:
                isGuarded = true;
                return "防盗器遥控上锁";
            case 2:
                isGuarded = true;
                return "租期到期";
            case 3:
                isGuarded = true;
                return "ATCmd";
            default:
                isGuarded = true;
                return "数据错误";
        }
    }

    /**
     * 读取设备参数并计算霍尔脉冲与里程的换算系数
     */
    public String getDeviceInfo(byte[] valueBytes) {
        int value[] = FormatUtil.arrayByteToInt(valueBytes);
        String str=null;
        // A mode value outside 0 to 2 matches no case, so communicationMode keeps its previous
        // value.
        switch (value[2]) {
            case GENERIC_MODE:
                communicationMode = value[2];
                str = "\n通讯方式:通用版\n";
                break;
            case ONE_CLICK_MODE:
                communicationMode = value[2];
                str = "\n通讯方式:一键通\n";
                break;
            case TWO_WAY_MODE:
                communicationMode = value[2];
                str = "\n通讯方式:双向控制版\n";
                break;
        }
        gearRatioMotor = value[3];
        gearRatioWheel = value[4];
        poleNumber     = value[5];
        wheelDiameter  = value[6];
        batteryAH      = value[7];
        enduranceFunction=value[8];

        // Example: a diameter of 14 gives 14 × 7.9796 / 100 ≈ 1.1171.
        motorMperimeter = wheelDiameter * 7.979645340118075 / 100; // 轮径(英寸)换算周长: 2.54 * π

        // Continuing with 4 pole pairs and both gear ratios at 1: 1.1171 × 1.356 / (4 × 6 × 1000)
        // ≈ 6.31e-5 per pulse. The motor ratio divides the result and the wheel ratio multiplies
        // it.
        hallToKm = ((motorMperimeter * RATIO) / ( poleNumber * HALL * 1000) / gearRatioMotor * gearRatioWheel);

        str+="电机齿轮变速比:"+gearRatioMotor+
             "\n后轮齿轮变速比"+gearRatioWheel+
                "\n极对数"+poleNumber+
                "\n轮径"+wheelDiameter+
                "\n电池安时数"+batteryAH
        ;
        return str;
    }

    /**
     * 获取包 获取/取消锁车与状态 返回的错误信息
     *
     * @param valueBytes 返回的数据
     */
    public String getErrorStatus(byte[] valueBytes) {
        String str = "";

        // Both outputs are rebuilt on every call, so a fault that has cleared does not linger from
        // an earlier frame.
        errorStatus.clear();
        mErrorStatus =  "";

        int value[] = FormatUtil.arrayByteToInt(valueBytes);

        if (value[1] != 0)
            isHealthy = false;

        // Each tested bit adds one map entry. Bits 0x02 and 0x04 are only seen by the nonzero test
        // that sets isHealthy.
        if ((value[1] & 0x01) > 0) {
            errorStatus.put("电机缺相", "故障");
            mErrorStatus +=  "\n电机缺相";
        } else {
            errorStatus.put("电机缺相", "正常");
        }
        if ((value[1] & 0x08) > 0) {
            errorStatus.put("欠压保护", "故障");
            mErrorStatus +=  "\n欠压保护故障";
        } else {
            errorStatus.put("欠压保护", "正常");
        }
        if ((value[1] & 0x10) > 0) {
            errorStatus.put("控制器", "故障");
            mErrorStatus +=  "\n控制器故障";
        } else {
            errorStatus.put("控制器", "正常");
        }
        if ((value[1] & 0x20) > 0) {
            errorStatus.put("转把", "故障");
            mErrorStatus +=  "\n转把故障";
        } else {
            errorStatus.put("转把", "正常");
        }
        if ((value[1] & 0x40) > 0) {
            errorStatus.put("霍尔", "故障");
            mErrorStatus +=  "\n霍尔故障";
        } else {
            errorStatus.put("霍尔", "正常");
        }
        if ((value[1] & 0x80) > 0) {
            errorStatus.put("断线", "故障");
            mErrorStatus +=  "\n通讯线故障";
        } else {
            errorStatus.put("通讯线", "正常");
        }
        // errorStatus is a HashMap, so the lines come out in hash order, not in the order the bits
        // were tested.
        for (String key : errorStatus.keySet()) {
            str += "\n"+key + errorStatus.get(key);
        }
        if (value[1] != 0) {
            isHealthy = false;
            // Drops the leading newline added before the first fault; bits with no text leave it empty.
            mErrorStatus = mErrorStatus.replaceFirst("\n", "");
        } else {
            // A zero byte leaves mErrorStatus as the empty string set above, replacing any earlier
            // text.
            isHealthy = true;
        }
        return str;
    }

    /**
     * 电子锁开关
     */
    public String getElecLock(byte[] valueBytes) {
        // Only the value 1 means open; any other byte reads as closed.
        if (valueBytes[1] == 1) {
            isElectOpen = true;
        } else {
            isElectOpen = false;
        }
        if (isElectOpen) {
            return "\n电子锁开启";
        } else {
            return "\n电子锁关闭";
        }
    }

    /**
     * 获取电池电量的方法
     */
    public String getElectric(byte[] valueBytes) {
        // Each 32-bit value passes its four bytes to FormatUtil.bytesTolong in reverse order:
        // capacity from bytes 1 to 4, remaining from 5 to 8 and this trip from 9 to 12. The array
        // therefore needs at least 13 bytes.
        Qmax = FormatUtil.bytesTolong(valueBytes[4], valueBytes[3], valueBytes[2], valueBytes[1]);
        Qremainder = FormatUtil.bytesTolong(valueBytes[8], valueBytes[7], valueBytes[6], valueBytes[5]);
        Qthis = FormatUtil.bytesTolong(valueBytes[12], valueBytes[11], valueBytes[10], valueBytes[9]);

        if(Qmax == 0){
            isLowEnergy = true;
            electricityPercent = "0.5%";
        }else{
            // The product and quotient use long arithmetic and truncate: Qmax 1000 and Qremainder
            // 456 give 45600 / 1000 = 45, which Math.round keeps as 45. Either branch therefore
            // yields a whole percentage.
            isLowEnergy = Qremainder*100/Qmax <= Q_DEVIATION; // 剩余电量百分比不超过偏差值时认为需要充电
            if(isLowEnergy){            // 低电量时直接按比例值算
                electricityPercent = Qremainder*100/Qmax +"%";
            }else{
                electricityPercent = Math.round((Qremainder*100/Qmax - Q_DEVIATION)/((100-Q_DEVIATION)/100)) +"%";  //四舍五入
            }
        }

        return "\n总电量:"+ Qmax +
                "\n剩余电量:"+ Qremainder+
                "\n本次电量:"+ Qthis +
                "\n剩余百分比:"+ electricityPercent;
    }

    /**
     * 小安用 蓝牙命令
     */
    public void xiaoan_getStatus(byte[] valueBytes) {
        // Frames of 15 bytes or fewer leave electricityPercent as it was.
        if (valueBytes.length>15) {
            // 电池电压(V)，按 39V~52V 线性换算剩余电量
            double Vol = (((valueBytes[6] & 0xff) << 16) + ((valueBytes[7] & 0xff) << 8) + (valueBytes[8] & 0xff)) / 1000.0;
            int Percent;
            if (Vol >= 52)
                Percent = 100;
            else if (Vol <= 39)
                Percent = 0;
            else {
                // 45.5 V gives 6.5 × 100 / 13 = 50, which intValue truncates to 50, so the result
                // is "50%".
                Double exactPercent = (Vol - 39) * 100 / 13;
                Percent = exactPercent.intValue();
            }
            electricityPercent = Percent+ "%";
        }
    }

    /**
     * 获取总里程值与剩于里程值的方法
     *
     * @param valueBytes 返回的数据
     */
    public String getMileage(byte[] valueBytes) {
        // A local copy is used so that the generic-mode division by RATIO does not alter the
        // stored factor that getCyclic and getCarSpeed read.
        double hallToKm = this.hallToKm;
        if(communicationMode == GENERIC_MODE ){
            hallToKm = hallToKm / RATIO;
        }
        maxMileage = hallToKm * FormatUtil.bytesTolong(valueBytes[4], valueBytes[3], valueBytes[2], valueBytes[1]);
        remainderMileage = hallToKm * FormatUtil.bytesTolong(valueBytes[8], valueBytes[7], valueBytes[6], valueBytes[5]);
        thisMileage = hallToKm * FormatUtil.bytesTolong(valueBytes[12], valueBytes[11], valueBytes[10], valueBytes[9]);

        strMaxMileage = FormatUtil.setPrecision(maxMileage, 2) + "公里";
        // Only the remaining distance gets the charge-based correction, which uses the Qmax and
        // Qremainder from the last getElectric or getCyclic call.
        remainderMileage = getNewRemainderMileage(Qmax, Qremainder, remainderMileage);
        strRemainderMileage = FormatUtil.setPrecision(remainderMileage, 0) + "公里";
        strThisMileage = FormatUtil.setPrecision(thisMileage, 2) + "公里";

        return "\n总里程:"+ strMaxMileage +
                "\n剩余里程:"+ strRemainderMileage +
                "\n本次里程:"+ strThisMileage ;
    }

    /**
     * 读取历史故障信息的条数
     *
     * @param valueBytes 返回的数据
     */
    public String getErrorHistory(byte[] valueBytes) {
        int value[] = FormatUtil.arrayByteToInt(valueBytes);
        String msg = "\n数据错误";
        // Only sub-codes 0 to 2 are recognised, and only code 0 reads a count, from byte 2. Any
        // other code returns the data-error text.
        switch (value[1]) {
            case 0:
                msg = "\n历史故障：" + value[2]+" 条";
                break;
            case 1:
                msg = "\n历史故障信息";
                break;
            case 2:
                msg = "\n删除历史故障成功";
                break;
        }
        return msg;
    }

    /**
     * 获取包 自动发送状态 返回的值
     */
    public String getCyclic(byte[] valueBytes) {
        // getErrorStatus resets the fault fields from byte 1; the version fields and code are left
        // as the version reply set them.
        String msg=getErrorStatus(valueBytes);

        // This frame carries only the remaining capacity, in bytes 2 to 5, and divides it by the
        // Qmax kept from the last getElectric call.
        Qremainder = FormatUtil.bytesTolong(valueBytes[5], valueBytes[4], valueBytes[3], valueBytes[2]);
        if (Qmax == 0) {
            isLowEnergy = true;
            electricityPercent = "0%";
        } else {
            isLowEnergy = Qremainder * 100 / Qmax <= Q_DEVIATION; // 剩余电量百分比不超过偏差值时认为需要充电
            if (isLowEnergy) {            // 低电量时直接按比例值算
                electricityPercent = Qremainder * 100 / Qmax + "%";
            } else {
                electricityPercent = Math.round((Qremainder * 100 / Qmax - Q_DEVIATION) / ((100 - Q_DEVIATION) / 100)) + "%";  //四舍五入
            }
        }

        // Unlike getMileage, this uses the stored factor without the generic-mode division by
        // RATIO.
        remainderMileage = hallToKm * FormatUtil.bytesTolong(valueBytes[9], valueBytes[8], valueBytes[7], valueBytes[6]);
        remainderMileage = getNewRemainderMileage(Qmax, Qremainder, remainderMileage);
        strRemainderMileage = FormatUtil.setPrecision(remainderMileage, 0) + "公里";
        msg+=
                "\n电量百分比:"+ electricityPercent+
                "\n剩余里程:"+ strRemainderMileage;
        return msg;
    }

    /**
     * 霍尔测速
     */
    public String getCarSpeed(byte[] valueBytes) {
        int value[] = FormatUtil.arrayByteToInt(valueBytes);
        // Speed is a big-endian 16-bit value from bytes 1 and 2.
        hallSpeed = (value[1] << 8) | value[2];  // 霍尔测速;
        // Example with the figures traced in getDeviceInfo: hallToKm / RATIO ≈ 4.655e-5, and 100
        // pulses give 0.004655. Divided by 0.5 and multiplied by 3600, that is about 33.51 km/h.
        carSpeed = FormatUtil.setPrecision((hallToKm / RATIO) * Double.valueOf(hallSpeed) / 0.5 * 3600, 2) + "km/h";
        return "\n霍尔速度："+hallSpeed+
                "\n电动车速度："+carSpeed;
    }

    /**
     * 无线连接控制器
     */
    public String getContrcConnect(byte[] valueBytes) {
        // Zero means disconnected; any other value means connected.
        if (valueBytes[1] == 0) {
            isContrConnect = false;
        } else {
            isContrConnect = true;
        }
        return isContrConnect ? "\n控制器连接" : "\n控制器断开";
    }

    /**
     * 断电续航
     */
    public String getEndurance(byte[] valueBytes) {
        // Only 1 reports success; other values report failure.
        if (valueBytes[1] == 1) {
            isEndurance = true;
        } else {
            isEndurance = false;
        }
        if (isEndurance)
            return "\n续航设置成功";
        else{
            return "\n续航设置失败";

        }

        }

    /**
     * 软件版本号 PCB版本号
     */
    public String getVersion(byte[] valueBytes) {
        int value[] = FormatUtil.arrayByteToInt(valueBytes);

        pcbVersion[0] = value[1];
        pcbVersion[1] = value[2];
        hardVersion[0] = value[3];
        hardVersion[1] = value[4];
        hardVersion[2] = value[5];

        // code holds the firmware triple as dotted text: bytes 3 to 5 of 1, 4, 7 give "1.4.7".
        // getCyclic does not touch it.
        code = hardVersion[0]+"."+hardVersion[1]+"."+hardVersion[2];

        return  "\nPCB版本号：" + pcbVersion[0] + "." + pcbVersion[1]+
                "\n固件版本号：" + hardVersion[0] + "." + hardVersion[1] + "." + hardVersion[2];
    }

    /**
     * 错误命令信息
     */
    public String getErrorCmd(byte[] valueBytes) {
        String errorMsg;
        // Codes 1 to 4 each map to their own message; any other value gets the generic
        // unknown-command text.
        switch (valueBytes[1]) {
            case 0x01:
                errorMsg = "\n未知命令";
                break;
            case 0x02:
                errorMsg = "\n命令格式错误";
                break;
            case 0x03:
                errorMsg = "\n未发送连接命令";
                break;
            case 0x04:
                errorMsg = "\n重复发送连接命令";
                break;
            default:
                errorMsg = "未知命令";
                break;
        }

        return errorMsg;
    }

    /**
     * 按剩余电量比例修正剩余里程
     */
    public double getNewRemainderMileage(long qmax,long qremainder,double oldRemainderMileage){
        // The ratio is computed in float, and each branch also writes the remainderMileage field.
        // When both inputs are 0 the ratio is NaN, no branch matches, and the method returns the
        // field's previous value.
        float qm =(float)qremainder/qmax;
        // At a ratio of 0.5 or more, the distance from the reply is kept.
        if(qm>=0.5){
            remainderMileage = oldRemainderMileage;
        }else if((qm>=0.25)&&(qm<=0.5)){
            // Between 0.25 and 0.5 the distance follows a line that reaches 0 at a ratio of 0.25.
            // For example, a ratio of 0.4 gives 0.4 × 126 − 31.5 = 18.9.
            remainderMileage = qm*1.26*100-31.5;
        }else if(qm<0.25){
            // Below a quarter of the charge, the estimate is 0.
            remainderMileage = 0;
        }
        return remainderMileage;
    }
    public String getSeatStatus(byte[] valueBytes){
        // Code 0x04 and any value above 0x06 match no case.
        switch (valueBytes[1]) {
            case 0x00:
                seatStatus = "鞍座锁解锁状态";
                break;
            case 0x01:
                seatStatus = "鞍座锁上锁状态";
                break;
            case 0x02:
                seatStatus = "鞍座锁解锁执行中";
                break;
            case 0x03:
                seatStatus = "鞍座锁上锁执行中";
                break;
            case 0x05:
                seatStatus = "打卡失败，请在电机停止状态打开鞍座锁";
                break;
            case 0x06:
                seatStatus = "发热保护，此时为上锁状态，请在20s后再试";
                break;
        }

        return seatStatus;
    }

}
