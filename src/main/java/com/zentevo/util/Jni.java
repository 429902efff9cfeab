package com.zentevo.util;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.apache.log4j.Category;

/**
  * Allow to load and use the JNI library, and deal with
  * J9 on the uhiwaka and wmy_nwm modules.
  */
public class Jni {

  static Category cat = Category.getInstance(Jni.class.getName());

  /**
   * An absolute path on the device; if it can't be read, module detection falls through to the
   * fw.ini check.
   */
  private final static String HARDWARE_PROPERTIES = "/NAND/FLASH0/J9/hardware.properties";
  private final static String KEY_MODULE = "hardware";
  private final static String KEY_VALUE_USHIWAKA = "ETG30xx (Vr4133)";
  private static Properties properties = null;
  private static Jni instance = null;

  // Flag to know if J9 is an uhiwaka.
  private static boolean isUhiwakaModule = false;
  // Flag to know if J9 is a wmy_nwm.
  private static boolean isWmyNwmModule = false;



  // Flag allowing to know if we have specific functions coming from
  // the JNI library.
  private static boolean isJniLed = false;
  private static boolean isJniPPP = false;
  private static boolean isJniSMTP = false;
  private static boolean isJniNTP = false;
  private static boolean isJniSMS = false;
  private static boolean isJniFile = false;




  public native boolean led_setErr();

  public native boolean led_resetErr();

  public native boolean led_FlashingErr(int flashPattern);

  public native boolean led_BlinkingErr();



  public native boolean open_ModemConnection(String connectionName);

  public native boolean semiClose_ModemConnection(String connectionName);

  public native boolean close_ModemConnection(String connectionName);



  public native boolean smtp_resetAllCounters();

  public native boolean smtp_setStatus(int status);

  public native boolean smtp_setServerName(String serverName);

  public native boolean smtp_incMailcount();

  public native boolean smtp_incMailErrorCount();

  public native boolean smtp_incSMTPConnectionError();



  private native int ntp_getSeconds();

  private native int ntp_getMinutes();

  private native int ntp_getHours();

  private native int ntp_getDay();

  private native int ntp_getMonth();

  private native int ntp_getYear();

  private native long ntp_getTimestamp();

  private native String ntp_getDateTime();



  public native boolean sms_sendMessage(Object[] tel, String message);

  public native boolean sms_openMessageConnection ();

  public native boolean sms_closeMessageConnection ();



  public native boolean lib_removeFileDir(String nameOfFIleOrDir);

  public native boolean lib_createDir(String nameOfDir);


  public static final int STATUS_SMTP_IDLE = 1;
  public static final int STATUS_SMTP_OPERATIONAL = 2;
  public static final int STATUS_SMTP_STOPPED = 3;



  // No instanciation of this class
  private Jni() {
  }

  /**
    * Load the hardware configuration file to find out which
    * module this J9 runs on.
    * @param filename   The config's file to load.
    * @return always true.
    */
  private static boolean loadConfigurationFile(String filename) {
    // Any failure to read or parse the file is swallowed, leaving isUhiwakaModule false.
    try {
      File file = new File(filename);
      properties = new Properties();
      properties.load(new FileInputStream(file));


      String module = properties.getProperty(KEY_MODULE);
      if (module != null &&
          module.equals(KEY_VALUE_USHIWAKA)) {
        isUhiwakaModule = true;
        return true;
      }
    } catch (Throwable t) {
      // Do nothing
    }

    // Not an uhiwaka, so we check with wmy_nwm arrangement
    try {
      // The presence of this file alone marks the module as wmy_nwm.
      File file = new File("/FLASH0/fw/fw.ini");
      if (file.isFile()) {
        isWmyNwmModule = true;
      }
    } catch (Throwable t) {
      // Do nothing
    }

    // Always reports success
    return true;
  }


  /**
    * Unique JNI loader.
    * @return the instance of this class.
    */
  public static Jni getInstance() {

    // This check is unsynchronized, so concurrent first calls may each load the config and the
    // library.
    if (instance == null) {
      instance = new Jni();
      // Load the config file
      loadConfigurationFile(HARDWARE_PROPERTIES);
      // Only the uhiwaka module enables every native feature; wmy_nwm enables just SMTP and NTP.
      if (isUhiwakaModule) {
        cat.info("Loading jni");
        try {
          System.loadLibrary("JNI");
          // The flags are set only after loadLibrary succeeds, so on failure every wrapper becomes
          // a no-op or uses its Java fallback.
          isJniLed = true;
          isJniPPP = true;
          isJniSMTP = true;
          isJniNTP = true;
          isJniSMS = true;
          isJniFile = true;
        } catch (UnsatisfiedLinkError ule) {
          // No JNI library available
          cat.error("Error while loading libJNI.o");
        }
      }
      else if (isWmyNwmModule) {
        cat.info("Loading jni");
        try {
          System.loadLibrary("JNI");
          isJniSMTP = true;
          isJniNTP = true;
        } catch (UnsatisfiedLinkError ule) {
          // No JNI library available
          cat.error("Error while loading libJNI.o");
        }
      }
    }
    return instance;
  }



  /**
    * Allow to know from outside if the module considered is
    * an uhiwaka.
    */
  public boolean isETGModule () {
    return isUhiwakaModule;
  }





  // **************************************************************
  // Methods related to LEDs FUNCTIONS
  // **************************************************************
  /**
    * Function used to set the error LED
    */
  public void ledSetErr () {
    // Each LED, PPP, SMTP and SMS wrapper silently does nothing when its flag is false, and the
    // native boolean result is discarded.
    if (isJniLed) {
      led_setErr();
    }
  }


  /**
    * Function used to reset the error LED
    */
  public void ledResetErr () {
    if (isJniLed) {
      led_resetErr();
    }
  }


  /**
    * Function used to make the error LED flash
    */
  public void ledFlashingErr (int flashPattern) {
    if (isJniLed) {
      led_FlashingErr(flashPattern);
    }
  }


  /**
    * Function used to make the error LED blink
    */
  public void ledBlinkingErr () {
    if (isJniLed) {
      led_BlinkingErr();
    }
  }
  // **************************************************************
  // END of Methods related to LEDs FUNCTIONS
  // **************************************************************



  // **************************************************************
  // Methods related to PPP FUNCTIONS
  // **************************************************************
  /**
    * Allow to open a modem connection
    */
  public void openModemConnection (String profilName) {
    if (isJniPPP) {
      open_ModemConnection(profilName);
    }
  }


  /**
    * Close the modem connection but in case of any data call in
    * queue remains with the connection open.
    */
  public void semiCloseModemConnection (String profilName) {
    if (isJniPPP) {
      semiClose_ModemConnection(profilName);
    }
  }


  /**
    * Closes a modem connection.
    */
  public void closeModemConnection (String profilName) {
    if (isJniPPP) {
      close_ModemConnection(profilName);
    }
  }
  // **************************************************************
  // END Methods related to PPP FUNCTIONS
  // **************************************************************



  // **************************************************************
  // Methods related to SMTP FUNCTIONS
  // **************************************************************
  /**
    * Allow to reset all counters (message, message in error, smtp error).
    */
  public void smtpResetAllCounters () {
    if (isJniSMTP) {
      smtp_resetAllCounters();
    }
  }


  /**
    * Allow to set a status IDLE, OPERATIONAL, STOPPED.
    */
  public void smtpSetStatus (int status) {
    if (isJniSMTP) {
      smtp_setStatus(status);
    }
  }


  /**
    * Allow to increment the total of mail delivered.
    */
  public void smtpIncMailCount () {
    if (isJniSMTP) {
      smtp_incMailcount();
    }
  }


  /**
    * Allow to increment the total of mail in error.
    */
  public void smtpIncMailErrorCount () {
    if (isJniSMTP) {
      smtp_incMailErrorCount();
    }
  }


  /**
    * Allow to increment the total of connection error.
    */
  public void smtpIncConnectionError () {
    if (isJniSMTP) {
      smtp_incSMTPConnectionError();
    }
  }


  /**
    * Allow to set the SMTP server name.
    */
  public void smtpSetServerName (String serverName) {
    if (isJniSMTP) {
      smtp_setServerName(serverName);
    }
  }
  // **************************************************************
  // END Methods related to SMTP FUNCTIONS
  // **************************************************************



  // **************************************************************
  // Methods related to NTP FUNCTIONS
  // **************************************************************
  private static Calendar cal = null;


  /**
    * Get seconds from the J9's system time.
    */
  public int ntpGetSeconds () {
    int dt;

    cat.debug("isJniNTP = "+isJniNTP);

    // Without NTP support the local clock is used through a shared static Calendar.
    if (isJniNTP) {
      dt = ntp_getSeconds();
    }
    else {
      cal = Calendar.getInstance();
      dt = cal.get(cal.SECOND);
    }

    return dt;
  }


  /**
    * Get minutes from the J9's system time.
    */
  public int ntpGetMinutes () {
    int dt;

    if (isJniNTP) {
      dt = ntp_getMinutes();
    }
    else {
      cal = Calendar.getInstance();
      dt = cal.get(cal.MINUTE);
    }

    return dt;
  }


  /**
    * Get day from the J9's system time.
    */
  public int ntpGetDay () {
    int dt;

    if (isJniNTP) {
      dt = ntp_getDay();
    }
    else {
      cal = Calendar.getInstance();
      dt = cal.get(cal.DAY_OF_MONTH);
    }

    return dt;
  }


  /**
    * Get hours from the J9's system time.
    */
  public int ntpGetHours () {
    int dt;

    if (isJniNTP) {
      dt = ntp_getHours();
    }
    else {
      cal = Calendar.getInstance();
      // From 0 to 23, as the HH in ntpGetDateTime.
      dt = cal.get(cal.HOUR_OF_DAY);
    }
    return dt;
  }


  /**
    * Get month from the J9's system time.
    */
  public int ntpGetMonth () {
    int dt;

    if (isJniNTP) {
      dt = ntp_getMonth();
    }
    else {
      cal = Calendar.getInstance();
      // Calendar.MONTH is zero-based; months here run from 1 to 12, as in ntpGetDateTime.
      dt = cal.get(cal.MONTH) + 1;
    }

    return dt;
  }


  /**
    * Get year from the J9's system time.
    */
  public int ntpGetYear () {
    int dt;

    if (isJniNTP) {
      dt = ntp_getYear();
    }
    else {
      cal = Calendar.getInstance();
      dt = cal.get(cal.YEAR);
    }

    return dt;
  }


  /**
    * Get date/time from the J9's system time.
    */
  public String ntpGetDateTime () {
    String dt = "";

    if (isJniNTP) {
      dt = ntp_getDateTime();
    }
    else {
      cal = Calendar.getInstance();
      // Produces, for example, "05 03 2010 14:07:09"; months here run from 01 to 12.
      SimpleDateFormat sdf = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
      dt = sdf.format(cal.getTime());
    }

    return dt;
  }


  /**
    * Get timestamp from the J9's system time.
    */
  public long ntpGetTimestamp () {
    // Without NTP this is the local time in milliseconds.
    long millis = System.currentTimeMillis();
    if (isJniNTP) {
      // NTP seconds plus the millisecond part of the local clock
      millis = (ntp_getTimestamp() * 1000) + (millis % 1000);
    }
    return millis;
  }
  // **************************************************************
  // END Methods related to NTP FUNCTIONS
  // **************************************************************



  // **************************************************************
  // Methods related to SMS FUNCTIONS
  // **************************************************************
  public void smsOpenMessageConnection () {
    if (isJniSMS) {
      sms_openMessageConnection();
    }
  }


  public void smsCloseMessageConnection () {
    if (isJniSMS) {
      sms_closeMessageConnection();
    }
  }


  public boolean smsSendMessages (String[] tel, String message) {
    // Default case
    boolean ok = false;

    if (isJniSMS) {
      ok = sms_sendMessage(tel, message);
    }

    // Returns false when SMS isn't available, the same as a failed send.
    return ok;
  }
  // **************************************************************
  // END Methods related to SMS FUNCTIONS
  // **************************************************************



  // **************************************************************
  // Methods related to FILES FUNCTIONS
  // **************************************************************
  public boolean removeFileDir (File f) {
    // Default case
    boolean ok = false;

    if (isJniFile) {
      ok = lib_removeFileDir(f.getAbsolutePath());
    }
    else {
      // File.delete removes only a file or an empty directory.
      ok = f.delete();
    }

    return ok;
  }


  public boolean createDir (File f) {
    // Default case
    boolean ok = false;

    if (isJniFile) {
      ok = lib_createDir(f.getAbsolutePath());
    }
    else {
      // mkdirs also creates missing parent directories and returns false if the directory already
      // exists.
      ok = f.mkdirs();
    }

    return ok;
  }
  // **************************************************************
  // END Methods related to FILES FUNCTIONS
  // **************************************************************
}
