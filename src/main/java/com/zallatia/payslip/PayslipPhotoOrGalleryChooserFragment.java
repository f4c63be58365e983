/*
 * Offers two buttons that each start an activity for a result: the camera path goes through
 * PayslipCameraActivity, the gallery path through the system content picker. onActivityResult
 * tells the two apart by request code. A camera result needs no further work, because that
 * activity has the photo written straight into the payslip file. A gallery result is first
 * streamed from the picked content URI into that same file. Either way the confirm screen then
 * receives the file's path.
 */
package com.zallatia.payslip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.apps.trainup.R;
import com.zallatia.utils.BaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user take the payslip photo or pick one from the gallery. Either way the image ends
 * up in PayslipCameraActivity.getPayslipFile, which PayslipConfirmImageFragment then shows.
 */
public class PayslipPhotoOrGalleryChooserFragment extends BaseFragment {
    /**
     * These codes only need to differ from each other, because results come back to this fragment
     * alone.
     */
    static final int REQUEST_CODE_CAMERA = 1;
    static final int REQUEST_CODE_GALLERY = 2;

    public static PayslipPhotoOrGalleryChooserFragment create() {
        return new PayslipPhotoOrGalleryChooserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.payslip_photo_or_gallery_chooser, null);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setTitle(R.string.verify_chooser_tool_bar_title);
        toolbar.setNavigationContentDescription(R.string.navigate_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only the top back-stack entry and leaves the activity open.
                getFragmentManager().popBackStack();
            }
        });

        rootView.findViewById(R.id.buttonTakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), PayslipCameraActivity.class), REQUEST_CODE_CAMERA);
            }
        });

        rootView.findViewById(R.id.buttonChooseFromGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CODE_GALLERY);
            }
        });

        return rootView;
    }

    /**
     * A picked image is copied into the payslip file first. Then the confirm screen is added over
     * android.R.id.content, so back returns here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker returns here, so the payslip file is left as it was and no
        // confirm screen opens.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        File payslipFile = PayslipCameraActivity.getPayslipFile(getActivity());
        // The camera path skips the copy because the photo is already in payslipFile.
        if (requestCode == REQUEST_CODE_GALLERY) {
            try {
                InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                OutputStream out = new FileOutputStream(payslipFile);
                // The copy runs in 8 KB chunks. read returns -1 at the end and may fill only part
                // of the buffer, so exactly bytesRead bytes are written each time.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                out.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                // When the copy fails, the confirm screen is not shown.
                return;
            }
        }
        getFragmentManager().beginTransaction()
                .add(android.R.id.content, PayslipConfirmImageFragment.create(payslipFile.getPath()))
                .addToBackStack(null)
                .commit();
    }
}
