package com.zallatia.payslip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Takes the payslip photo with the device's camera app, which writes it to getPayslipFile. The
 * result is RESULT_OK once a photo was taken.
 */
public class PayslipCameraActivity extends Activity {
    /**
     * True from onCreate to onDestroy. NotificationService then hands pushes to the open screens
     * instead of starting the launcher.
     */
    public static boolean isPayslipCameraActivityRunning = false;

    static final int REQUEST_CODE_IMAGE_CAPTURE = 1;

    /**
     * The one payslip image file, in app storage, shared by the camera and the gallery pick.
     */
    static File getPayslipFile(Context context) {
        File dir = new File(context.getFilesDir(), "payslip");
        dir.mkdirs();
        return new File(dir, "payslip.jpg");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPayslipCameraActivityRunning = true;
        // A recreated activity is still waiting for the camera's result.
        if (savedInstanceState == null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", getPayslipFile(this)));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isPayslipCameraActivityRunning = false;
    }
}
