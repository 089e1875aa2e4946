/*
 * Checks whether the server host answers ping by running the system ping command and treating exit
 * status 0 as reachable; the call blocks until ping exits.
 */
package com.selnolix.tvapp.network;

import com.selnolix.utils.Log;

import java.io.IOException;

public class NetDetector {

    /**
     * ping 服务器地址，判断是否可达
     * */
    public static boolean pingSelnolix(){

        String result = null;
        Process p = null;
        try {
            // BASE_HOST is read at call time, so a changed host is what gets pinged.
            String ip = API.BASE_HOST;// ping 的地址
            p = Runtime.getRuntime().exec("ping -c 2 -w 100 " + ip);// ping 2 次，最长等待 100 秒
            // PING的状态
            int status = p.waitFor();
            if (status == 0) {
                result = "success";
                return true;
            } else {
                result = "failed";
            }
        } catch (IOException e) {
            result = "IOException";
        } catch (InterruptedException e) {
            result = "InterruptedException";
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every path, including the early return, so the process is always destroyed
            // and the outcome logged.
            if (p != null) {
                p.destroy();
            }
            Log.d("result = "+ result);
        }
        return false;
    }
}
