/*
 * Reads CPU, memory and process statistics from /proc, /sys and ActivityManager. The CPU count and
 * cpu0's idle-state count are read when the class loads and cached, and getCpuFreqTime and
 * getCpuIdleTime reuse them to walk each CPU's cpufreq time_in_state and cpuidle time files and
 * sum the values. getProcessCpuTime reads this process's stat line, and the memory methods ask
 * ActivityManager for total RAM and this process's PSS. Read failures are logged or ignored and
 * become 0 or -1 rather than exceptions.
 */
package com.baidu.rtc.base.util;

import android.app.ActivityManager;
import android.content.Context;

import com.baidu.rtc.base.log.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Scanner;

public class DeviceInfo {

    private static final String TAG = "brtc_device";
    private static final String MEMINFO_PATH = "/proc/meminfo";
    private static final int UNKNOWN_VALUE = -1;

    /**
     * -1 means not read yet; the getters use a cached value only when it is positive and otherwise
     * read again.
     */
    private static int cachedCpuCount = -1;
    private static int cachedIdleStates = -1;

    static {
        // Fills both caches when the class is first used.
        readCpuCount();
        countCpuIdleStates();
    }

    /**
     * Returns the number of CPUs as given by the range in {@code /sys/devices/system/cpu/present},
     * or 0 when it cannot be read.
     */
    public static int readCpuCount() {
        int cpuCount = 0;
        // The file holds a range such as "0-7".
        String cpuFile = "/sys/devices/system/cpu/present";
        try {
            // The reader is closed in the finally below; a failure to close lands in the
            // IOException handler.
            Reader presentFile = new FileReader(cpuFile);
            try {
                BufferedReader reader = new BufferedReader(presentFile);
                // Splitting on both '-' and newline turns "0-7" into 0 and 7, giving 1 + 7 = 8
                // CPUs. A file holding only "0" has no second number and yields 1.
                Scanner s = new Scanner(reader).useDelimiter("[-\n]");
                int first = s.nextInt(); // Leading number, usually 0.
                cpuCount = 1 + (s.hasNextInt() ? s.nextInt() : first);
                s.close();
            } catch (Exception e) {
                Logger.e(TAG, "Cannot do CPU stats due to " + cpuFile + " parsing problem");
            } finally {
                presentFile.close();
            }
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "Cannot do CPU stats since " + cpuFile + " is missing");
        } catch (IOException e) {
            Logger.e(TAG, "Error closing file");
        }
        // A failed read caches 0, which the getters treat as not cached and retry.
        cachedCpuCount = cpuCount;
        return cpuCount;
    }

    /**
     * Sums the time column of a cpufreq time_in_state file.
     */
    private static long readTimeInStateFile(String path) {
        BufferedReader in = null;
        long totalSum = 0L;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(path)), 1000);
            String line;
            while ((line = in.readLine()) != null) {
                String[] timeInState = line.split(" ");
                // Each line is "frequency time" and the second field is added, so lines "300000
                // 120" and "600000 80" sum to 200.
                if (timeInState.length >= 2) {
                    totalSum += Long.parseLong(timeInState[1]);
                } else {
                    // A line without a time column restarts the sum.
                    totalSum = 0L;
                }
            }
            in.close();
        } catch (Exception e) {
            // Any unreadable or unparsable file counts as 0.
            return 0L;
        } finally {
            closeQuietly(in);
        }
        return totalSum;
    }

    /**
     * Reads a single long value from the first line of a file, or 0 on failure.
     */
    private static long readLongFromFile(String path) {
        BufferedReader in = null;
        String line;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(path)), 1000);
            line = in.readLine();
            in.close();
            if (line != null) {
                // Parses the whole first line, so any extra characters around the number make it
                // fail and return 0.
                return Long.parseLong(line);
            } else {
                return 0L;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        } finally {
            closeQuietly(in);
        }

    }

    /**
     * Counts the cpuidle state entries of cpu0.
     */
    private static int countCpuIdleStates() {
        final String cpuDir = "/sys/devices/system/cpu/";
        final String cpuIdleState = "/cpuidle/";

        final FileFilter cpuIdleStateFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String fileName = pathname.getName();
                if (fileName.startsWith("state")) {
                    // cache the length
                    int fileNameLength = fileName.length();
                    // Starts after the five letters of "state"; "state0" and "state12" pass,
                    // "state1a" fails, and a bare "state" also passes because the loop never runs.
                    for (int i = 5; i < fileNameLength; i++) {
                        if (fileName.charAt(i) < '0' || fileName.charAt(i) > '9') {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
        };

        File list = new File(cpuDir + "cpu" + 0 + cpuIdleState);
        int idleStates = -1;
        try {
            // listFiles returns null when the directory is missing; the resulting exception is
            // swallowed and -1 remains.
            idleStates = list.listFiles(cpuIdleStateFilter).length;
        } catch (Exception e) {
        }
        cachedIdleStates = idleStates;
        return idleStates;
    }

    public static long getCpuFreqTime() {

        // Falls back to a fresh read when the class-load read cached 0.
        int cpuCount = cachedCpuCount > 0 ? cachedCpuCount : readCpuCount();
        long sumOfTimeInState = 0L;

        if (cpuCount <= 0) {
            return sumOfTimeInState;
        }

        // cpu frequencies
        for (int i = 0; i < cpuCount; i++) {
            // A CPU whose file is missing or unreadable adds nothing instead of failing the whole
            // sum.
            String path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/stats/time_in_state";
            long timeInState = readTimeInStateFile(path);
            if (timeInState > 0L) {
                sumOfTimeInState += timeInState;
            }
        }
        return sumOfTimeInState;
    }

    public static long getCpuIdleTime() {
        int cpuCount = cachedCpuCount > 0 ? cachedCpuCount : readCpuCount();
        long sumOfCpuIdleTime = 0L;

        if (cpuCount <= 0) {
            return sumOfCpuIdleTime;
        }
        // Assumes every CPU has as many idle states as cpu0.
        int idleStates = cachedIdleStates > 0 ? cachedIdleStates : countCpuIdleStates();
        if (idleStates <= 0) {
            return sumOfCpuIdleTime;
        }

        // cpuidle states
        for (int cpu = 0; cpu < cpuCount; cpu++) {
            for (int state = 0; state < idleStates; state++) {
                String fileName = "/sys/devices/system/cpu/cpu" + cpu + "/cpuidle/state" + state + "/time";
                long time = readLongFromFile(fileName);
                // One missing or zero entry makes the whole result 0, so a partial sum is never
                // returned.
                if (time <= 0L) {
                    return 0L;
                }
                sumOfCpuIdleTime += time;
            }
        }
        return sumOfCpuIdleTime;
    }

    public static long getProcessCpuTime() {
        // The path is built from the current pid, so only this process's own stat line is read.
        String path = "/proc/" + android.os.Process.myPid() + "/stat";
        long timeValue = 0L;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            try {
                // A null first line throws here and is caught below, giving 0.
                String[] cpuUsage = reader.readLine().split("\\s+");
                // Fields 14 and 15 of the stat line hold utime and stime.
                if (cpuUsage.length > 17) {
                    // utime plus stime, in clock ticks as the kernel reports them.
                    long total = Long.parseLong(cpuUsage[13])
                            + Long.parseLong(cpuUsage[14]);
                    timeValue = total;
                }
            } catch (Exception e) {
                Logger.e(TAG, "Problems parsing /proc/stat", e);
                return 0L;
            } finally {
                reader.close();
            }
        } catch (FileNotFoundException e) {
            Logger.e(TAG, "Cannot open /proc/stat for reading", e);
            return timeValue;
        } catch (IOException e) {
            Logger.e(TAG, "Problems reading /proc/stat", e);
            return timeValue;
        }
        return timeValue;
    }

    /**
     * Closes the given stream and prints any failure. Null-safe.
     */
    public static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Scales by 1.024 and rounds up to whole gigabytes; 3.8e9 bytes becomes 3.89e9, about 3.62
     * GiB, which rounds to 4.
     */
    public static int getTotalMemoryGb(Context context) {
        if (context == null) {
            return UNKNOWN_VALUE;
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return UNKNOWN_VALUE;
        }
        activityManager.getMemoryInfo(mi);
        return (int) Math.ceil((mi.totalMem * 1.024) / 1024.0 / 1024.0 / 1024.0);
    }

    /**
     * Needs ContextHolder to hold a live Context, otherwise 0; returns this process's total PSS in
     * kilobytes, or 0 on any failure.
     */
    public static int getProcessPssKb() {
        Context context = ContextHolder.getInstance().getContext();
        if (context == null) {
            return 0;
        }
        int pid = android.os.Process.myPid();
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                return 0;
            }
            int totalPss = activityManager.getProcessMemoryInfo(new int[]{pid})[0].getTotalPss();
            return totalPss;
        } catch (Exception e) {
            return 0;
        }

    }
}
