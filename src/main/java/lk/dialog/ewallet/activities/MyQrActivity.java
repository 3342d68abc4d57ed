/*
 * Fetches the customer's QR string when the screen opens and draws it as a square QR bitmap sized
 * to 80% of the screen's shorter side. The save button asks for storage write permission with
 * request code 51, and the permission callback then writes the displayed bitmap as a JPEG into a
 * Pictures subfolder and asks the media scanner to index it. qrString is shared between the
 * response handler and the save step: it is cleared whenever the response cannot be used, which
 * blocks saving. Service errors show a dialog that closes the screen, and a 401 is passed to the
 * application's unauthorized handler.
 */
package lk.dialog.ewallet.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import network.http.client.core.ApiResponse;
import network.http.client.core.ApiRequest;
import network.http.client.core.ApiTask;
import network.http.client.core.callback.ApiCallback;

import com.facebook.appevents.AppEventsLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;

import lk.dialog.ewallet.MainApplication;
import lk.dialog.ewallet.R;
import lk.dialog.ewallet.util.DialogUtils;
import lk.dialog.ewallet.util.PreloaderDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public class MyQrActivity extends BaseActivity {

    private MainApplication application;


    private ImageView qrImageView;
    private ProgressDialog progressDialog;

    /**
     * Empty until a response is decoded; saveQrToGallery refuses to run while it is empty.
     */
    private String qrString = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        application = (MainApplication) getApplication();

        setContentView(R.layout.activity_my_qr);
        qrImageView = ((ImageView) findViewById(R.id.ivMyQr));
        progressDialog = new PreloaderDialog(this);

        RelativeLayout toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        // setup toolbar
        setupToolbar(toolbar, getString(R.string.my_qr), R.drawable.ic_my_qr);

        // request qr code
        requestQrCode();

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.newLogger(MyQrActivity.this).logEvent(MyQrActivity.class.getSimpleName());
        MainApplication.getInstance().trackScreen(MyQrActivity.class.getSimpleName());
    }


    /**
     * An imageResource of -1 leaves the toolbar icon untouched; the back area finishes the
     * activity.
     */
    private void setupToolbar(RelativeLayout toolbarLayout, String title, int imageResource) {
        TextView tvTitle = (TextView) toolbarLayout.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        ImageView ivImage = (ImageView) toolbarLayout.findViewById(R.id.ivImage);
        if (imageResource != -1) {
            ivImage.setBackgroundResource(imageResource);
        }

        RelativeLayout back = (RelativeLayout) toolbarLayout.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * The progress dialog is dismissed first so that every outcome below runs without it. A
     * successful parse returns early, and a failed parse returns after its own error dialog, so
     * the status checks after the try block handle only HTTP failures.
     */
    private void onQrCodeResponse(ApiResponse response) {

        progressDialog.dismiss();
        if (response.isSuccessful()) {

            try {
                JSONObject json = new JSONObject(response.getBody());
                JSONObject responseJsonObject = json.getJSONObject("result").getJSONObject("data");


                // Only the first element of the "response" array is used; an empty array throws
                // and takes the error path.
                JSONArray jsArray = responseJsonObject.getJSONArray("response");
                qrString = jsArray.getJSONObject(0).getString("qrString");


                WindowManager manager = getWindowManager();
                Display display = manager.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                int shorterSide = Math.min(metrics.heightPixels, metrics.widthPixels);
                // Integer division makes this about 80%: a 1080-pixel side gives 1080 / 100 = 10,
                // times 20 = 200, for a 880 × 880 bitmap. A side under 100 pixels loses nothing.
                int smallerDimension = shorterSide - shorterSide / 100 * 20;


                BarcodeEncoder encoder = new BarcodeEncoder();

                Bitmap bitmap = encoder.encodeBitmap(qrString, BarcodeFormat.QR_CODE, smallerDimension, smallerDimension);


                qrImageView.setImageBitmap(bitmap);

                return;
            } catch (Exception e) {
                // Reset so that a stale value cannot let the save step run after a failed
                // response.
                qrString = "";
                e.printStackTrace();
                DialogUtils.showErrorWithListener(MyQrActivity.this, getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                return;
            }
        }

        // Reached only for HTTP failures. A 401 is passed to the application's unauthorized
        // handler instead of this screen's error dialog.
        if (response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            MainApplication.getInstance().handleUnauthorized(this);
        } else {
            DialogUtils.showErrorWithListener(MyQrActivity.this, getString(R.string.ez_cash_service_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        }
    }

    /**
     * Registers the saved file with the media store so it appears in gallery apps; the completion
     * callback only logs the path.
     */
    private void scanMediaFile(final File file) {
        try {
            MediaScannerConnection.scanFile(this, new String[]{file.toString()},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("Qr Code", "Saved and scanned" + path + ":");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only the save button's id is handled; the save happens later, in the permission result
     * callback.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvSaveButton:
                application.trackEvent("My QR", "Save QR");
                // Request code 51 must match the check in onRequestPermissionsResult, otherwise
                // the save never runs.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 51);
                break;
        }
    }

    /**
     * The progress dialog is shown only after the task is built, so an exception while building
     * leaves it hidden.
     */
    private void requestQrCode() {

        try {
            ApiRequest request = new ApiRequest("https://mobile-api.example/api/v3/lanka-qr/get-customer-qr", ApiRequest.HttpMethod.GET);

            ApiTask apiTask = new ApiTask(this, request, new ApiCallback() {
                @Override
                public void onResponse(ApiResponse response) {
                    onQrCodeResponse(response);
                }
            });
            progressDialog.show();
            apiTask.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the bitmap currently shown in the image view rather than encoding the string again, so
     * it must run after a successful response has set that bitmap.
     */
    private void saveQrToGallery() {

        if (qrString == null || qrString.length() <= 0) return;


        try {
            File rootPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ezCash");
            if (!rootPath.exists()) {
                rootPath.mkdirs();
            }

            // The file name is fixed, so each save overwrites the previous one.
            File outputFile = new File(rootPath, "ez_cash_my_qr.jpg");
            Log.d("QrFileName", outputFile.getAbsolutePath());

            Bitmap bitmap = ((BitmapDrawable) qrImageView.getDrawable()).getBitmap();
            FileOutputStream out = new FileOutputStream(outputFile);
            // Quality 100 is the highest JPEG setting; an exception in this block is reported with
            // the failure toast.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();


            scanMediaFile(outputFile);

            Toast.makeText(this, getString(R.string.saved_to) + " " + outputFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.failed_to_save_qr_code, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission result is checked; a denial or an empty result does nothing
        // and shows no message.
        if (requestCode == 51 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveQrToGallery();
        }
    }
}
