/*
 * Detects NEON support and caches the answer in one field: initialize sets it and reports a Result
 * value, isNeonSupported reads it, and cleanup resets it, so the flag reads false until initialize
 * has run.
 */
package jp.co.brarara.callcontroller;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Tells whether the CPU has NEON: always on a 64-bit ARM device (ASIMD is mandatory there), else from the
 * Features line of /proc/cpuinfo.
 */
class CpuChecker {

    private boolean mNeon;

    int initialize() {
        mNeon = Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a");
        if (mNeon) {
            return CallConstants.Result.SUCCESSFUL.toValue();
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Features")) {
                    // Keeps the text after the first colon and splits it on whitespace, so
                    // "Features : half neon vfp" gives [half, neon, vfp]; only the first Features
                    // line is examined.
                    List<String> features = Arrays.asList(line.substring(line.indexOf(':') + 1).trim().split("\\s+"));
                    mNeon = features.contains("neon") || features.contains("asimd");
                    break;
                }
            }
        } catch (IOException e) {
            // mNeon is still false here, so a failed read also means no NEON.
            return CallConstants.Result.SYSTEM_ERROR.toValue();
        }
        return CallConstants.Result.SUCCESSFUL.toValue();
    }

    boolean isNeonSupported() {
        return mNeon;
    }

    void cleanup() {
        mNeon = false;
    }
}
