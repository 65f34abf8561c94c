/*
 * Billing stand-in for com.talrivel.android.util.pay.PayActivity (the payment screen the web pages'
 * "pay" view opens, with the extras total_fee, subject, body, out_trade_no and extra_data). Payment is
 * a service that is not rebuilt: nothing is ever paid. The screen answers unpaid at once, as the
 * payment's end does: the page hears ReaderJSClass.payReturn(out_trade_no, "WAIT_BUYER_PAY",
 * extra_data), the caller gets RESULT_CANCELED, and the screen closes.
 */
package com.talrivel.android.util.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talrivel.android.util.readerwebkit.ReaderJSClass;
import com.talrivel.android.util.readerwebkit.ReaderJSInterface;

public class PayActivity extends Activity {
    public static final String UNPAID = "WAIT_BUYER_PAY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String outTradeNo = in.getStringExtra("out_trade_no");
        String extraData = in.getStringExtra("extra_data");
        ReaderJSInterface page = ReaderJSClass.Instance();
        if (page != null) {
            page.payReturn(outTradeNo, UNPAID, extraData);
        }
        setResult(RESULT_CANCELED);
        finish();
    }
}
