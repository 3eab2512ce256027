/*
 * Shows the log, one entry per line, as it stands when the screen opens. Lines logged later appear
 * only when it is opened again.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Shows the lines that VpnStatus has logged.
 */
public class LogWindow extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_window);
        TextView log = findViewById(R.id.tv_log);
        // getLogLines returns the live list, and join copies its current entries into one string.
        log.setText(TextUtils.join("\n", VpnStatus.getLogLines()));
    }
}
