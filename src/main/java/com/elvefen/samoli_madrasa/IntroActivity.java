/*
 * Shows the intro screen, whose one button opens MainActivity and closes this screen.
 */
package com.elvefen.samoli_madrasa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Tells what the app does, then leads back to the list.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        findViewById(R.id.btnIntroStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroActivity.this, MainActivity.class));
                // Finishing after starting the list takes the intro off the back stack, so
                // pressing back from the list does not show it again.
                finish();
            }
        });
    }
}
