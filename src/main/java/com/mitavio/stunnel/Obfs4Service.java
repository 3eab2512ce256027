/*
 * Runs the obfs4proxy binary from the app cache directory as a child process and learns the local
 * SOCKS5 port it reports. getInstance lazily creates a shared static instance. On first use,
 * startObfs4 copies the binary and an auth file out of the assets and marks the binary executable.
 * It then runs the binary behind a prefix of pluggable-transport environment variables and reads
 * its standard output until a line names the socks5 port, which getPort returns. startObfs4
 * returns early while isAlive reports the earlier process still running.
 */
package com.mitavio.stunnel;

import android.content.Context;

import de.blinkt.openvpn.Helper;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class Obfs4Service {

    /**
     * Each init call replaces it with a new service that has no process and no port.
     */
    static Obfs4Service instance;
    public static final String OBFS4_PROXY = "obfs4proxy";
    /**
     * The %s is filled with the cache directory as the state location; env runs the binary with
     * these variables set.
     */
    public static final String OBFS4_ENV = "env  TOR_PT_EXIT_ON_STDIN_CLOSE=\"1\"  TOR_PT_CLIENT_TRANSPORTS=obfs4 TOR_PT_STATE_LOCATION=%s TOR_PT_MANAGED_TRANSPORT_VER=1 ";
    private String port;
    private Context context;

    private Process process;

    public static void init(Context context) {
        instance = new Obfs4Service(context);
    }

    /**
     * Creates the instance on the first call only; later calls ignore the given context.
     */
    public static Obfs4Service getInstance(Context context) {
        if (instance == null) {
            init(context);
        }
        return instance;
    }

    public Obfs4Service(Context context) {
        this.context = context;
    }



    /**
     * Synchronized together with the isAlive check, so two threads using this instance cannot both
     * launch a process.
     */
    public synchronized void startObfs4() {
        if (isAlive()) {
            return;
        }
        File file = new File(context.getCacheDir(), OBFS4_PROXY);
        File sourceFile;
        if (!file.exists()) {
            sourceFile = copyObfs4Proxy();
        } else {
            sourceFile = file;
        }

        try {
            // With cache directory C, the command becomes "env ... TOR_PT_STATE_LOCATION=C ...
            // C/obfs4proxy".
            String start  = String.format(OBFS4_ENV, context.getCacheDir());
            String command = start + sourceFile.getCanonicalPath();
            process = Runtime.getRuntime().exec(command);
            // Blocks until the process prints a line with the marker or closes its output; if no
            // such line appears, port stays as it was.
            Scanner scanner = new Scanner(process.getInputStream());
            String marker = " socks5 127.0.0.1:";
            while (scanner.hasNextLine()) {
                String next = scanner.nextLine();
                if (next.contains(marker)) {
                    int index = next.indexOf("socks5 127.0.0.1:") + "socks5 127.0.0.1:".length();
                    this.port = next.substring(index).trim();
                    break;

                }
            }


        } catch (Throwable th ) {
            // Any failure ends here and leaves port unchanged, including the NullPointerException
            // raised when copyObfs4Proxy returned null.
            th.printStackTrace();
        }

    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running, so that
     * exception means alive; a normal return means it has exited.
     */
    public boolean isAlive() {
        try {
            if (process == null) {
                return false;
            }
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return  true;
        }
    }

    /**
     * Returns null if copying throws; copyFromAssets skips any file already in the cache.
     */
    private File copyObfs4Proxy() {
        File file = null;
        try {
            file = Helper.copyFromAssets(OBFS4_PROXY, context);
            file.setExecutable(true);
            Helper.copyFromAssets("auth", context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }


    /**
     * Null until startObfs4 has read a port line.
     */
    public String getPort() {
        return this.port;
    }

}
