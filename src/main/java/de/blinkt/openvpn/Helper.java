/*
 * Static helpers shared across the app. They cover stream and file copying, string writing, a
 * Base64 double encoder and a decoder backed by NativeUtils, and a self-dismissing dialog. Others
 * pick a random stunnel server from Storage and schedule a recurring FirebaseJobDispatcher job
 * that runs the AuthMonitor service. copyFromAssets copies an asset into the cache directory only
 * when no file of that name is there yet, so later calls reuse the first copy.
 */
package de.blinkt.openvpn;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import de.blinkt.openvpn.activities.AuthMonitor;
import de.blinkt.openvpn.core.NativeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public class Helper {

    /**
     * Scanner.next splits on whitespace, and the tokens are joined with nothing between them, so
     * "a b\nc" gives "abc": all whitespace is dropped.
     */
    public static String readStream(InputStream inputStream) {
        Scanner scanner = new Scanner(inputStream);
        StringBuilder builder = new StringBuilder();
        while (scanner.hasNext()) {
            builder.append(scanner.next());
        }
        scanner.close();
        return builder.toString();
    }

    /**
     * mustSchedule, unlike schedule, throws when scheduling fails instead of returning a result
     * code.
     */
    public static void scheduleJob(Context context, String tag) {
        FirebaseJobDispatcher driver = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job job = createJob(driver, tag);
        driver.mustSchedule(job);
    }

    /**
     * The existence check means a cached file, even one from an earlier interrupted copy, is
     * returned as is and never replaced.
     */
    public static File copyFromAssets(String fileName, Context context) throws IOException {
        File cacheDir = context.getCacheDir();
        File file = new File(cacheDir, fileName);
        if (!file.exists()) {
            InputStream open = context.getAssets().open(fileName);
            copy(open, file);
        }
        return file;
    }

    public static String doubleDecoder(String data) {
        return NativeUtils.getServer(data);
    }

    /**
     * With Base64.DEFAULT each pass appends a newline, so "hi" becomes "aGk=\n" and then
     * "YUdrPQo=\n". If the second pass throws, the single-encoded text is returned; if the first
     * throws, the input comes back unchanged.
     */
    public static String doubleEncoder(String data) {
        byte[] bytes  = null;
        try {
            bytes = Base64.encode(data.getBytes(), Base64.DEFAULT);
            byte[] encode = Base64.encode(bytes, Base64.DEFAULT);
            return new String(encode);
        } catch (Throwable th) {
            Log.d("DECODE",data, th);
            return bytes != null ? new String(bytes) : data;
        }

    }

    /**
     * The target is overwritten, and both streams are closed in finally blocks even when a read or
     * write fails; read returns -1 at the end of input, which ends the loop.
     */
    public static void copy(InputStream inputStream, File targetFile) throws IOException {
        try {
            OutputStream file = new FileOutputStream(targetFile);
            try {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = inputStream.read(buffer)) > 0) {
                    file.write(buffer, 0, read);
                }
            } finally {
                file.close();
            }

        } finally {
            inputStream.close();
        }
    }

    /**
     * Writes with FileWriter and rethrows any IOException, unlike writeStringToFile below, which
     * only logs it.
     */
    public static void writeStringToFileOrThrow(String data, File file) throws IOException {
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(data);
            writer.flush();
        } finally {
            writer.close();
        }
    }


    /**
     * Failures are only logged, so callers cannot tell a failed write from a good one.
     */
    public static void writeStringToFile(String data, File file) {
        try {
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));

            try {
                writer.write(data);
            } finally {
                writer.close();
            }

        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Returns the shown dialog at once; a Timer dismisses it after the given milliseconds, then
     * cancels itself so its thread ends.
     */
    public static AlertDialog showOverlay(Context context, String msg, final int milliseconds) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(false);
        builder.setMessage(msg);
        final AlertDialog alert = builder.create();
        alert.show();
        final Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                alert.dismiss();
                timer.cancel();
            }
        }, milliseconds);
        return alert;
    }

    public static Job createJob(FirebaseJobDispatcher firebaseJobDispatcher, String tag) {
        // executionWindow(60, 60) lets each run start between 60 and 60 seconds after its trigger,
        // so the job recurs about once a minute.
        JobTrigger.ExecutionWindowTrigger executionWindow = Trigger.executionWindow(60, 60);
        // setReplaceCurrent(false) keeps an already scheduled job with the same tag;
        // Lifetime.FOREVER asks for the job to survive reboots, and it waits for any network.
        return firebaseJobDispatcher.newJobBuilder()
                .setLifetime(Lifetime.FOREVER)
                .setService(AuthMonitor.class)
                .setTag(tag)
                .setReplaceCurrent(false)
                .setRecurring(true)
                .setTrigger(executionWindow)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR).setConstraints(Constraint.ON_ANY_NETWORK).build();

    }

    /**
     * Same choice as in StunnelConfigGenerator: an index from 0 to size-1, and an empty list makes
     * nextInt throw.
     */
    public static Server random(Context context) {
        Storage storage = new Storage(context);
        List<Server> stunnelServers = storage.getStunnelServers();
        int size = stunnelServers.size();
        Random random = new Random();
        int index = random.nextInt(size);
        return stunnelServers.get(index);
    }

}
