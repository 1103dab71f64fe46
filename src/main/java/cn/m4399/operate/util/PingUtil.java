/*
 * Measures a host's round-trip time by running the system ping command once and parsing its output
 * into whole milliseconds. ping checks for a network, starts the process, passes it to
 * readPingTime, then destroys it. readPingTime polls the output for up to about one second and
 * returns -1 when nothing arrives, no "time=" appears or parsing fails; ping also returns -1 with
 * no network or when the command can't start.
 */
package cn.m4399.operate.util;

import android.content.Context;

import cn.m4399.recharge.utils.common.DeviceUtils;
import cn.m4399.recharge.utils.common.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PingUtil {

    public static int ping(Context context, String host) {
        int pingTimeMillis = -1;

        try {
            if (DeviceUtils.isNetworkAvailable(context)) {
                Runtime runtime = Runtime.getRuntime();
                // "-c 1" sends a single echo request; the host is appended to the command string
                // as given.
                Process pingProcess = runtime.exec("ping -c 1 -w 100 " + host, null, null);
                pingTimeMillis = readPingTime(pingProcess);
                // Destroyed only after readPingTime returns, so the output can still be read.
                pingProcess.destroy();
            } else {
                Logger.debug("[Ping] sdk has not active network");
            }
        } catch (IOException e) {
            Logger.debug("[Ping]Fail: IOException:" + e.getMessage());
        }
        return pingTimeMillis;
    }

    public static int readPingTime(Process pingProcess) {
        int pingTimeMillis = -1;
        boolean finished = false;
        StringBuffer parseBuffer = new StringBuffer();
        try {
            InputStream in = pingProcess.getInputStream();
            long millis = System.currentTimeMillis();
            // Polls for up to 1000 ms, checking available() so the loop doesn't block before
            // output exists.
            while (!finished && System.currentTimeMillis() - millis <= 1000) {
                if (in.available() > 0) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line = "";
                    // Once output appears, every line is read until the stream ends and joined
                    // with no separators.
                    while ((line = reader.readLine()) != null) {
                        parseBuffer.append(line);
                    }
                    if (parseBuffer.toString().contains("time=")) {
                        final String timeKey = "time=";
                        // Takes the text between the first "time=" and the "ms" after it, and
                        // truncates it, e.g. "time=23.7 ms" gives 23.
                        pingTimeMillis = (int) Double.parseDouble(
                            parseBuffer.substring(parseBuffer.indexOf(timeKey) + timeKey.length(),
                                parseBuffer.indexOf("ms", parseBuffer.indexOf(timeKey))));
                    }
                    // Set even when no "time=" was found, so output is read only once and the
                    // result stays -1.
                    finished = true;
                }
            }
        } catch (IllegalThreadStateException e) {
            Logger.debug("[Ping]Fail: InterruptedException:" + e.getMessage());
        } catch (Exception ex) {
            Logger.debug("[Ping]doWaitFor(): unexpected exception - " + ex.getMessage());
        }
        return pingTimeMillis;
    }
}
