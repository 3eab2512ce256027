/*
 * Writes a stunnel client configuration to stunnel.conf in the cache directory. generate deletes
 * any old file and builds a global header holding the pid and certificate paths. It then adds two
 * numbered service sections. The first listens on port 4000 and forwards to a stunnel server
 * picked at random from Storage. The second listens on 4500 and forwards to localhost:2412. Both
 * sections point at one PSK secrets file, which is written only when absent.
 */
package com.mitavio.stunnel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import de.blinkt.openvpn.Helper;
import de.blinkt.openvpn.Server;
import de.blinkt.openvpn.Storage;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

public class StunnelConfigGenerator {

    /**
     * %d takes the section number, giving [conf_header_0] and [conf_header_1].
     */
    private static String CONF_HEADER = "[conf_header_%d]\n";
    /**
     * Its two %s placeholders are filled in order with the pid file path and the certificate path.
     */
    private static String HEADER = "foreground=yes\n" +
            "socket=l:TCP_NODELAY=1\n" +
            "socket=r:TCP_NODELAY=1\n" +
            "pid = %s\n" +
            "cert=%s\n" +
            "client=yes\n";

    /**
     * IOException is printed, not rethrown; because the old file is deleted first, a failure
     * before the final write leaves no stunnel.conf.
     */
    public static void generate(Context context) {
        try {
            File oldConf = new File(context.getCacheDir(), "stunnel.conf");
            if (oldConf.exists()) {
                oldConf.delete();
            }

            String pemFileLocation = new File(context.getCacheDir(), "stunnel.sar").getCanonicalPath();
            String pidFileLocation = new File(context.getCacheDir(), "pid").getCanonicalPath();
            String header = String.format(HEADER, pidFileLocation, pemFileLocation);
            StringBuilder builder = new StringBuilder(header);
            Storage storage = new Storage(context);
            // An empty server list makes random throw IllegalArgumentException, which the
            // IOException catch does not handle.
            final Server server = random(storage.getStunnelServers());

            show(context, storage, server);

            builder.append(String.format(CONF_HEADER, 0))
                    .append(String.format("accept=0.0.0.0:%d\n", 4000))
                    .append(String.format("connect=%s:%s\n", server.host, server.port));

            File file = new File(context.getCacheDir(), "psk1.txt");
            // An existing file is kept, so its contents are reused on later calls.
            if (!file.exists()) {
                String pskEncoded = "test1:PSK_SECRET_PLACEHOLDER";
                Helper.writeStringToFileOrThrow(pskEncoded, file);
            }

            // The same line is appended to both sections.
            String pskFileLine = String.format("PSKsecrets = %s\n", file.getAbsolutePath());
            builder.append(pskFileLine);


            builder.append(String.format(CONF_HEADER, 1))
                    .append(String.format("accept=0.0.0.0:%d\n", 4500))
                    .append(String.format("connect=%s:%s\n", "localhost", "2412"))
                    .append(pskFileLine);
            File stunnelConf = new File(context.getCacheDir(), "stunnel.conf");
            Helper.writeStringToFileOrThrow(builder.toString(), stunnelConf);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void show(Context context, final Storage storage, final Server server) {
        Handler handler = new Handler(Looper.getMainLooper());

        final StringBuilder builder = new StringBuilder();
        handler.post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * nextInt(size) gives an index from 0 to size-1; an empty list makes it throw
     * IllegalArgumentException.
     */
    private static Server random(List<Server> stunnelServers) {
        int size = stunnelServers.size();
        Random random = new Random();
        int index = random.nextInt(size);
        return stunnelServers.get(index);
    }
}
