/*
 * Hex and MD5 string helpers. toMd5 digests the bytes and passes the result to toHexString with no
 * separator.
 */
package com.baidu.digitalhuman.net;

import com.baidu.digitalhuman.DigitalRuntime;

import java.security.MessageDigest;
import java.util.Locale;

class DHMd5Utils {

  public DHMd5Utils() {
  }

  /**
   * byte数组转十六进制字符串.
   *
   * @param b         byte数组
   * @param separator 分割符
   * @param isUpper   转换是否大写
   * @return 十六进制字符串
   */
  public static String toHexString(byte[] b, String separator, boolean isUpper) {
    StringBuilder resultSb = new StringBuilder();
    for (byte aB : b) {
      // Masking with 0xFF turns the signed byte into a value from 0 to 255. For example, (byte) -1
      // becomes "ff", and 10 is padded to "0a".
      String s = Integer.toHexString(aB & 0xFF);
      if (isUpper) {
        s = s.toUpperCase(Locale.getDefault());
      }
      if (s.length() == 1) {
        resultSb.append("0");
      }
      resultSb.append(s);
      // The separator is also appended after the last byte, so {0x0A, 0xFF} with ":" gives
      // "0a:ff:".
      resultSb.append(separator);
    }
    return resultSb.toString();
  }

  /**
   * 对byte数组进行MD5运算，返回字符串结果.
   *
   * @param data    待运算的数据
   * @param isUpper 是否返回大写字符串
   * @return MD5后的字符串
   */
  public static String toMd5(byte[] data, boolean isUpper) {
    try {
      MessageDigest e = MessageDigest.getInstance("MD5");
      e.reset();
      e.update(data);
      // The MD5 digest is 16 bytes, so the hex result is 32 characters.
      data = e.digest();
    } catch (Exception ex) {
      DigitalRuntime.INSTANCE.log("toMd5", ex.toString());
    }

    return toHexString(data, "", isUpper);
  }
}
