/*
 * Startup flow. onCreate either loads the catalogue at once or asks for write-storage permission,
 * and the permission answer either loads it or leaves a message on screen. Loading sends one
 * Volley request through the application's shared queue. On success it parses every entry into a
 * Ringtone, stores the result in the static listAllRingtones, then opens MainActivity and
 * finishes. A network or parse failure keeps the splash open with the error text, and nothing here
 * tries again.
 */
package com.elvefen.samoli_madrasa;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.elvefen.samoli_madrasa.application.StarterApplication;
import com.elvefen.samoli_madrasa.config.MyConfig;
import com.elvefen.samoli_madrasa.model.Ringtone;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: it gets the storage permission, loads the ringtone catalogue into
 * listAllRingtones, then opens MainActivity.
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * Public and static, so the list outlives this activity, which finishes right after filling
     * it. It stays empty until a load succeeds. A success assigns a new list object rather than
     * filling the old one, so a reference taken earlier still points at the empty list.
     */
    public static ArrayList<Ringtone> listAllRingtones = new ArrayList<Ringtone>();
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        messageText = (TextView) findViewById(R.id.tvSplashMessage);

        // When the permission is already held, the catalogue loads straight away; otherwise the
        // answer arrives later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadRingtones();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array counts as a denial. The request code is not checked, since
        // this class makes one kind of request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadRingtones();
        } else {
            // After a denial the splash stays on this message, and no further request is made from
            // here.
            messageText.setText(R.string.you_need_permission_stockage);
        }
    }

    /**
     * The request is only queued here. Volley runs the listeners later on the main thread, which
     * is why they can set text and start activities.
     */
    private void loadRingtones() {
        JsonArrayRequest request = new JsonArrayRequest(
                MyConfig.URL_RINGTONES_JSON,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        // Navigation sits inside the try, so a malformed catalogue leaves the user
                        // on the splash with the error text instead of opening an empty list.
                        try {
                            listAllRingtones = parseRingtones(jsonArray);
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            messageText.setText(R.string.error);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures only set the message and keep listAllRingtones
                        // as it was.
                        messageText.setText(R.string.error);
                    }
                }
        );
        StarterApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Each entry's file name is where MainActivity's download saves it, so a file already on disk
     * marks the ringtone as present.
     */
    private ArrayList<Ringtone> parseRingtones(JSONArray ja) throws JSONException {
        // The directory is built once per parse and shared by every entry's path.
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "absit_mp3");
        ArrayList<Ringtone> ringtones = new ArrayList<Ringtone>();
        // Any missing or wrongly typed field throws JSONException out of the loop, so one bad
        // entry discards the whole catalogue rather than just that row.
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            Ringtone ringtone = new Ringtone();
            ringtone.setId(jo.getInt("id"));
            ringtone.setTitle(jo.getString("title"));
            ringtone.setDescription(jo.getString("description"));
            ringtone.setImage(jo.getString("image"));
            ringtone.setKeyword(jo.getString("keyword"));
            ringtone.setTag(jo.getString("tag"));
            ringtone.setStreamUrl(jo.getString("stream_url"));
            ringtone.setAudioName(jo.getString("audio_name"));
            ringtone.setAudioExtention(jo.getString("audio_extention"));
            // For example, audio_name "adhan", id 2 and extension "wav" give
            // .../Music/absit_mp3/adhan_2.wav. Including the id keeps two entries with the same
            // audio name from sharing one file.
            File file = new File(directory, ringtone.getAudioName() + "_" + ringtone.getId() + "." + ringtone.getAudioExtention());
            ringtone.setFileName(file.getPath());
            // exists() is checked once, at parse time; this class does not refresh the flag if the
            // file later appears or goes.
            ringtone.setExist(file.exists());
            ringtones.add(ringtone);
        }
        return ringtones;
    }
}
