/*
 * Provides the text encoding beneath LocationFormat: values are appended to, or consumed from the
 * front of, the shared StringBuffer sb. Numbers are written in hex, or in decimal when enableHex
 * is false. A length prefix of headerLen digits comes before each value; headerLen -1 writes bare
 * text whose width the reader must already know. countChars counts the characters consumed while
 * reading, so readCheckSum can run CRC32 over exactly the prefix of dataInit before the checksum.
 * Format errors go to ErrorReporter, and that write is skipped.
 */
package com.quavotro.launcher.grandlauncher.location;

import android.text.TextUtils;

import java.math.BigInteger;
import java.util.zip.CRC32;

import unnamed.ErrorReporter;

public class LocationFormatCore {

    /**
     * Scale for coordinates: 12.345678 degrees is carried as 12345678.
     */
    private static final double DIVIDER_INT_DOUBLE = 1000000;

    private long checkSum;

    private long checkSumCalculated;


    protected String dataInit;
    protected String dataWithoutCheckSum;

    protected boolean enableHex = true;

    protected StringBuffer sb = new StringBuffer();
    protected StringBuffer sbRadioNames = new StringBuffer();

    protected int countChars;

    public static long crc32(String data){
        CRC32 crc32 = new CRC32();
        crc32.update(data.getBytes());
        return crc32.getValue();
    }

    public static String longToHex(long value){
        return Long.toHexString(value);
    }

    public static String intToHex(int value){
        return Integer.toHexString(value);
    }

    public static int hexToInt(String value){
        // Parses as a long, then casts, so "ffffffff", as written by Integer.toHexString(-1),
        // returns -1 again.
        return (int) Long.parseLong(value, 16);
    }

    public static long hexToLong(String value){
        // BigInteger accepts the 16-digit hex of a negative long, such as "ffffffffffffffff",
        // which Long.parseLong rejects; longValue keeps the low 64 bits.
        return new BigInteger(value, 16).longValue();
    }

    //save string in sb

    public void writeNumber(int value){

        // Single digits are written bare, so the reader consumes exactly one character; values
        // outside 0 to 9 are reported and nothing is written.
        if(value>=0 && value <= 9){
            writeInt(value, -1);
        }else{
            ErrorReporter.report("Value not equals 0-9");
        }

    }

    public void writeCheckSum(){
        long crc32 = crc32(sb.toString());
        String strCrc32 = longToHex(crc32);
        writeString(strCrc32, -1);
    }

    public void writeInt(int value, int headerLen){
        String strValue = enableHex?intToHex(value):String.valueOf(value);
        writeString(strValue, headerLen);
    }

    public void writeLong(long value){
        String strValue = enableHex?longToHex(value):String.valueOf(value);
        writeString(strValue, 2);
    }

    public void writeString(String value, int headerLen){

        if(TextUtils.isEmpty(value)){
            ErrorReporter.report("Text is empty!");
            return;
        }

        // For example, "1a2b" with headerLen 2 gives "041a2b", and with headerLen 1 it gives
        // "41a2b". A one-character value with headerLen 2 is padded to "017". Text longer than 9
        // characters with headerLen 1 is rejected and not written.
        if(headerLen!=-1){
            int len = value.length();

            if(len>1){

                if(headerLen>2){
                    ErrorReporter.report("Max header length is 2!");
                    return;
                }

                if(headerLen==1){
                    if(len>9){
                        ErrorReporter.report("Text length != header length");
                        return;
                    }
                }else if(headerLen==2){
                    if(len<=9){
                        sb.append("0");
                    }
                }

            } else if(headerLen>1){
                for(int i=0;i<headerLen-1;i++){
                    sb.append("0");
                }
            }

            sb.append(len);
        }//headerLen!=-1

        sb.append(value);
    }//writeString

    //read string from sb

    public boolean isValidCheckSum(){
        return checkSum == checkSumCalculated;
    }


    public void readCheckSum(){
        // countChars at this point equals the characters read before the checksum, so the CRC
        // covers the same text that writeCheckSum hashed.
        dataWithoutCheckSum = dataInit.substring(0, countChars);

        checkSumCalculated = crc32(dataWithoutCheckSum);

        String strCheckSum = readString(-1);

        checkSum = hexToLong(strCheckSum);

        // A mismatch is only reported; callers can test it afterwards with isValidCheckSum.
        if(checkSum != checkSumCalculated){
            ErrorReporter.report("Checksum failed!");
        }
    }

    public int readNumber(){
        return readInt(-1);
    }

    public int readInt(int headerLen){
        String value = readStringWithHeader(headerLen);

        return enableHex?hexToInt(value):Integer.valueOf(value);
    }

    public long readLong(){
        String value = readStringWithHeader(2);

        return enableHex?hexToLong(value):Long.valueOf(value);
    }

    public String readStringWithHeader(int headerLen){

        int len = 1;

        // A headerLen of -1 or 0 means no prefix and a fixed width of one character.
        if(headerLen>0){
            String strLen = sb.substring(0, headerLen);
            sb.delete(0, headerLen);

            countChars+=headerLen;

            len = Integer.parseInt(strLen);
        }

        return readString(len);
    }

    public String readString(int len){
        if(len==-1){
            // -1 takes everything left in sb, which is how the trailing checksum is read.
            len = sb.length();
        }
        String result = sb.substring(0, len);
        sb.delete(0, len);

        countChars+=len;

        return result;
    }

    public static long doubleToLong(double value){
        // The cast truncates toward zero; for example, 1.0000009 becomes 1000000.
        long longValue = (long) (value*DIVIDER_INT_DOUBLE);
        return longValue;
    }

    public static double longToDouble(long value){
        double doubleValue = value/DIVIDER_INT_DOUBLE;
        return doubleValue;
    }

}
