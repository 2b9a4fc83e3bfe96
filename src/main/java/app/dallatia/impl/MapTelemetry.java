/*
 * Gathers device, OS and app facts once at construction and sets them as event properties on an
 * App Center Analytics transmission target, then sends log-style events through that target.
 * logInfo and logError both feed logWithDetails, which builds a property map from the priority,
 * tag and exception and passes it to trackEvent. trackEvent reads the AzureMaps telemetry setting
 * on every call and resumes or pauses the target to match, with the paused field as the shared
 * state between calls. The target starts paused and is only resumed by a trackEvent call made
 * while telemetry is enabled.
 */
package app.dallatia.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.azure.android.maps.control.AzureMaps;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.analytics.AnalyticsTransmissionTarget;
import com.microsoft.appcenter.analytics.PropertyConfigurator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public final class MapTelemetry {
  public Context context;
  public final String sessionId;
  public String label;
  public boolean paused;
  public final AnalyticsTransmissionTarget transmissionTarget;

  /**
   * Severity runs from 1 for ASSERT, the most severe, to 5 for VERBOSE; DEBUG and any unrecognised
   * value return -1, so toSeverity(Log.DEBUG) is -1.
   */
  public static int toSeverity(int priority) {
    switch(priority) {
      case Log.ASSERT: return 1;
      case Log.ERROR: return 2;
      case Log.WARN: return 3;
      case Log.INFO: return 4;
      case Log.VERBOSE: return 5;
      default: return -1;
    }
  }

  /**
   * Unknown priorities come back as their number, so priorityName(42) gives "42".
   */
  public static String priorityName(int priority) {
    switch(priority) {
      case Log.ASSERT: return "ASSERT";
      case Log.ERROR: return "ERROR";
      case Log.WARN: return "WARN";
      case Log.INFO: return "INFO";
      case Log.DEBUG: return "DEBUG";
      case Log.VERBOSE: return "VERBOSE";
      default: return String.valueOf(priority);
    }
  }

  /**
   * Joins the device's supported ABIs, most preferred first, e.g. "arm64-v8a,armeabi-v7a".
   */
  public final String getAbis() {
    return TextUtils.join(",", Build.SUPPORTED_ABIS);
  }

  public final String getVersionCode(PackageInfo packageInfo) {
    // getLongVersionCode exists only from API 28 (P); older releases expose just the int
    // versionCode field.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return String.valueOf(packageInfo.getLongVersionCode());
    } else {
      return String.valueOf(packageInfo.versionCode);
    }
  }

  /**
   * Returns the SHA-1 of the first signing certificate as colon-separated uppercase hex pairs, or
   * an empty string after logging a warning if any step throws.
   */
  public final String getFingerprint(Context context) {
    try {
      PackageInfo packageInfo = context
          .getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

      byte[] cert = packageInfo.signatures[0].toByteArray();
      InputStream input = new ByteArrayInputStream(cert);

      CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
      X509Certificate x509Certificate = (X509Certificate) certificateFactory
          .generateCertificate(input);

      MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
      // SHA-1 yields 20 bytes, so the result has 20 pairs joined by 19 colons.
      byte[] arrayOfByte = messageDigest.digest(x509Certificate.getEncoded());
      StringBuilder stringBuilder = new StringBuilder(2 * arrayOfByte.length);
      for(int i = 0; i < arrayOfByte.length; ++i) {
        // Integer.toHexString sign-extends the byte: 0x0A gives "a", padded to "0a", while 0xAB,
        // held as -85, gives "ffffffab", trimmed to its last two digits "ab".
        String hex = Integer.toHexString(arrayOfByte[i]);
        int length = hex.length();
        if (length == 1) {
          hex = '0' + hex;
        }
        if (length > 2) {
          hex = hex.substring(length - 2, length);
        }
        stringBuilder.append(hex.toUpperCase());
        // No separator after the final pair, giving e.g. "0A:AB:...:3F".
        if (i < arrayOfByte.length - 1) {
          stringBuilder.append(':');
        }
      }
      return stringBuilder.toString();

    } catch (Exception e) {
      logWithDetails(
          Log.WARN,
          "MapTelemetry",
          e,
          "Failed to determine SHA1 fingerprint");
      return "";
    }
  }

  /**
   * Runs once; every property set on the configurator here is attached to each event later tracked
   * through this target.
   */
  public MapTelemetry(Context context, String sessionId) {
    this.context = context.getApplicationContext();
    // Bit value 2 of ApplicationInfo.flags is FLAG_DEBUGGABLE, so debug is true only for
    // debuggable builds.
    boolean debug = (this.context.getApplicationInfo().flags & 2) != 0;
    String appPackage = this.context.getPackageName();

    // App Center has to be started with Analytics before Analytics can hand out a transmission
    // target.
    AppCenter.startFromLibrary(this.context, Analytics.class);
    AppCenter.setLogLevel(8);

    String appSecret = "<APP_CENTER_TRANSMISSION_TOKEN>";
    this.transmissionTarget = Analytics.getTransmissionTarget(appSecret);

    // Start paused; trackEvent resumes the target once telemetry is enabled
    this.transmissionTarget.pause();
    this.paused = true;

    PropertyConfigurator properties = transmissionTarget.getPropertyConfigurator();
    this.sessionId = sessionId;
    properties.setEventProperty("SessionInfo.Id", sessionId);
    properties.setEventProperty("SdkInfo.Version", "1.0.0");
    properties.setEventProperty("SdkInfo.Debug", String.valueOf(false));
    properties.setEventProperty("DeviceInfo.OsName", "Android");
    properties.setEventProperty("DeviceInfo.OsRelease", getOsRelease());
    properties.setEventProperty("DeviceInfo.OsSdk", String.valueOf(Build.VERSION.SDK_INT));
    properties.setEventProperty("DeviceInfo.OsSecurity", getOsSecurityPatch());
    properties.setEventProperty("DeviceInfo.Abis", getAbis());
    // Uses the passed context rather than the application context; the value is "0" when no
    // configuration info can be read.
    properties.setEventProperty("DeviceInfo.GlEsVersion", getGlEsVersion(context));
    properties.setEventProperty("DeviceInfo.Make", Build.MANUFACTURER);
    properties.setEventProperty("DeviceInfo.Model", Build.MODEL);
    properties.setEventProperty("DeviceInfo.Emulated", isEmulated());
    properties.setEventProperty("AppInfo.Debug", String.valueOf(debug));
    properties.setEventProperty("AppInfo.Fingerprint", getFingerprint(this.context));
    properties.setEventProperty("AppInfo.Package", appPackage);
    // A failed lookup is reported through logError, which goes through trackEvent, and leaves both
    // version properties unset.
    try {
      final PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(appPackage, 0);
      properties.setEventProperty("AppInfo.VersionName", packageInfo.versionName);
      properties.setEventProperty("AppInfo.VersionCode", getVersionCode(packageInfo));
    }
    catch (Exception e) {
      logError("MapTelemetry", e, "Package not found");
    }
  }

  public final void logWithDetails(
    final int priority,
    final String tag,
    final Throwable throwable,
    final String message) {
      // The anonymous HashMap fills itself in its instance initializer; tag and exception keys are
      // added only for non-null arguments, so logInfo with a null tag sends just Priority "INFO"
      // and Severity "4".
      trackEvent(message, new HashMap<String, String>() {{
        put("LogInfo.Priority", priorityName(priority));
        put("LogInfo.Severity", String.valueOf(toSeverity(priority)));
        if (tag != null) {
          put("LogInfo.Tag", tag);
        }
        if (throwable != null) {
          put("ExceptionInfo.Type", throwable.getClass().getSimpleName());
          put("ExceptionInfo.Message", throwable.getMessage());
        }
      }});
    }

  public void logInfo(final String tag, final String message) {
    logWithDetails(Log.INFO, tag, null, message);
  }

  public void logError(final String tag, final Throwable throwable, final String message) {
    logWithDetails(Log.ERROR, tag, throwable, message);
  }

  /**
   * Synchronized so that reading the telemetry setting and flipping the paused flag happen as one
   * step for concurrent callers. While telemetry is off the event is dropped, not held for later.
   */
  public synchronized void trackEvent(final String name, final HashMap<String, String> properties) {

    // Track the event only when telemetry is enabled
    if (AzureMaps.getTelemetryEnabled(context)) {

      // Resume the custom transmission target when it was paused
      if (paused) {
        transmissionTarget.resume();
        paused = false;
      }

      transmissionTarget.trackEvent(name, properties);
    }
    else {

      // Pause the custom transmission target just once as soon as telemetry is disabled
      if (!paused) {
        transmissionTarget.pause();
        paused = true;
      }
    }
  }

  /**
   * Keeps only the text before the first hyphen, so "9-beta" becomes "9"; a release without a
   * hyphen is returned whole.
   */
  public final String getOsRelease() {
    return Build.VERSION.RELEASE.split("-", 2)[0];
  }

  /**
   * Falls back to "0" when the activity service or its configuration info is unavailable.
   */
  public final String getGlEsVersion(Context context) {
    final ActivityManager activityManager =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    final ConfigurationInfo configurationInfo = activityManager != null ?
        activityManager.getDeviceConfigurationInfo() :
        null;
    return configurationInfo != null ?
        configurationInfo.getGlEsVersion() :
        "0";
  }

  public final String getOsSecurityPatch() {
    // SECURITY_PATCH exists from API 23 (M); before that the build time, formatted as a UTC
    // yyyy-MM-dd date, is reported instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Build.VERSION.SECURITY_PATCH;
    }
    else {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format.format(new Date(Build.TIME));
    }
  }

  /**
   * True as soon as any build field matches one of the listed emulator patterns; the final clause
   * needs both brand and device to start with "generic".
   */
  public final boolean isEmulated() {
    return
      Build.FINGERPRINT.startsWith("generic")
        || Build.FINGERPRINT.startsWith("unknown")
        || Build.MODEL.contains("google_sdk")
        || Build.MODEL.contains("Emulator")
        || Build.MODEL.contains("Android SDK built for x86")
        || Build.MODEL.toLowerCase().contains("droid4x")
        || Build.MANUFACTURER.contains("Genymotion")
        || Build.HARDWARE.equals("goldfish")
        || Build.HARDWARE.equals("vbox86")
        || Build.PRODUCT.equals("sdk")
        || Build.PRODUCT.equals("google_sdk")
        || Build.PRODUCT.equals("sdk_x86")
        || Build.PRODUCT.equals("vbox86p")
        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
  }
}
