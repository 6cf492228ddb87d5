/*
 * Classifies the default time zone: getUSATimeZone reports whether it looks like a United States
 * zone, and isSpecialState reports whether its short name is one of a fixed set of offsets and
 * Brazilian abbreviations.
 */
package com.torreza.compass.utils;

import java.util.TimeZone;

public class TimeUtil {
    public static boolean getUSATimeZone() {
        TimeZone timeZone = TimeZone.getDefault();//获取当前默认时区
        // With daylight false the standard-time name is returned all year, in the default locale's
        // form, so both an abbreviation like CST and an offset like GMT-06:00 are matched below.
        String shortName = timeZone.getDisplayName(false, TimeZone.SHORT);//时区简写英文-默认会返回GMT+08:00这种标准英文格式
        String zoneId = timeZone.getID();//获取时区id
        // Mexican zone ids are rejected first because their short names can match the US names
        // below, such as a GMT-06:00 name for Mexico City.
        switch (zoneId) {
            case "America/Chihuahua"://墨西哥
            case "America/Mexico_City":
            case "America/Cancun":
            case "America/Merida":
            case "America/Monterrey":
            case "America/Matamoros":
            case "America/Ciudad_Juarez":
            case "America/Ojinaga":
            case "America/Mazatlan":
            case "America/Bahia_Banderas":
            case "America/Hermosillo":
            case "America/Tijuana":

                return false;
        }
        //	美国
        switch (shortName) {
            case "GMT-06:00"://中部时区
            case "CST"://中部时区
            case "GMT-07:00"://Mountain time
            case "MST"://Mountain time
            case "GMT-05:00"://Eastern time
            case "EST"://Eastern time
            case "GMT-08:00"://Pacific time
            case "PST"://Pacific time
            case "AKST"://Alaska time阿拉斯加时区
            case "HST"://Hawaii time夏威夷时区
            case "GMT-10:00"://Hawaii time夏威夷时区
            case "GMT-09:00"://Alaska time阿拉斯加时区
                return true;
            default:
                return false;
        }
    }

    public static boolean isSpecialState() {
        TimeZone timeZone = TimeZone.getDefault();//获取当前默认时区
        String shortName = timeZone.getDisplayName(false, TimeZone.SHORT);//时区简写英文
        // The match is on the short name alone, so any zone whose standard name is one of these
        // counts, whatever its id.
        switch (shortName) {
            case "GMT-03:00"://0.东部时间(巴西)
            case "GMT+05:00"://1.中亚地区
            case "GMT+02:00"://2.南非
            case "GMT-06:00"://3.墨西哥
            case "GMT+05:30"://4.印度
            case "BRT"://5.巴西
            case "BRST"://6.巴西

                return true;
            default:
                return false;
        }
    }
}
