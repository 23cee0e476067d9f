/*
 * Shows parameter records 22 and 23 in two labels and, from the button, resets them through
 * SystemHUB.reFlux.
 */
package com.lorvoza.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvoza.android.system.SystemHUB;

public class NetworkTraffic extends BasicActivity {
    public String networkTraffic;
    public String lastResetDate;
    public TextView curNetworkTraffic;
    public TextView lastReset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.network_traffic);
        // Read once here; afterwards the labels change only through the button.
        networkTraffic =SystemHUB.getParameter().getRecord(22);
        lastResetDate =SystemHUB.getParameter().getRecord(23);

        curNetworkTraffic = (TextView) findViewById(R.id.network_traffic);
        curNetworkTraffic.setText(networkTraffic);

        lastReset = (TextView) findViewById(R.id.lastReset);
        lastReset.setText(lastResetDate);

        Button btn = (Button) findViewById(R.id.btn1);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The reset notice is shown before the call whatever its outcome. On success the
                // first label becomes "0" and record 23 is read again; on failure a second message
                // follows.
                showMessage(R.string.reset_flux);
                if(SystemHUB.reFlux()){
                    curNetworkTraffic.setText("0");
                    lastReset.setText(SystemHUB.getParameter().getRecord(23));
                }else{
                    showMessage(R.string.reset_flux_failed);
                }
            }
        });
    }
}
