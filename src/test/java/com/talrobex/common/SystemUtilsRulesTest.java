/*
 * Checks the text that SystemUtils builds from sysfs-style files. Each helper writes one or two
 * files under a block-device or network-device folder, ending them with a newline as sysfs gives
 * them, then returns what the matching SystemUtils reader reports. setUp restores /sys/class
 * through Device.reset before every test, so values written by one test never reach the next.
 */
package com.talrobex.common;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.Device;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilsRulesTest {
    static final String MMC = "/sys/class/block/mmcblk0/device/", WLAN = "/sys/class/net/wlan0/device/";

    @Before
    public void setUp() {
        // Device.reset throws AssertionError when DEVICE_LOG is unset, so these tests only run
        // inside the prepared device environment.
        Device.reset();
    }

    /**
     * Writes the name and cid files that getBrickBugStatus reads. The verdict is free text, so the
     * tests match on phrases in it rather than on whole strings.
     */
    static String brick(String name, String cid) {
        Device.write(MMC + "name", name + "\n");
        Device.write(MMC + "cid", cid + "\n");
        return SystemUtils.getBrickBugStatus();
    }

    static String chip(String vendor, String device) {
        Device.write(WLAN + "vendor", vendor + "\n");
        Device.write(WLAN + "device", device + "\n");
        return SystemUtils.getWifiChipInfo();
    }

    static String mid(String id) {
        Device.write(MMC + "manfid", id + "\n");
        return SystemUtils.getEmmcInfo();
    }

    @Test
    public void brickBugVerdicts() {
        // Shared cid prefix. Several cases differ only in the final digit appended here or in the
        // name: MAG4FA with digit 2 is known, but with 1 it is an old revision. A cid of just "15"
        // also gives old revision, so a short cid does not make the reader fail.
        String cid = "1501004d41473446411";
        assertTrue(brick("MAG4FA", cid + "2").contains("*KNOWN*"));
        assertTrue(brick("VYL00M", cid + "9").contains("*KNOWN*"));
        assertTrue(brick("KYL00M", "15010000000000000025").contains("*PROBABLY* safe"));
        assertTrue(brick("MAG4FA", cid + "1").contains("old revision"));
        assertTrue(brick("MAG4FA", "15").contains("old revision"));
        assertTrue(brick("VZL00M", cid + "2").contains("Samsung's patch"));
        // A name outside the recognised ones yields text starting with "Unknown chip", even with a
        // cid that counts as known for MAG4FA.
        assertTrue(brick("MBG4GC", cid + "2").startsWith("Unknown chip"));
    }

    @Test
    public void wifiChipLookup() {
        // Vendor and device are looked up as a pair: device 0xb703 is named under vendor 0x024c
        // but not under 0x0bda, though both report Realtek. An unmatched id prints ??? with the id
        // in parentheses, while vendor 0xe0f8 prints four question marks and no id, unlike the
        // unknown-vendor form in the last case.
        assertEquals("Manufacturer: ????\nType: ??? (0x0001)", chip("0xe0f8", "0x0001"));
        assertEquals("Manufacturer: Realtek\nType: RTL8188CUS 802.11n WLAN Adapter", chip("0x024c", "0x8176"));
        assertEquals("Manufacturer: Realtek\nType: RTL8703B", chip("0x024c", "0xb703"));
        assertEquals("Manufacturer: Realtek\nType: ??? (0xb703)", chip("0x0bda", "0xb703"));
        // Values without 0x are accepted too. 16502 is the decimal form of the 0x4076 used in the
        // last case, which names a chip under vendor 151 but not under 0x1234.
        assertTrue(chip("151", "16502").endsWith("Type: TI WL1271 - WLAN 802.11 b/g/n and Bluetooth\u00ae v2.1 + EDR Module"));
        assertEquals("Manufacturer: ??? (0x1234)\nType: ??? (0x4076)", chip("0x1234", "0x4076"));
    }

    @Test
    public void emmcManufacturerFromLowByte() {
        // The id is echoed exactly as written before the arrow. 0x000145 still matches despite its
        // extra high byte, and decimal 17 is read as well. An id with no match prints no arrow at
        // all rather than an unknown marker.
        assertTrue(mid("0x000145").contains("0x000145 -> Sandisk\n"));
        assertTrue(mid("17").contains("17 -> Toshiba\n"));
        assertTrue(mid("0x0000fe").contains("0x0000fe -> Micron\n"));
        assertFalse(mid("0x0000aa").contains(" -> "));
    }

    @Test
    public void temperatureAndLimitedReads() throws Exception {
        Device.write("/sys/class/thermal/thermal_zone0/temp", "45678\n");
        // The raw value is divided by 1000: 45678 gives 45.678. An empty file is not taken as
        // zero; it throws NumberFormatException.
        assertEquals(45.678f, SystemUtils.getCpuTemperature(), 1e-4);
        Device.write("/sys/class/thermal/thermal_zone0/temp", "");
        assertThrows(NumberFormatException.class, SystemUtils::getCpuTemperature);
        File f = new File("/sys/class/video/t3");
        Device.write(f.getPath(), "ab\ncd\nef");
        // The limit is not a line count. A limit of 1 still returns the whole first line, and a
        // limit of 5 stops after the second line, once 6 characters have been read. Every line
        // gets a newline appended, even the last one, which had none in the file.
        assertEquals("ab\n", SystemUtils.readFile(f.getPath(), 1));
        assertEquals("ab\ncd\n", SystemUtils.readFile(f.getPath(), 5));
        assertEquals("ab\ncd\nef\n", SystemUtils.readFile(f));
        // A missing file gives an empty string instead of an exception.
        assertEquals("", SystemUtils.readFile(f + ".none", -1));
    }
}
