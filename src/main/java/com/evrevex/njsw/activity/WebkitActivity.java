/*
 * Hosts a debug browser: a WebView with JavaScript and DOM storage enabled, a ReaderJSClass bridge
 * exposed to page scripts as "readerJS", and an in-app console panel that lists the page's console
 * messages. onCreate wires up the clients, the bridge, the console list and its buttons, then
 * loads a bundled test page. The options menu, the file chooser result and a URL dialog all feed
 * new addresses into the same WebView. The WebView and the console panel share the screen and are
 * switched by hideConsoleView and showConsoleView, which the Back key, the menu and console errors
 * drive.
 */
package com.evrevex.njsw.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrevex.njsw.R;
import com.evrevex.njsw.model.Messages;
import com.talrivel.android.util.readerwebkit.MyWebViewClient;
import com.talrivel.android.util.readerwebkit.ReaderJSClass;

import java.io.IOException;

public class WebkitActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the file chooser's answer.
     */
    private static final int FILE_SELECT_CODE = 0;
    /**
     * Created along with the activity and shared with MyWebViewClient; console-panel changes are
     * posted through it instead of being made inside the WebView callback.
     */
    private Handler handler = new Handler();
    private WebView webView;
    private ReaderJSClass readerJS;
    private CheckBox checkBox;
    private View consoleView;
    /**
     * Backs the console panel's list; addConsoleMessage keeps it at no more than 101 entries.
     */
    private ArrayAdapter<ConsoleMessage> consoleAdapter;
    private WebViewClient webViewClient = new MyWebViewClient(handler);
    /**
     * Every console message goes into the panel list; an ERROR also opens the panel when the
     * checkbox is ticked, posted through handler so the view change runs as a separate step.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            addConsoleMessage(consoleMessage);
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                    && checkBox.isChecked()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showConsoleView();
                    }
                });
            }
            return super.onConsoleMessage(consoleMessage);
        }
    };

    /**
     * Once the list holds more than 100 entries, the oldest is dropped before the new one is
     * added. At 101 entries, the removal gives 100 and the add gives 101 again, so the count
     * settles at 101.
     */
    protected void addConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleAdapter.getCount() > 100) {
            consoleAdapter.remove(consoleAdapter.getItem(0));
        }
        consoleAdapter.add(consoleMessage);
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webkit);
        checkBox = (CheckBox) findViewById(R.id.checkBox1);
        webView = (WebView) findViewById(R.id.webView1);
        readerJS = new ReaderJSClass(webView);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        WebSettings settings = webView.getSettings();
        // JavaScript is needed both by the pages and by the readerJS bridge registered below.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Page scripts reach the bridge as window.readerJS; the Back key handling asks the same
        // object whether the page can go back.
        webView.addJavascriptInterface(readerJS,"readerJS");

        consoleView = findViewById(R.id.consoleView);
        consoleAdapter = new ArrayAdapter<ConsoleMessage>(this,
                android.R.layout.simple_list_item_2, android.R.id.text1) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ConsoleMessage item = getItem(position);
                String file = item.sourceId();
                if (file != null) {
                    int pos = file.lastIndexOf('/');
                    if (pos >= 0) {
                        file = file.substring(pos + 1);
                    }
                }
                String str = item.messageLevel().toString() + " " + file + ":"
                        + item.lineNumber();
                ((TextView) v.findViewById(android.R.id.text1)).setText(str);
                ((TextView) v.findViewById(android.R.id.text2)).setText(item
                        .message());
                return v;
            }
        };
        ((ListView) findViewById(R.id.listView1)).setAdapter(consoleAdapter);

        // The Clear button empties the console list; the button below hides the panel and shows
        // the page again.
        findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                consoleAdapter.clear();
            }
        });
        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideConsoleView();
            }
        });

        // Loaded last, so the clients, the bridge and the console adapter are all in place before
        // the page raises any callback.
        webView.loadUrl("file:///android_asset/html/test.html");
    }

    @Override
    protected void onDestroy() {
        // Closing the bridge can throw IOException; it is only logged so that super.onDestroy
        // still runs.
        try {
            readerJS.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activit_webkit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every handled item; unknown ids take the superclass result instead.
        boolean result =true;

        int id = item.getItemId();

        switch (id){
            case R.id.action_open:{
                showOpenDialog();
            }break;
            case R.id.action_open_url:{
                final EditText editText=new EditText(this);
                String str = webView.getUrl();
                if(str != null && str.startsWith("http")){
                    editText.setText(str);
                }else{
                    editText.setText("http://");
                }

                editText.setInputType(0x00000010);

                // Built before the editor listener below, because that listener dismisses this
                // same dialog instance.
                final AlertDialog dialog=new AlertDialog.Builder(this)
                        .setPositiveButton(Messages.getString("WebkitActivity.OK"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                webView.loadUrl(editText.getText().toString());
                            }
                        })
                        .setNegativeButton(Messages.getString("WebkitActivity.Cancel"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setView(editText)
                        .create();
                // The keyboard's Go key does the same as OK: it dismisses the dialog and loads the
                // typed text as it is, with no checking.
                editText.setImeOptions(EditorInfo.IME_ACTION_GO);
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean result = false;
                        if(actionId == EditorInfo.IME_ACTION_GO){
                            dialog.dismiss();
                            webView.loadUrl(editText.getText().toString());
                            result = true;
                        }
                        return result;
                    }
                });
                dialog.show();
            }break;
            // These items load fixed remote test pages directly.
            case R.id.action_open_app:{
                webView.loadUrl("http://www.sample-host.example/appframework/app.html");
            }break;
            case R.id.action_open_test:{
                webView.loadUrl("http://www.sample-host.example/appframework/apptest.html");
            }break;
            case R.id.action_open_paywapreturntest:{
                webView.loadUrl("http://www.sample-host.example/payWapReturnTest.php");
            }break;
            case R.id.action_refresh:{
                webView.reload();
            }break;
            case R.id.action_show_console:{
                showConsoleView();
            }break;
            default:{
                result = super.onOptionsItemSelected(item);
            }
        }


        return result;
    }

    /**
     * Asks any app that can return an openable document of any type; the result comes back in
     * onActivityResult under FILE_SELECT_CODE. If no such app is installed, a short toast asks the
     * user to install a file manager.
     */
    private void showOpenDialog() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, Messages.getString("WebkitActivity.Select")), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, Messages.getString("WebkitActivity.InstallFileManager"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FILE_SELECT_CODE:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    String path = getUriPath(this, uri);
                    if (path != null) {
                        webView.loadUrl(path);
                    }

                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public static String getUriPath(Context context, Uri uri) {
        String filePath = null;
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {"_data"};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int columnIndex = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                    filePath = "file://" + filePath;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            filePath = uri.getPath();
            filePath = "file://" + filePath;
        }

        return filePath;
    }

    /**
     * Back key order: first close the console panel if it is showing. Otherwise, if readerJS
     * reports page history, run the page's $.dzyt.goBack(), falling back to history.go(-1) if that
     * throws. Only after both checks does the superclass get the key. Other keys go straight to
     * the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (consoleView.getVisibility() == View.VISIBLE) {
                hideConsoleView();
            } else {
                if(readerJS.canGoBack()) {
                    webView.loadUrl("javascript:try{$.dzyt.goBack();}catch(e){console.log(e);history.go(-1)}");
                }else{
                    result = super.onKeyDown(keyCode, event);
                }
            }
        }else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Both views are set together, so exactly one of them is shown.
     */
    protected void hideConsoleView() {
        webView.setVisibility(View.VISIBLE);
        consoleView.setVisibility(View.GONE);
    }

    protected void showConsoleView() {
        // INVISIBLE rather than GONE, so the WebView keeps its layout space while hidden; the list
        // then moves to the newest message.
        webView.setVisibility(View.INVISIBLE);
        consoleView.setVisibility(View.VISIBLE);
        ((ListView) findViewById(R.id.listView1)).setSelection(consoleAdapter
                .getCount() - 1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
