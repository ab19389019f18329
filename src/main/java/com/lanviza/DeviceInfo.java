/*
 * Gives device facts from the runtime, /proc/meminfo, the os.version property, and whether an su
 * file exists in one of four system folders. Each method reads its source afresh on every call.
 */
package com.lanviza;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Reads the device's CPU, memory, kernel and root facts.
 */
public class DeviceInfo {

    public int getCpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Total memory in bytes from /proc/meminfo, or -1 when it can't be read.
     */
    public long getMemorySize() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // MemTotal is given in kB, so every non-digit is stripped and the number is
                    // multiplied by 1024; e.g. "MemTotal: 2048 kB" gives 2097152.
                    return Long.parseLong(line.replaceAll("\\D", "")) * 1024;
                }
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    public String getOsVersion() {
        return System.getProperty("os.version");
    }

    public boolean isRooted() {
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/"}) {
            // Returns true at the first folder holding a file named su.
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }
}
