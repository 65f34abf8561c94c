/*
 * Stand-in for WeChat's old SDK (com.tencent.mm.sdk.modelbase.BaseReq), which no registry serves under
 * this package: a request the app sends to WeChat, carried in an Intent's extras.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    static final String KEY_TYPE = "_wxapi_command_type";
    static final String KEY_TRANSACTION = "_wxapi_basereq_transaction";

    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_TYPE, getType());
        bundle.putString(KEY_TRANSACTION, transaction);
    }

    public void fromBundle(Bundle bundle) {
        transaction = bundle.getString(KEY_TRANSACTION);
    }
}
