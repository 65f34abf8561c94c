/*
 * Runs as an unbound service: each start command posts a CPHttp request. On success, Gson maps the
 * JSON into an AreaRootBean, and its list goes to a worker thread. That thread clears the area
 * table, batch-inserts the list through AreaDao, then signals stopHandler, which calls stopSelf.
 * On error the message is only logged and the service keeps running.
 */
package com.evrevex.njsw.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evrevex.njsw.cputil.network.CPHttp;
import com.evrevex.njsw.cputil.network.CPHttpResultListener;
import com.evrevex.njsw.orm.AreaBean;
import com.evrevex.njsw.orm.AreaDao;
import com.evrevex.njsw.orm.AreaRootBean;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Describe：同步地区信息到本地数据库，完成后停止服务
 */

public class AddressService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start triggers a new request, so repeated starts can run several syncs at once.
        getAreaData();
        return super.onStartCommand(intent, flags, startId);
    }

    private void getAreaData() {


        HashMap<String, String> map = new HashMap<>();
        // The request carries an empty parameter map.
        CPHttp cpHttp = new CPHttp("ag", "getagriculturallist", map);
        cpHttp.setListener(new CPHttpResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(String errMsg, String code) {
                Log.d("tag", "onError: " + errMsg);

            }


            @Override
            public void onSuccess(JSONObject data) {
                Gson gson = new Gson();

                AreaRootBean rootBean = gson.fromJson(data.toString(), AreaRootBean.class);
                processData(rootBean.getData());
                Log.d("AddressService", "onSuccess: >>>>>>>>>>>>>>>>>>>>>" + rootBean.getData());
            }
        });
        cpHttp.doPostRequest();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, so
     * stopSelf runs there and not on the worker thread.
     */
    Handler stopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            stopSelf();
        }
    };

    private void processData(final ArrayList<AreaBean> data) {
        // Database work runs on its own thread so the callback thread is not blocked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AreaDao dao = new AreaDao(AddressService.this);
                System.currentTimeMillis();
                // Deleting before inserting leaves the table holding only the newly fetched list.
                dao.deleteAll();
                dao.addList(data);
                System.currentTimeMillis();
                stopHandler.sendEmptyMessage(0);

            }
        }).start();
    }
}
