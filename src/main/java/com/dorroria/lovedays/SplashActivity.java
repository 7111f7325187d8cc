/*
 * Entry screen that decides when to hand off to BaseActivity. Below API 23 it may show a restore
 * dialog if it has not been asked yet, the app directory exists and the app was installed less
 * than a day ago. On API 23+ it checks four runtime permissions and either continues or shows a
 * panel whose button requests them. After a grant it shows the restore dialog whenever the app
 * directory exists. The dialog's two answers either keep existing data or wipe it with
 * AppCache.resetAll, and both set "pref_restore_asked".
 */
package com.dorroria.lovedays;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorroria.lovedays.utils.AppCache;
import com.dorroria.lovedays.utils.Utils;

public class SplashActivity extends AppCompatActivity {

    private ImageView viewSplash;
    private RelativeLayout viewPerm;
    private Button btnNext;
    /**
     * These four permission results are snapshots taken in onCreate; the button handler compares
     * against them, not against live values.
     */
    private int permStorageRead;
    private int permStorageWrite;
    private int permCall;
    private int permPhoneState;
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_LAYOUT_NO_LIMITS lets the layout extend under the system bars, so a bottom padding
        // equal to the navigation bar height is added below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_splash);

        if (Utils.hasSoftNavigationBar(this))
            findViewById(R.id.root).setPadding(0, 0, 0, Utils.getNavigationBarHeight(this));

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        viewPerm = findViewById(R.id.permission);
        viewSplash= findViewById(R.id.splash);
        btnNext = findViewById(R.id.confirm);

        permStorageWrite = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permStorageRead = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        permCall = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE);
        permPhoneState = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If any one of the four permissions is missing, all four are requested together
                // with request code 0.
                if(permStorageRead!= PackageManager.PERMISSION_GRANTED||permStorageWrite!=PackageManager.PERMISSION_GRANTED||permCall!=PackageManager.PERMISSION_GRANTED||permPhoneState!=PackageManager.PERMISSION_GRANTED){
                    ActivityCompat.requestPermissions(SplashActivity.this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE },0);

                }else{
                    startActivity(new Intent(SplashActivity.this, BaseActivity.class));
                    finish();
                }

            }
        });

        // Below API 23 permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!pref.getBoolean("pref_restore_asked", false) && Utils.checkAppDir()) {
                // Only offer a restore within a day of installation
                try{
                    long firstInstallTime = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
                    // 24*60*60*1000 is 86,400,000 ms, within int range; e.g. an install three
                    // hours old shows the restore dialog, and one two days old goes straight on.
                    if(System.currentTimeMillis() - firstInstallTime < 24*60*60*1000){
                        askRestore();
                    }else{
                        startActivity(new Intent(SplashActivity.this, BaseActivity.class));
                        finish();
                    }
                }catch(Exception e){
                    // A failed package lookup is only printed.
                    e.printStackTrace();
                }

            } else {
                startActivity(new Intent(SplashActivity.this, BaseActivity.class));
                finish();
            }
        } else {

            // With all four already granted on API 23+, both the permission panel and the restore
            // dialog are skipped.
            if (permStorageRead == PackageManager.PERMISSION_GRANTED && permStorageWrite == PackageManager.PERMISSION_GRANTED && permCall == PackageManager.PERMISSION_GRANTED && permPhoneState == PackageManager.PERMISSION_GRANTED){
                startActivity(new Intent(SplashActivity.this, BaseActivity.class));
                finish();
            } else {
                viewPerm.setVisibility(View.VISIBLE);
                viewSplash.setVisibility(View.GONE);
            }

        }
    }

    private void askRestore() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Non-cancelable, so the user must pick one of the two answers before moving on.
        builder.setMessage(getString(R.string.reset_ask))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.reset_ask_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // The positive answer keeps existing data and only records that the
                        // question was asked.
                        pref.edit().putBoolean("pref_restore_asked", true).apply();
                        dialog.cancel();
                        Intent i = new Intent(SplashActivity.this, BaseActivity.class);
                        startActivity(i);
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.reset_ask_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // The negative answer wipes stored data with resetAll, records the
                                // answer and confirms with a toast.
                                AppCache.getInstance().resetAll();
                                pref.edit().putBoolean("pref_restore_asked", true).apply();
                                Toast.makeText(SplashActivity.this, getString(R.string.pref_anniv_reset_done), Toast.LENGTH_LONG).show();
                                Intent i = new Intent(SplashActivity.this, BaseActivity.class);
                                startActivity(i);
                                finish();
                            }
                        });

        AlertDialog restoreAsk = builder.create();
        restoreAsk.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as not granted.
        boolean granted = grantResults.length > 0;
        // A single denied entry marks the whole request as not granted.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                granted = false;
        }

        if (granted) {
            // This path ignores "pref_restore_asked" and install age, so the dialog appears
            // whenever the app directory exists.
            if (Utils.checkAppDir()) {
                askRestore();
            } else {
                startActivity(new Intent(SplashActivity.this, BaseActivity.class));
                finish();
            }
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.perm_error));

            builder.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The request is sent again with the same four permissions; requestCode is not
                    // checked in this callback, so every result takes the same path.
                    ActivityCompat.requestPermissions(SplashActivity.this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE },0);
                }
            });

            builder.show();
        }
    }

}
