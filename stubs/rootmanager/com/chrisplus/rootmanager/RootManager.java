/*
 * Stand-in for the RootManager library (com.chrisplus.rootmanager), which no package registry
 * serves. It offers only the members the player calls. On a rooted Android device it does the
 * real work through the device's su binary; it looks for su only in Android's own places, never
 * on the PATH, so on a machine without them it reports no root and runs nothing.
 */
package com.chrisplus.rootmanager;

import com.chrisplus.rootmanager.container.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class RootManager {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su"
    };

    private static RootManager instance;

    private RootManager() {
    }

    public static synchronized RootManager getInstance() {
        if (instance == null) {
            instance = new RootManager();
        }
        return instance;
    }

    private String suPath() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    public boolean hasRooted() {
        return suPath() != null;
    }

    /** Asks su for root: true when a command run through it reports uid 0. */
    public boolean obtainPermission() {
        Result result = runCommand("id");
        return result.getResult() && result.getMessage().contains("uid=0");
    }

    /** Runs the command through su and returns its exit status and output. */
    public Result runCommand(String command) {
        String su = suPath();
        if (su == null) {
            return new Result(false, -1, "");
        }
        try {
            Process process = new ProcessBuilder(su, "-c", command).redirectErrorStream(true).start();
            String output = readAll(process.getInputStream());
            int status = process.waitFor();
            return new Result(status == 0, status, output);
        } catch (IOException e) {
            return new Result(false, -1, String.valueOf(e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Result(false, -1, "");
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString("UTF-8");
    }
}
