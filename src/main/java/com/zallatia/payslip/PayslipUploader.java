package com.zallatia.payslip;

import com.squareup.okhttp.MediaType;

/**
 * Media type of the payslip JSON upload (PayslipConfirmImageFragment.post).
 */
public class PayslipUploader {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
}
