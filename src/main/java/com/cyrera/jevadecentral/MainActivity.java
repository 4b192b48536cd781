/*
 * The app's start. Shows a field for the armed-claims JSON, a Start button and a status line with
 * ClaimPoster.diagJson. Start arms ClaimPoster and starts MiningService; malformed JSON starts
 * nothing. The service's tick and stop callbacks refresh the status.
 */
package com.cyrera.jevadecentral;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
    private EditText json;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        json = new EditText(this);
        json.setHint(R.string.armed_hint);
        json.setMinLines(4);
        Button start = new Button(this);
        start.setText(R.string.start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { start(); }
        });
        status = new TextView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(json);
        root.addView(start);
        root.addView(status);
        setContentView(root);

        Runnable refresh = new Runnable() { @Override public void run() { refreshStatus(); } };
        MiningService.tickCallback = refresh;
        MiningService.stopCallback = refresh;
        refreshStatus();
    }

    private void start() {
        if (!ClaimPoster.arm(this, json.getText().toString())) {
            status.setText(R.string.not_armed);
            return;
        }
        Intent svc = new Intent(this, MiningService.class);
        svc.setAction(MiningService.ACTION_START);
        svc.putExtra("title", getString(R.string.app_name));
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc);
        else startService(svc);
        refreshStatus();
    }

    private void refreshStatus() { status.setText(ClaimPoster.diagJson(this)); }

    @Override
    protected void onDestroy() {
        MiningService.tickCallback = null;
        MiningService.stopCallback = null;
        super.onDestroy();
    }
}
