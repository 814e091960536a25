/*
 * Static helpers for a device-tuning app: reading and writing kernel sysfs nodes, scheduling
 * background work, reporting Wi-Fi and eMMC hardware, and editing files under /system. Most
 * hardware reads go through readFileRoot, which sends a cat command to d.a().a and returns the
 * output only when the result's c() is 0; writes build echo, chmod, mv or mount command strings
 * and pass them to the same call. Changes under /system are wrapped in
 * SystemRemount.remountReadWrite and remountReadOnly, with the file edited in app storage and
 * moved into place. Deferred work uses JobScheduler jobs or AlarmManager broadcasts keyed by the
 * same integer job id.
 */
package com.talrobex.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import b.b.a.a.c;
import b.b.a.d;

import com.talrobex.amltester.R;
import com.talrobex.amltester.Receiver.AutoStart;
import com.talrobex.amltester.Receiver.PlatformAlarmReceiver;
import com.talrobex.amltester.service.AFRService;
import com.talrobex.amltester.IniFile;
import com.talrobex.amltester.IniConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class SystemUtils {

    private static final String TAG = "g";

    /**
     * Dividing line in scheduleAlarm between a one-shot alarm and a repeating one; equals 60000
     * ms.
     */
    public static final long ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1);


    /**
     * Reusable intents get only FLAG_UPDATE_CURRENT; non-reusable ones also get FLAG_ONE_SHOT.
     * cancelAlarmJob asks for both variants so an alarm registered with either one can be found.
     */
    private static int getPendingIntentFlags(boolean reusable) {
        return !reusable ?
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    public static void cancelJob(Context ctx, int jobId) {
        getJobScheduler(ctx).cancel(jobId);
    }

    public static JobScheduler getJobScheduler(Context ctx) {
        return (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Compares the current UI mode type reported by UiModeManager against the television type;
     * there is no null check on the manager.
     */
    public static boolean isTelevision(Context ctx) {
        UiModeManager uiModeManager = (UiModeManager) ctx.getSystemService(
                Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isNotTelevision(Context context) {
        return !isTelevision(context);
    }

    /**
     * A null or empty mode gives the bare command "reboot"; a mode such as "recovery" gives
     * "reboot recovery".
     */
    public static void rebootDevice(String mode) {
        d.a().a("reboot" + (TextUtils.isEmpty(mode) ? "" : " " + mode));
    }
    
    public static void sendFeedbackEmail(Context ctx) {
        sendFeedbackEmail(ctx, null);
    }

    /**
     * Job id 1 is the only id that scheduleJob gives a deadline and network constraint, so this
     * call and stopJob both use that id.
     */
    public static void scheduleDefaultJob(Context ctx) {
        scheduleJob(ctx, 1, null);
    }

    /**
     * A 2000 ms interval is below ONE_MINUTE_MILLIS, so scheduleAlarm sets a single non-repeating
     * alarm about two seconds ahead.
     */
    public static void scheduleDelayedJob(Context ctx) {
        scheduleAlarm(ctx, 1, 2000L);
    }

    public static void stopJob(Context ctx) {
        cancelJob(ctx, 1);
    }

    private static AlarmManager getAlarmManager(Context ctx) {
        return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    }

    public static void rebootDevice() {
        rebootDevice(null);
    }

    /**
     * From API 26 on, the service must be started as a foreground service; older releases use
     * plain startService with the same intent.
     */
    public static void startAfrService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BaseApp.getContext().startForegroundService(createAfrServiceIntent());
        } else {
            BaseApp.getContext().startService(createAfrServiceIntent());
        }
    }

    /**
     * Reads the vendor and device id nodes of wlan0, maps them to readable names through two
     * switch tables, and returns a two-line "Manufacturer/Type" string.
     */
    public static String getWifiChipInfo() {
        String vendor = readFileRoot("/sys/class/net/wlan0/device/" + "vendor");
        vendor = vendor.trim();
        // Stays -1 when parsing fails, and -1 matches no case, so the raw text is shown instead.
        // Example: "0x02d0" parses as hex 0x2D0 and selects that vendor case.
        short vend = -1;
        try {
            if (vendor.startsWith("0x")) {
                // Values above 0x7FFF become negative when cast to short; the case label 0xE0F8 is
                // cast to short for the same reason, so a parsed 0xE0F8 still matches it.
                int i = Integer.parseInt(vendor.substring(2), 16);
                vend = (short) i;
            } else {
                int i = Integer.parseInt(vendor);
                vend = (short) i;
            }
        } catch (Exception ignored) {}
        String vendorText = null;
        switch (vend) {
            case (short) 0xE0F8:
            case 0x04E8:
                vendorText = "????";
                break;
            case 0x20:
                vendorText = "ST Microelectronics";
                break;
            case 0x70:
            case 0x168C:
                vendorText = "Qualcomm";
                break;
            case 0x89:
                vendorText = "Intel";
                break;
            case 0x92:
                vendorText = "Raytheon";
                break;
            case 0x97:
            case 0x104C:
                vendorText = "Texas Instruments";
                break;
            case 0x98:
                vendorText = "Toshiba";
                break;
            case 0xBF:
                vendorText = "Silicon Storage Technology";
                break;
            case 0x104:
                vendorText = "Socket Communications, Inc.";
                break;
            case 0x24C:
            case 0xBDA:
                vendorText = "Realtek";
                break;
            case 0x271:
                vendorText = "Atheros";
                break;
            case 0x296:
                vendorText = "LG?";
                break;
            case 0x2D0:
                vendorText = "Broadcom";
                break;
            case 0x2DB:
                vendorText = "SyChip Inc.";
                break;
            case 0x2DF:
                vendorText = "Marvell";
                break;
            case 0x2FE:
                vendorText = "Spectec Computer Co., Ltd";
                break;
            case 0x32A:
                vendorText = "CSR";
                break;
            case 0x37A:
                vendorText = "MediaTek Inc.";
                break;
            case 0x39A:
                vendorText = "Siano Mobile Silicon";
                break;
            case 0x39D:
                vendorText = "Sequans Communications";
                break;
            case 0x501:
                vendorText = "Globalsat Technology Co.";
                break;
            case 0x13D1:
                vendorText = "AboCom Systems, Inc.";
                break;
            case 0x5449:
                vendorText = "RDA Microelectronics";
                break;
            case 0x6666:
                vendorText = "Espressif";
                break;
        }
        // Unknown vendors keep the raw sysfs text, for example "??? (0x1234)".
        if (TextUtils.isEmpty(vendorText)) {
            vendorText = "??? (" + vendor + ")";
        }


        String device_text = readFileRoot("/sys/class/net/wlan0/device/" + "device");
        device_text = device_text.trim();
        // Keeps the value -1 when parsing fails; -1 matches no device case below, so the raw text
        // is reported.
        int device = -1;
        try {
            if (vendor.startsWith("0x")) {
                device = Integer.parseInt(device_text.substring(2), 16);
            } else {
                device = Integer.parseInt(device_text);
            }
        } catch (Exception ignored) {}

        String deviceText = null;
        // The device lookup is keyed on the vendor value, so the same device id can give different
        // names under different vendors.
        switch (vend) {
            case 0x97://TEXAS INSTRUMENTS
                if (device == 0x4076) {
                    deviceText = "TI WL1271 - WLAN 802.11 b/g/n and Bluetooth® v2.1 + EDR Module";
                }
                break;
            case 0x24C://REALTEK
                switch (device) {
                    case 0x8179:
                        deviceText = "RTL8188E";
                        break;
                    case 0x818B:
                        deviceText = "RTL8192E";
                        break;
                    case 0x8723:
                        deviceText = "RTL8723A";
                        break;
                    case 0x8821:
                        deviceText = "RTL8821";
                        break;
                    case 0xB703:
                        deviceText = "RTL8703B";
                        break;
                    case 0xB723:
                        deviceText = "RTL8723B";
                        break;
                    case 0xB821:
                        deviceText = "RTL8821C";
                        break;
                    case 0xB822:
                        deviceText = "RTL8822B";
                        break;
                    case 0xD723:
                    case 0xD724:
                        deviceText = "RTL8723D";
                        break;
                    case 0xF179:
                        deviceText = "RTL8188F";
                        break;
                }
                // fall through: USB adapters are checked for both Realtek vendor ids
            case 0xBDA://REALTEK
                switch (device) {
                    case 0x8176:
                        deviceText = "RTL8188CUS 802.11n WLAN Adapter";
                        break;
                    case 0x8178:
                        deviceText = "RTL8192CU 802.11n WLAN Adapter";
                        break;
                    case 0x817F:
                        deviceText = "RTL8188RU 802.11n WLAN Adapter";
                        break;
                }
                break;
            case 0x271://ATHEROS
                switch (device) {
                    case 0x0108:
                    case 0x0109:
                    case 0x010A:
                    case 0x010B:
                        // The raw device text is appended here because four ids share one family
                        // name.
                        deviceText = "AR6001 " + device_text;
                        break;
                }
                break;
            case 0x2D0://BROADCOM
                switch (device) {
                    case 0x4324:
                        deviceText = "BCM43241";
                        break;
                    case 0x4329:
                        deviceText = "BCM4329 - Low-Power 802.11n with Bluetooth 2.1 + EDR and FM (Tx and Rx)";
                        break;
                    case 0x4330:
                        deviceText = "BCM4330 (AP6330)- 802.11abgn + BT4.0+HS and FM Transceiver";
                        break;
                    case 0x4334:
                        deviceText = "BCM4334 - Single-Chip Dual-Band Combo Device Supporting 802.11n, Bluetooth 4.0+HS & FM Receiver";
                        break;
                    case 0x4335:
                        deviceText = "BCM4335/BCM4339 (AP6335)- 5G WiFi 802.11ac + BT 4.0+HS & FM Receiver";
                        break;
                    case 0x4345:
                        deviceText = "BCM43455 (AP6255) 802.11abgn/ac";
                        break;
                    case 0x4354:
                        deviceText = "BCM4354";
                        break;
                    case 0xA887:
                        deviceText = "BCM43143";
                        break;
                    case 0xA94C:
                        deviceText = "BCM43340 (AP6234A) WiFi/BT4.0 (802.11abgn)";
                        break;
                    case 0xA94D:
                        deviceText = "BCM43341";
                        break;
                    case 0xA962:
                        deviceText = "BCM43362 (AP6181/AP6210) 802.11bgn (150Mbps)";
                        break;
                    case 0xA9A6:
                        deviceText = "BCM43430 (AP6212) WiFi/BT4.0 (802.11bgn)";
                        break;
                    case 0xA9BF:
                        deviceText = "BCM43455-C0 (AP6255) 802.11abgn/ac";
                        break;
                }
                break;
            case 0x104C://TEXAS INSTRUMENTS
                if (device == 0x9066) {
                    deviceText = "TI WL1251/WL1253 - Single-chip 802.11 Media Access Controller/Baseband/RF transceiver WLAN";
                }
                break;
            case 0x5449://RDA Microelectronics
                if (device == 0x0145) {
                    deviceText = "RDA5991";
                }
                break;
            case 0x6666://Espressif
                if (device == 0x1111) {
                    deviceText = "ESP8089";
                }
                break;
        }
        if (TextUtils.isEmpty(deviceText)) {
            deviceText = "??? (" + device_text + ")";
        }

        return "Manufacturer: " + vendorText + "\nType: " + deviceText;
    }

    /**
     * getExternalCacheDir can return null when external storage is unavailable, in which case this
     * becomes a relative path named tmp.apk.
     */
    public static File getTempApkFile(Context context) {
        return new File(context.getExternalCacheDir(),
                "tmp.apk");
    }

    private static String getEmmcCid() {
        return readFileRoot("/sys/class/block/mmcblk0/device/cid");
    }

    private static String getEmmcDate() {
        return readFileRoot("/sys/class/block/mmcblk0/device/date");
    }

    private static String getEmmcName() {
        return readFileRoot("/sys/class/block/mmcblk0/device/name");
    }

    /**
     * Any job already scheduled under the same id is cancelled first, so calling this twice
     * replaces the job instead of stacking a second one.
     */
    public static void scheduleJob(Context ctx, int jobId, PersistableBundle bundle) {

        cancelJob(ctx, jobId);

        ComponentName componentName = new ComponentName(ctx, MyJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);

        // Only job id 1 gets a ten-minute override deadline and a requirement for any network
        // connection.
        if (jobId == 1) {
            builder.setOverrideDeadline(TimeUnit.MINUTES.toMillis(10));
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        // Extras are optional; a null bundle leaves the job without extras.
        if (bundle != null) {
            builder.setExtras(bundle);
        }

        if (getJobScheduler(ctx).schedule(builder.build()) == JobScheduler.RESULT_SUCCESS) {
            AppLog.logDebug(TAG, "Job scheduled successfully!");
        } else {
            AppLog.logError(TAG, "Job scheduled unsuccessfully!");
        }
    }

    /**
     * Returns null when the com.android.vending package is not installed.
     */
    public static String getPlayStoreVersion(Context context) {
        try {
            String ver = context.getPackageManager().getPackageInfo("com.android.vending", 0).versionName;
            AppLog.logDebug(TAG, "getVer: " + ver);

            return ver;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Mode 0664 keeps the display mode node writable by owner and group;
     * setDisplayModeWorldWritable uses 0666 to open it to others too.
     */
    public static void setDisplayModeGroupWritable() {
        chmodFile("/sys/class/display/mode", "0664");
    }

    /**
     * A non-zero c() from the result yields an empty string, so callers can trim or parse without
     * a null check; an empty string later fails number parsing and ends up in the callers' catch
     * blocks.
     */
    public static String readFileRoot(String filename) {
        c result = d.a()
                .a("cat " + filename);
        String out = result.c() == 0 ? result.a() : "";
        AppLog.logDebug(TAG, "readFileRoot: ret='" + out + "', msg=" + result.a());
        return out;
    }

    public static void setNr2Enabled(boolean enable) {
        String s = "echo " + (enable ? "1" : "0") + " > " + "/sys/module/di/parameters/nr2_en";
        d.a().a(s);
    }

    /**
     * The mode restore command is appended so the display mode is written again after the colour
     * setting changes.
     */
    public static void setHdmiRgbMode(boolean rgb) {
        String s = "echo " + (rgb ? "1" : "0") + " > " + "/sys/class/amhdmitx/amhdmitx0/rgb_mode"
                + " ; " + SystemUtils.buildDisplayModeRestoreCommand();
        d.a().a(s);
    }

    /**
     * Returns null when the text is null, unparseable or not in the table; the
     * NullPointerException from trim on null is caught by the same catch block.
     */
    private static String getMemoryManufacturer(String midText) {
        String manufacturer = null;
        try {
            midText = midText.trim();
            int i;
            if (midText.startsWith("0x")) {
                i = Integer.parseInt(midText.substring(2), 16);
            } else {
                i = Integer.parseInt(midText);
            }

            // Only the low byte of the id is compared. Example: "0x000015" parses to 21, and 21 &
            // 0xFF is 0x15.
            switch ((short)i & 0xFF) {
                case 0x45:
                    manufacturer = "Sandisk";
                    break;
                case 0x11:
                    manufacturer = "Toshiba";
                    break;
                case 0xFE:
                case 0x13:
                    manufacturer = "Micron";
                    break;
                case 0x90:
                    manufacturer = "Hynix";
                    break;
                case 0x15:
                    manufacturer = "Samsung";
                    break;
                case 0xFB:
                    manufacturer = "Swissbit";
                    break;
                case 0x02:
                case 0x70:
                    manufacturer = "Kingston";
                    break;
                case 0x33:
                    manufacturer = "numonyx";
                    break;
                case 0x03:
                    manufacturer = "Sandisk";
                    break;
                case 0xF4:
                    manufacturer = "BWIN";
                    break;
            }
        } catch (Exception ignored) {
        }
        return manufacturer;
    }

    /**
     * Saves the current mode in the shell variable DM, switches to HdmiInfo.getNonNativeMode(),
     * then writes DM back, so the original mode is applied afresh within one command.
     */
    static String buildDisplayModeRestoreCommand() {
        return "DM=$(cat " + "/sys/class/display/mode" + ") ; "
                + buildDisplayModeCommand(HdmiInfo.getNonNativeMode())
                + " ; echo $DM > " + "/sys/class/display/mode";
    }

    /**
     * True once the wall clock passes the fixed millisecond timestamp; changing the device clock
     * changes the result.
     */
    public static boolean isExpired() {
        final long TIMESTAMP = 1595564407899L;
        return TIMESTAMP < System.currentTimeMillis();
    }

    // Read CPU temperature
    public static float getCpuTemperature() throws Exception {
        String s = readFileRoot("/sys/class/thermal/thermal_zone0/temp");
        s = s.trim();
        float cpuTemp = Float.parseFloat(s) / 1000;
        return cpuTemp;
    }

    //copy /system/build.prop
    private static void backupBuildProp(Context context) {
        File file = new File(context.getFilesDir(), "build.prop");
        if (!file.exists()) {
            d.a()
                    .a("cp -p " + "/system/" + "build.prop" + " " + context.getFilesDir());
        }
    }

    /**
     * Extras are not compared when PendingIntents are matched, so the intent built here without
     * the interval extra still identifies the alarm set by scheduleAlarm.
     */
    public static void cancelAlarmJob(Context ctx, int jobId) {
        AlarmManager manager = getAlarmManager(ctx);
        if (manager == null) {
            AppLog.logError(TAG, "stopMyJob ERROR");
        } else {
            try {
                manager.cancel(getAlarmPendingIntent(ctx, jobId, getPendingIntentFlags(true)));
                manager.cancel(getAlarmPendingIntent(ctx, jobId, getPendingIntentFlags(false)));
            } catch (Exception e) {
                AppLog.logErrorWithCause(TAG, "stopMyJob", e);
            }
        }
    }

    public static void setDisplayModeWorldWritable() {
        chmodFile("/sys/class/display/mode", "0666");
    }

    public static String readFileContent(final String file) {
        return readFile(file, -1);
    }

    /**
     * A limit of 1 stops after the first line, because any line plus its newline reaches length 1.
     */
    public static String readDisplayMode() {
        return readFile("/sys/class/display/mode", 1);
    }

    public static String getOemEmpty() {
        StringBuilder sb_oem_final = new StringBuilder();

        sb_oem_final.append("");

        return sb_oem_final.toString();
    }

    /**
     * Null or empty text becomes "-"; the result is trimmed and ends with exactly one newline.
     */
    private static String formatLine(String text) {
        StringBuilder builder = new StringBuilder();

        if (TextUtils.isEmpty(text)) {
            text = "-";
        }
        builder.append(text.trim())
                .append("\n");
        return builder.toString();
    }

    public static void setBypassAll(boolean bypass) {
        String s = "echo " + (bypass ? "0" : "1") + " > " + "/sys/module/di/parameters/bypass_all";
        d.a().a(s);
    }

    public static void setErrorRecoveryMode(boolean error) {
        String s = "echo " + (error ? "1" : "0") + " > " + "/sys/module/amvdec_h264/parameters/error_recovery_mode";
        d.a().a(s);
    }

    /**
     * Only the Wi-Fi network type is checked; a device connected only over another transport
     * reports false.
     */
    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo ni = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return ni != null && ni.isConnected();
        } else {
            return false;
        }
    }

    public static String buildDisplayModeCommand(String mode) {
        return "echo " + mode + " > " + "/sys/class/display/mode";
    }

    /**
     * Maps a null property to an empty string; getSystemProperty itself returns "" when reflection
     * fails.
     */
    public static String getOsVersion() {
        String value = getSystemProperty("os.version");
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Only the first occurrence of the prefix is removed; a null version gives "".
     */
    public static String stripPlayStorePrefix(String version) {
        if (version != null) {
            return version.replaceFirst("Google Play Store ", "");
        }
        return "";
    }

    /**
     * The MID line is trimmed so the decoded manufacturer, when known, lands on the same line
     * after "->" before the newline is added.
     */
    public static String getEmmcInfo() {
        StringBuilder sb = new StringBuilder();
        String sys_emmc_serial = readFileRoot("/sys/class/block/mmcblk0/device" + "/serial");
        readFileRoot("/sys/class/block/mmcblk0/device" + "/type");
        String sys_emmc_name = getEmmcName();
        String sys_emmc_mid = readFileRoot("/sys/class/block/mmcblk0/device" + "/manfid");
        String sys_emmc_oid = readFileRoot("/sys/class/block/mmcblk0/device" + "/oemid");
        String sys_emmc_date = getEmmcDate();
        String sys_emmc_cid = getEmmcCid();
        String sys_emmc_csd = readFileRoot("/sys/class/block/mmcblk0/device" + "/csd");
        String sys_emmc_fwrev = readFileRoot("/sys/class/block/mmcblk0/device" + "/fwrev");
        String sys_emmc_hwrev = readFileRoot("/sys/class/block/mmcblk0/device" + "/hwrev");


        sb.append(BaseApp.getStringRes(R.string.serial))
                .append(formatLine(sys_emmc_serial))
                .append(BaseApp.getStringRes(R.string.name))
                .append(formatLine(sys_emmc_name));

        String manufacturer = getMemoryManufacturer(sys_emmc_mid);
        sb.append(BaseApp.getStringRes(R.string.mid))
                .append(formatLine(sys_emmc_mid).trim());
        if (!TextUtils.isEmpty(manufacturer)) {
            sb.append(" -> ").append(manufacturer);
        }

        sb.append("\n")
                .append(BaseApp.getStringRes(R.string.oid))
                .append(formatLine(sys_emmc_oid))
                .append(BaseApp.getStringRes(R.string.date))
                .append(formatLine(sys_emmc_date))
                .append(BaseApp.getStringRes(R.string.cid))
                .append(formatLine(sys_emmc_cid))
                .append("CSD: ").append(sys_emmc_csd)
                .append("HW rev: ").append(sys_emmc_hwrev)
                .append("FW rev: ").append(sys_emmc_fwrev);

        return sb.toString();
    }

    public static String readWifiInfo() {
        return "Address: " + formatLine(readFileRoot("/sys/class/net/wlan0/address"))
                + "State: " + formatLine(readFileRoot("/sys/class/net/wlan0/operstate"))
                + "MTU: " + formatLine(readFileRoot("/sys/class/net/wlan0/mtu"));
    }

    public static void showToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    public static Intent createAfrServiceIntent() {
        return new Intent(BaseApp.getContext(), AFRService.class);
    }

    /**
     * The paths are joined into the command with single spaces and no quoting, so a path
     * containing spaces splits into extra arguments.
     */
    public static c runMoveCommand(String from, String to) {
        c result = d.a()
                .a("mv " + from + " " + to);
        return result;
    }

    public static void setHdmiColorDepth(boolean depth10) {
        String s = "echo \"rgb," + (depth10 ? "10" : "8") + "bit\" > " + "/sys/class/amhdmitx/amhdmitx0/attr"
                + " ; " + SystemUtils.buildDisplayModeRestoreCommand();
        d.a().a(s);
    }

    /**
     * Restores the backup APK over the installed one: remount read-write, move the backup into
     * place, set owner and mode, reinstall with pm install -r, clear cached preferences, then
     * offer a reboot.
     */
    public static void revertPatch(final Activity activity) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.progress));
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(true);
        dialog.show();

        // Every other step depends on /system being writable, so a failed remount only logs and
        // skips to dismissing the dialog.
        final c remountResult = SystemRemount.remountReadWrite();
        if (SystemRemount.isSuccessful(remountResult)) {
            if (ApkDownloadTask.getBackupApkFile().exists()) {
                if (ApkDownloadTask.getApkFile().exists()) {
                    c rezCommand = moveFile(ApkDownloadTask.getBackupApkFile(),
                            ApkDownloadTask.getApkFile());
                    if (SystemRemount.isSuccessful(rezCommand)) {
                        // root:root ownership and mode 0644 are set after the move because mv
                        // keeps the backup's own owner and mode.
                        chownRoot(ApkDownloadTask.getApkFile().getAbsolutePath());
                        chmodFile(ApkDownloadTask.getApkFile(),
                                "0644");

                        String cmd = "pm install -r " + ApkDownloadTask.getApkFile().getAbsolutePath();
                        d.a().a(cmd);
                        AppPreferences.getInstance(activity).clearCachedValues();
                        dialog.dismiss();

                        showRebootDialog(activity);
                    } else {
                        Toast.makeText(activity, "revert error", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity, "original file not found", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(activity, "backup not found", Toast.LENGTH_LONG).show();
            }
            // Reached after success or after any of the three error toasts, so /system is returned
            // to read-only in each of these cases.
            SystemRemount.remountReadOnly();
        } else {
            AppLog.logError(TAG, "mount error");
        }
        dialog.dismiss();
    }

    public static void showRebootDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.finished));
        builder.setMessage(activity.getString(R.string.reboot_needed));
        builder.setNegativeButton(android.R.string.cancel, null);
        // The positive button calls rebootDevice with no mode, that is a plain "reboot".
        builder.setPositiveButton("Reboot"
                , (dialog, which) -> SystemUtils.rebootDevice());
        builder.create().show();
    }

    /**
     * android.os.SystemProperties is not public API, so its static get(String) is looked up by
     * reflection; invoke receives the Class object as target, which is ignored for a static
     * method. Any failure is logged and "" is returned.
     */
    public static String getSystemProperty(String propName) {
        String category = "";
        try {
            @SuppressWarnings("rawtypes")
            Class SystemProperties = Class
                    .forName("android.os.SystemProperties");
            @SuppressWarnings("unchecked")
            Method method = SystemProperties.getMethod("get", String.class);
            if (method != null) {
                category = (String) method.invoke(SystemProperties, propName);
            }

        } catch (Exception e) {
            AppLog.logErrorWithCause(TAG, "getProperty", e);
        }
        return category;
    }

    public static void showToast(Context context, int fmtResId) {
        showToast(context, context.getString(fmtResId));
    }

    /**
     * The body text is added only for non-empty extra. The chooser opens only when some activity
     * can handle the mailto intent; otherwise a formatted error toast appears.
     */
    public static void sendFeedbackEmail(Context ctx, String extra) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.fromParts("mailto", "feedback@mail.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback - " + ctx.getString(R.string.app_name));
        if (!TextUtils.isEmpty(extra))
            intent.putExtra(Intent.EXTRA_TEXT, "My box is: __(please fill it)__\n" + extra);
        if (intent.resolveActivity(ctx.getPackageManager()) != null) {
            ctx.startActivity(Intent.createChooser(intent, "Send email..."));
        } else {
            showToast(ctx, String.format(ctx.getString(R.string.error_activity),ctx.getString(R.string.error_send_email)));
        }
    }

    public static c moveFile(File from, File to) {
        return runMoveCommand(from.getAbsolutePath(), to.getAbsolutePath());
    }

    public static c chmodFile(File file, String mode) {
        return chmodFile(file.getAbsolutePath(), mode);
    }


    /**
     * The result object is returned so callers such as revertPatch can test it; chownRoot follows
     * the same pattern.
     */
    public static c chmodFile(String file, String mode) {
        c chmodResult = d.a()
                .a("chmod " + mode + " " + file);
        return chmodResult;
    }

    public static c chownRoot(String path) {

        c chownResult = d.a()
                .a("chown root:root " + path);
        return chownResult;
    }

    //read whole file
    public static String readFile(File filename) {
        return readFileLimited(filename, -1);
    }

    public static String readFile(String filename, int limit) {
        return readFileLimited(new File(filename), limit);
    }

    /**
     * A limit of -1 reads the whole file. Any other limit stops after the line that brings the
     * length to at least limit, so output can exceed it by up to one line. Every line, including
     * the last, ends with '\n'.
     */
    private static String readFileLimited(File filename, int limit) {
        StringBuilder text = new StringBuilder();
        {

            BufferedReader br = null;

            try {
                br = new BufferedReader(new FileReader(filename));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                    if (limit != -1 && text.length() >= limit)//limit optional file size
                        break;
                }
            } catch (IOException e) {
                // A missing file is only a warning and yields "", or whatever was read before
                // another IOException.
                if (e instanceof FileNotFoundException) {
                    AppLog.logWarning(TAG, "readFile: not found file: " + filename);
                } else {
                    e.printStackTrace();
                }
            } finally {
                // The reader is closed in finally so an error in the middle of the loop still
                // releases the file.
                try {
                    if (br != null)
                        br.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String rez = text.toString();
        return rez;
    }

    public static String readFileRoot(File filename) {

        return readFileRoot(filename.getAbsolutePath());
    }

    /**
     * Flips the service.bootvideo entry in build.prop. Returns true only when the file already
     * holds the requested value; a rewrite, a missing file or a missing entry returns false.
     */
    public static boolean setBootVideo(Context ctx, boolean enableDisable) {
        boolean status = false;
        boolean wasChanged = false;
        {
            File buildProp = new File("/system/" + "build.prop");
            if (buildProp.exists()) {
                String buildContent = readFile(buildProp);

                // The "=0" form is checked first, so a file holding both forms is treated as
                // disabled. replaceFirst changes only the first occurrence.
                if (buildContent.contains("service.bootvideo=0")) {
                    if (enableDisable) {
                        buildContent = buildContent.replaceFirst("service.bootvideo=0", "service.bootvideo=1");
                        wasChanged = true;
                    } else {
                        status = true;
                    }
                } else if (buildContent.contains("service.bootvideo=1")) {
                    if (enableDisable) {
                        status = true;
                    } else {
                        buildContent = buildContent.replaceFirst("service.bootvideo=1", "service.bootvideo=0");
                        wasChanged = true;
                    }

                }
                // Only a real change backs up the original and writes the file, so requesting the
                // current state touches nothing on disk.
                if (wasChanged) {
                    backupBuildProp(ctx);
                    writeBuildProp(ctx, "/system/" + "build.prop", buildContent);
                }
            }
        }
        return status;
    }

    public static void setVppContrast(int value) {
        String s = "echo \"" + value + "\" > " + "/sys/class/video/vpp_contrast";
        d.a().a(s);
    }

    /**
     * true writes 2 and false writes 0 to the frame-rate policy node.
     */
    public static void setTvPolicyFrAuto(boolean value) {
        String s = "echo " + (value ? "2" : "0") + " > " + "/sys/class/tv/policy_fr_auto";
        d.a().a(s);
    }

    /**
     * Runs only when the init.d directory is missing. One chained command remounts /system
     * read-write, creates the directory and a placeholder script with mode 755, then remounts
     * read-only. The steps are joined with ";", so later steps run even if an earlier one fails.
     */
    public static void createInitDScript() {
        File file = new File("/system/etc/init.d");
        if (!file.exists()) {

            String s = "mount -o remount,rw /system ;"
                    //create
                    + " mkdir " + "/system/" + "etc/init.d"
                    + " ; chmod 755 " + "/system/" + "etc/init.d"
                    //create script
                    + " ; echo \"# put your commands here\" > " + "/system/" + "etc/init.d/myscript.sh"
                    //set mode
                    + " ; chmod 755 " + "/system/" + "etc/init.d/myscript.sh"

                    + " ; " + "mount -o remount,ro /system" + " ; ";
            d.a()
                    .a(s);
        }
    }

    /**
     * The content is written to a ".temp" file in app storage first, then moved over dest with mv.
     * Success depends only on the move result; mode 0644 and sync follow, and /system is remounted
     * read-only on both the normal and exception paths.
     */
    private static boolean writeBuildProp(Context context, String dest, String str) {
        boolean success = false;
        c remountResult = SystemRemount.remountReadWrite();
        if (SystemRemount.isSuccessful(remountResult)) {
            File tmpFile = new File(context.getFilesDir(), new File(dest).getName() + ".temp");
            try {
                OutputStreamWriter stream =
                        new OutputStreamWriter(new FileOutputStream(tmpFile));
                stream.write(str);
                stream.close();

                c mwResult = SystemUtils.runMoveCommand(tmpFile.getAbsolutePath(), dest);

                SystemUtils.chmodFile(dest, "0644");
                d.a()
                        .a("sync");
                SystemRemount.remountReadOnly();
                if (SystemRemount.isSuccessful(mwResult)) {
                    success = true;
                }
            } catch (Exception exception) {
                SystemRemount.remountReadOnly();
                AppLog.logError("Exception", "File write failed: " + exception.toString());
            }
        }
        return success;
    }

    public static void setVppBrightness(int value) {
        String s = "echo \"" + value + "\" > " + "/sys/class/video/vpp_brightness";
        d.a().a(s);
    }

    static void showNotification(Context context, String title, CharSequence text, int notif_id) {
        showNotification(context, title, text, notif_id, R.drawable.ic_new_releases_white_24dp);
    }

    /**
     * setAutoCancel and setOngoing are both set, so the user cannot swipe the notification away
     * but tapping it removes it. Request code 0 with FLAG_UPDATE_CURRENT makes all notifications
     * share one launch PendingIntent.
     */
    static void showNotification(Context context, String title, CharSequence text, int notif_id, int icon) {
        // The id of the channel.
        String CHANNEL_ID = "amlNotif";

        // When the user clicks on the notification, open the app's launch activity:
        Intent activityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contIntent = PendingIntent.getActivity(context,
                0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(contIntent)
                .setOngoing(true);

        // Get an instance of the NotificationManager service:
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        // Build the notification and notify the user:
        notificationManager.notify(notif_id, mBuilder.build());
    }

    /**
     * The interval is also stored in the "ejd" extra. Example: 2000 ms is under ONE_MINUTE_MILLIS
     * and gives one alarm at now+2s, while 900000 ms gives inexact repeats every 15 minutes.
     * ELAPSED_REALTIME alarms do not wake a sleeping device.
     */
    public static void scheduleAlarm(Context ctx, int jobId, long interval) {
        AlarmManager manager = getAlarmManager(ctx);
        if (manager == null) {
            AppLog.logError(TAG, "sheduleMyJob alarmMgr ERROR");
        } else {
            Intent intent = PlatformAlarmReceiver.createIntent(ctx, jobId);
            intent.putExtra("ejd", interval);

            // The request code is the job id, so each id owns one alarm and rescheduling with
            // FLAG_UPDATE_CURRENT replaces the earlier intent's extras.
            PendingIntent pIntent = getPendingIntent(ctx, jobId, getPendingIntentFlags(true), intent);
            if (pIntent == null) {
                AppLog.logError(TAG, "sheduleMyJob pIntent ERROR");
            } else {
                if (interval < ONE_MINUTE_MILLIS) {
                    manager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, pIntent);
                } else {
                    manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, pIntent);
                }
            }
        }
    }

    /**
     * Returns null instead of throwing; scheduleAlarm checks for null and logs.
     */
    private static PendingIntent getPendingIntent(Context ctx, int jobId, int flags, Intent intent) {
        PendingIntent pIntent;
        try {
            pIntent = PendingIntent.getBroadcast(ctx,
                    jobId,
                    intent,
                    flags);
        } catch (Exception e) {
            AppLog.logErrorWithCause(TAG, "getPendingIntent", e);
            pIntent = null;
        }
        return pIntent;
    }

    private static PendingIntent getAlarmPendingIntent(Context ctx, int jobId, int flags) {
        Intent intent = PlatformAlarmReceiver.createIntent(ctx, jobId);

        PendingIntent pIntent;
        try {
            pIntent = PendingIntent.getBroadcast(ctx,
                    jobId,
                    intent,
                    flags);
        } catch (Exception e) {
            AppLog.logErrorWithCause(TAG, "getPendingIntent", e);
            pIntent = null;
        }

        return pIntent;
    }

    /**
     * Enables or disables the AutoStart receiver in the manifest state; DONT_KILL_APP keeps the
     * running process alive during the change.
     */
    public static void setAutoStartEnabled(Context ctx, boolean enable) {
        ComponentName componentName = new ComponentName(ctx, AutoStart.class);
        PackageManager packageManager = ctx.getPackageManager();
        packageManager.setComponentEnabledSetting(componentName,
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Classifies the eMMC by its name and one byte of its CID read as hex.
     */
    public static String getBrickBugStatus() {
        String eMmcName = getEmmcName().trim();
        String eMmcCid = getEmmcCid();

        int  eMmcSerLowBlank = 0;
        try {
            // Characters 18-19 of the CID text are parsed as hex. Example: "…19…" at that position
            // gives 0x19. A short or unreadable CID leaves 0, which falls into the older-revision
            // branch for the first group of names.
            eMmcSerLowBlank = Integer.parseInt(eMmcCid.substring(18, 20), 16);
        } catch (Exception ignored) {
        }

        String status;
        if (eMmcName.equals("MAG4FA") ||
                eMmcName.equals("VYL00M") ||
                eMmcName.equals("KYL00M")) {
            if (eMmcSerLowBlank == 0x12 ||
                    eMmcSerLowBlank == 0x19) {
                status = "DANGER ! This eMMC chip is *KNOWN* to have the brick bug !";
            } else if (eMmcSerLowBlank >= 0x25) {
                status = "This eMMC chip is *PROBABLY* safe !\n(Known chip with new revision)";
            } else {
                status = "DANGER ! This eMMC chip *PROBABLY* has the brick bug !\n(Known chip with old revision)";
            }
        } else if (eMmcName.equals("M8G2FA") ||
                eMmcName.equals("MBG8FA") ||
                eMmcName.equals("MCGAFA") ||
                eMmcName.equals("VAL00M") ||
                eMmcName.equals("VZL00M")) {
            status = "DANGER ! This eMMC chip *PROBABLY* has the brick bug !\n(Chip is mentioned in Samsung's patch code)";
        } else {
            status = "Unknown chip, don't know if dangerous. At least it isn't one of the chips known to be bad !";
        }
        return status;
    }

    /**
     * Stops at the first NUL byte or after len bytes, whichever comes first. Example:
     * {'a','b',0,'c'}, offset 0, len 4 gives "ab". Bytes are decoded with the platform default
     * charset, and offset+len must not exceed buffer.length.
     */
    public static String bytesToCString(byte[] buffer, int offset, int len) {
        int i = offset;
        final int limit = offset + len;
        for (; i < limit; i++) {
            if (buffer[i] == '\0') {
                break;
            }
        }
        return new String(Arrays.copyOfRange(buffer, offset, i));
    }

    public static boolean copyRawResource(Context ctx, int resourceId, File file) {
        try (InputStream inputStream = ctx.getResources().openRawResource(resourceId);
             FileOutputStream fileOutputStream =
                    new FileOutputStream(file)) {
            // Copies in 4 KiB chunks; the loop ends when read returns -1. On IOException false is
            // returned, and a partly written file can be left behind.
            byte[] buf = new byte[4 * 1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, len);
            }
            fileOutputStream.close();
            inputStream.close();
            return true;
        } catch (IOException e) {
            AppLog.logErrorWithCause(TAG, "", e);
            return false;
        }
    }

    /**
     * Returns without writing when the INI file cannot be loaded. A missing "enable" key counts as
     * true, so asking to enable with the key absent writes nothing. The file is saved only when
     * the stored value differs.
     */
    public static void setServiceEnabled(boolean enable) {
        IniConfig iniConfig = new IniConfig(BaseApp.getContext());
        IniFile iniFile = new IniFile();
        if (!iniFile.load(iniConfig.iniFile)) {
            return;
        }
        boolean enabled = iniFile.getBoolean("enable", true);
        if (enable == enabled) {
            return;
        }
        iniFile.value("enable", Boolean.valueOf(enable));
        iniFile.save(iniConfig.iniFile);
    }
}
