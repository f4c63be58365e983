/*
 * Shows a captured payslip image and uploads it to the backend as a multipart form when the user
 * submits. The path arrives through create and the fragment arguments, and is copied into the
 * static field that onResume, onBtnSubmit and postForm read. onBtnSubmit records an analytics
 * event, then either shows the network-error dialog or calls postImage, which wraps postForm. Both
 * upload methods show a blocking progress dialog and enqueue on the shared static OkHttp client.
 * On the UI thread they then either hide the dialog and offer a retry, or hide it and push the
 * success fragment.
 */
package com.zallatia.payslip;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.apps.trainup.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zallatia.server.HttpUtil;
import com.zallatia.trainingApp.Constants;
import com.zallatia.trainingApp.Trainup;
import com.zallatia.utils.BaseFragment;
import com.zallatia.utils.Utils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PayslipConfirmImageFragment extends BaseFragment {
    View mRootView;
    ContentLoadingProgressBar mLoadingProgressBar;
    /**
     * Static, so it is shared by every instance. The last instance created or restored decides
     * which file any instance shows and uploads; each keeps its own in its arguments.
     */
    static String picturepath;
    /**
     * Holds the progress dialog from the latest showDialog call; hideDialog closes only this one,
     * and the field stays set after dismissal.
     */
    Dialog uploadDialog = null;

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client is shared by all instances; post and postForm each set its timeouts before
     * queueing, so the values from whichever ran last stay in force for later calls.
     */
    static final OkHttpClient client = new OkHttpClient();

    /**
     * Stores the path both in the arguments, which survive recreation, and in the static field for
     * immediate use.
     */
    public static PayslipConfirmImageFragment create(String path) {
        PayslipConfirmImageFragment fragment = new PayslipConfirmImageFragment();
        Bundle args = new Bundle();
        args.putString("picturepath", path);
        fragment.setArguments(args);
        picturepath = path;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is kept across configuration changes, so callbacks from an upload still in
        // flight act on this same object and reach the new activity through getActivity.
        setRetainInstance(true);
        // Reloads the static path from this instance's own arguments, which matters after
        // recreation, when create is not called.
        picturepath = getArguments().getString("picturepath");
        Utils.setForcedUserLocale(getActivity());
        // Inflated without a parent, so layout parameters on the layout's root element are not
        // applied.
        mRootView = inflater.inflate(R.layout.activity_payslip_confirm_image, null);
        Toolbar toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setTitle(R.string.playslip_confirmation);
        toolbar.setNavigationContentDescription(R.string.navigate_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Undoes the most recent back-stack transaction.
                getFragmentManager().popBackStack();
            }
        });
        mLoadingProgressBar = (ContentLoadingProgressBar) mRootView.findViewById(R.id.loadingProgressBar);
        mLoadingProgressBar.setVisibility(View.INVISIBLE);

        // The surrounding layout and the button both submit, so a tap on either starts the same
        // network check and upload.
        mRootView.findViewById(R.id.relativeLayoutSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnSubmit(v);
            }
        });

        mRootView.findViewById(R.id.buttonSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnSubmit(v);
            }
        });

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog belongs to the activity that goes with this view and closes with it; the
        // upload's result still reaches the screen that follows.
        hideDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("PayslipConfirmation", picturepath);
        File imgFile = new  File(picturepath);
        // If the file is missing, the image view keeps whatever the layout gives it, and no error
        // is shown.
        if(imgFile.exists()){
            Log.d("PayslipConfirmation", picturepath + "was found");
            ImageView myImageView = (ImageView)mRootView.findViewById(R.id.imageView);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile reads only the image header and fills
            // options with the width and height, allocating no pixels.
            options.inJustDecodeBounds = true;



            BitmapFactory.decodeFile(picturepath, options);

            // Drops Picasso's cached copy of this file, so a photo rewritten at the same path is
            // loaded afresh on each resume.
            Picasso.with(getActivity()).invalidate(imgFile);
            // fit waits for the view's measured size, and centerInside scales the image to lie
            // wholly within it, keeping its aspect ratio; the placeholder shows until loading
            // ends.
            Picasso.with(getActivity())
                    .load(imgFile)
                    .fit()
                    .placeholder(R.drawable.usericon_placeholder)
                    .centerInside()
                    .into(myImageView);

        }
    }



    /**
     * The view argument is never read, which lets the retry dialog call this with null. Each call,
     * retries included, sends one analytics event whose category ends in the lower-case user
     * locale.
     */
    public void onBtnSubmit(View v){

        Tracker tracker = GoogleAnalytics.getInstance(getActivity()).newTracker(Constants.GA_TRACKER_ID);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("verify-payslip-" + Utils.getCurrentUserLocaleLowerCase(getActivity()))
                .setAction("submit")
                .setLabel("clicked")
                .build());

        // With no network the upload is not attempted at all; the retry dialog lets the user run
        // this check again.
        if(!HttpUtil.isNetworkAvailable(getActivity())){
            showRetryDialog();
            return;
        }

        postImage(picturepath);
    }

    /**
     * Builds a new dialog on each call. Try again dismisses it and runs the whole submit path
     * again, so another failure opens a fresh one.
     */
    public void showRetryDialog(){

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.network_error);
        Button dialogButton = (Button) dialog.findViewById(R.id.tryAgainBtn);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onBtnSubmit(null);
            }
        });
        dialog.show();
    }




    /**
     * Sends the image as a JSON body to the data endpoint, using the bearer token read from the
     * app's private preferences; within this class only postImageOld calls it.
     */
    private void post(String json) throws IOException {
        String authToken = Trainup.getContext().getApplicationContext().
                getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("pref_token", null);



        RequestBody body = RequestBody.create(PayslipUploader.JSON, json);
        Request request = new Request.Builder()
                .url("https://app-backend.example/api/users/payslip/data/")
                .addHeader("Authorization", "Bearer " + authToken)
                .addHeader(Constants.HEADER_VERSION_2[0],Constants.HEADER_VERSION_2[1])
                .post(body)
                .build();

        Log.d("payslip", "uploading JSON size" + json.length());
        // These one-second timeouts are set on the shared client, so they also govern any later
        // call until postForm sets its own.
        client.setRetryOnConnectionFailure(true);
        client.setConnectTimeout(1, TimeUnit.SECONDS);
        client.setReadTimeout(1, TimeUnit.SECONDS);
        client.setWriteTimeout(1, TimeUnit.SECONDS);

        // Shown on the calling thread before the call is queued; both callback paths hide it
        // again.
        showDialog();

        // enqueue returns at once, and the callbacks below run on an OkHttp background thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException throwable) {
                Log.d("payslipOnFailure", "Upload failed");
                throwable.printStackTrace();
                FragmentActivity activity = getActivity();
                // A null activity means the fragment is detached, so the result is dropped here.
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog();
                        showRetryDialog();
                    }
                });

            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body can be read only once, so it is kept as a string for both the log and
                // the error message.
                final String responseBody = response.body().string();
                // A non-2xx status is routed through onFailure, so server errors give the user the
                // same retry dialog as network failures.
                if (!response.isSuccessful()) {
                    Log.d("payslipOnResponse", "Upload failed" + responseBody);
                    onFailure(response.request(), new IOException("Unexpected code " + responseBody));
                    return;
                }


                Log.d("payslipOnResponse", "Upload successful" + responseBody);
                // OkHttp runs callbacks on a background thread. The dialog and fragment changes
                // must go through the UI thread, and are dropped once the screen has gone.
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog();
                        // The success screen is added over the whole content area with a
                        // back-stack entry, so Back returns to this confirmation screen.
                        activity.getSupportFragmentManager().beginTransaction()
                                .add(android.R.id.content, PayslipSuccessFragment.create())
                                .addToBackStack(null)
                                .commit();
                    }
                });

            }
        });
    }

    /**
     * Any exception thrown by postForm is logged and swallowed; failures after the call is queued
     * reach the user only through the callbacks.
     */
    public void postImage(String imagePath){
        try {
            Log.d("Payslip Post Via Form" , imagePath);
            postForm(imagePath);

        } catch (Exception e) {
            Log.d("postimage" , "Error in postimage");
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file into memory in 8 KB chunks, Base64-encodes it as a data URI under the
     * key payslip, and sends it through post. If opening or closing the file fails, it returns
     * without sending. A failure mid-read is only logged, so the bytes read so far are still
     * encoded and sent.
     */
    public void postImageOld(String imagePath){
        Log.d("postimage" , imagePath);
        String encodedImage = "";
        try {
            InputStream inputStream = new FileInputStream(imagePath);
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] bytes = output.toByteArray();
            output.close();
            inputStream.close();

            // DEFAULT inserts a line break every 76 output characters, so the JSON string carries
            // escaped newlines.
            encodedImage = Base64.encodeToString(bytes, Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("payslip","data:image/jpg;base64," +  encodedImage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Android's JSONObject writes each slash as a backslash followed by a slash, and the
            // Base64 text can contain slashes; the replace undoes that escaping, so "a\/b" becomes
            // "a/b".
            post(jsonObj.toString().replaceAll("\\\\/", "/"));
        } catch (IOException e) {

        }
    }

    /**
     * The dialog cannot be cancelled by Back or by a touch outside it, so it stays until
     * hideDialog runs from a callback or from onDestroyView.
     */
    public void showDialog(){
        uploadDialog = new Dialog(getActivity());
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setContentView(R.layout.dlg_payslip_uploading);
        uploadDialog.setCancelable(false);
        uploadDialog.setCanceledOnTouchOutside(false);
        uploadDialog.show();
    }

    public  void hideDialog(){
        // Does nothing before the first upload; dismissing a dialog that is already closed has no
        // effect.
        if(uploadDialog!=null) uploadDialog.dismiss();
    }

    /**
     * Sends the file as the single part "payslip" of a multipart form to the form endpoint. The
     * part's filename is the static path, while its bytes come from the argument; onBtnSubmit
     * passes the static path, so the two match on that route.
     */
    private void postForm(final String filename) {

        String authToken = Trainup.getContext().getApplicationContext().
                getSharedPreferences("TrainingAppPrefs", Context.MODE_PRIVATE).getString("pref_token", null);

        MultipartBuilder multipart  = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("payslip", picturepath,
                        RequestBody.create(MediaType.parse("image/jpg"), new File(filename)));
        RequestBody body = multipart.build();
        Request request = new Request.Builder()
                .url("https://app-backend.example/api/users/payslip/form/")
                .addHeader("Authorization", "Bearer " + authToken)
                .addHeader(Constants.HEADER_VERSION_2[0],Constants.HEADER_VERSION_2[1])
                .post(body)
                .build();


        // These limits are longer than in post and allow two minutes for writing the upload; like
        // post's, they change the shared client for every later call.
        client.setRetryOnConnectionFailure(true);
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        client.setReadTimeout(15, TimeUnit.SECONDS);
        client.setWriteTimeout(120, TimeUnit.SECONDS);


        showDialog();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException throwable) {
                Log.d("postForm", "onFailure postForm failed");
                throwable.printStackTrace();
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog();
                        showRetryDialog();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                final String responseBody = response.body().string();
                if (!response.isSuccessful()) {
                    Log.d("postFormOnResponse", "Upload failed" + responseBody);
                    onFailure(response.request(), new IOException("Unexpected code " + responseBody));
                    return;
                }


                Log.d("postFormOnResponse", "Upload successful" + responseBody);
                // As in post, a detached fragment drops the success result without touching the
                // dialog or the back stack.
                final FragmentActivity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog();
                        activity.getSupportFragmentManager().beginTransaction()
                                .add(android.R.id.content, PayslipSuccessFragment.create())
                                .addToBackStack(null)
                                .commit();
                    }
                });

            }
        });
    }

}
