/*
 * Fixed byte and code values for UMAS frames: the extension byte, transaction markers, function
 * codes, request lengths and response codes. Request builders and reply checks use them, for
 * example SimuUmas expects EXTENSION_CODE followed by POSITIVE_RESPONSE.
 */
package com.prinofen.util.control.umas;

public class UmasCode {

    public static final byte   EXTENSION_CODE = (byte) 0x5A;

    public static final byte   EXTENSION_SIZE = (byte) 0x02;

    public static final int     XACT_CODE = 0x00F9;

    public static final int     XACT_RESP = 0x00F0;
    public static final int     XACT_POS  = 1;

    public static final byte   GETAPPLIINFO = 3;


    public static final byte   GAI_OBJADR = 4;

    public static final byte   GETPLCSTATUS = (byte) 0x04;

    public static final byte   READ_BOL = (byte) 0x22;
    public static final byte   WRITE_BOL = (byte) 0x23;
    public static final byte   WRITE_VarList = (byte) 0x25;

    public static final byte   GETAPPLIINFO_LENGTH = (byte) 0x06;
    public static final byte   GETPLCSTATUS_LENGTH = (byte) 0x05;

    /**
     * Response codes are ints, so reply bytes must be compared against them cast to byte, as
     * SimuUmas does.
     */
    public static final int     NEGATIVE_RESPONSE = 0x00FD;
    public static final int     POSITIVE_RESPONSE = 0x00FE;

    public static final int     err_SIGNATURE_RESPONSE = 0x00A1;
}
