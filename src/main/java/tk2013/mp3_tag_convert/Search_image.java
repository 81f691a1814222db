/*
 * Loads an image search page for the "key" extra in a WebView, choosing the page by "search_for",
 * and lets the user long-press an image or link to fetch it. ImageGetTask downloads and decodes
 * the pressed URL off the main thread. A dialog then either returns that URL as "img_url", or
 * saves the bitmap as a JPEG in the public Pictures folder and also returns its path as "img_uri".
 * The new_img_search preference, flipped and stored by the mode button, decides whether
 * SearchWebViewClient turns JavaScript off on pages whose URL contains "google". That client also
 * records now_url, which the long-press handler reads, and back walks the page history before
 * cancelling.
 */
package tk2013.mp3_tag_convert;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class Search_image extends AppCompatActivity {

    /**
     * Destroyed and set to null in onStop, so it lives from onCreate to the first stop.
     */
    private WebView web;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private String to_url;
    private String encodeKey;
    private ProgressBar mProgressBar;
    private int share_count;
    private boolean new_img_search;
    /**
     * Raised by the mode button and lowered again by onPageFinished.
     */
    private boolean clear_history;
    /**
     * Size filter read from preferences. When search_size is true, each search URL also carries
     * search_size_w and search_size_h as the wanted width and height.
     */
    private boolean search_size = false;
    private int search_size_w = 0;
    private int search_size_h = 0;
    /**
     * Static, so its value outlives the instance; this class only ever sets it to false, on back
     * and on pause.
     */
    public static boolean load_state = true;
    private static final String PREFERENCES_FILE_NAME = "PreferencesFile";
    /**
     * URL of the page last started, set in onPageStarted. The long-press handler calls contains on
     * it, so a page must have started before the first long press reaches that check.
     */
    private String now_url;
    public static boolean bmFlag;
    private String url_items;
    private ArrayAdapter<String> adapter;
    private LinearLayout layout_1;
    private Button helpButton;
    private Button searchModeButton;
    private CheckBox checkBox;
    /**
     * Bounds used to scale downloads on old devices. onCreate sets them from the display metrics,
     * truncated by the int cast.
     */
    private int dialogWidth;
    private int dialogHeight;

    private String item_key = "";
    /**
     * 0, 1 and 2 each pick an image search page; any other value loads nothing and leaves layout_1
     * visible.
     */
    private int search_for;    //where search
    private int page_num = 0;
    private boolean first;
    private String item_key1 = "";
    private String item_key2 = "";
    private String item_key3 = "";
    private String item_key4 = "";
    private String item_key5 = "";
    private String item_key6 = "";
    private String item_key7 = "";
    private String item_key8 = "";

    private TextView textView;
    private int count;
    private ArrayList<Map<String, Object>> list_data;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルなし
        Log.d("search_image","0");
        first = true;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        dialogWidth = (int)(dm.widthPixels * 0.30);
        dialogHeight = (int)(dm.heightPixels * 0.20);

        settings = getSharedPreferences(
                PREFERENCES_FILE_NAME,
                MODE_MULTI_PROCESS);
        editor = settings.edit();
        share_count = settings.getInt("share_count", 0);
        new_img_search = settings.getBoolean("new_img_search", true);
        search_size = settings.getBoolean("search_size",false);
        search_size_w = settings.getInt("search_size_w",0);
        search_size_h = settings.getInt("search_size_h",0);

        Log.d("search_image","1");

        setContentView(R.layout.img_dialog);
        Log.d("search_image","2");

        Intent intent = getIntent();
        // The "key" extra is the search text. onResume calls length on it, so it must be supplied.
        item_key = intent.getStringExtra("key");

        search_for = intent.getIntExtra("search_for", 0);

        to_url = "";

        web = (WebView) findViewById(R.id.webView1);

        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);

        // SDKバージョン21以上でHTTPS through HTTPの許可
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            web.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // JavaScript starts on. The checkbox, the mode branch below and SearchWebViewClient can
        // switch it for later pages.
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new SearchWebViewClient());

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                mProgressBar.setProgress(progress);
            }
        });
        // Cookies are accepted and synced, and expired ones are dropped, before any page loads.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
        layout_1 = (LinearLayout) findViewById(R.id.layout1);
        helpButton = (Button) findViewById(R.id.button1);
        searchModeButton = (Button) findViewById(R.id.button2);
        checkBox = (CheckBox) findViewById(R.id.checkBox1);
        // Starts unchecked. The new-mode branch below checks it, and in old mode
        // SearchWebViewClient sets it on each page start.
        checkBox.setChecked(false);
        checkBox.setOnClickListener(new CheckBox.OnClickListener() {
         //クリックされたとき呼び出されます
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // Ticking turns JavaScript on for the pages that load next, and unticking turns it
                // off.
                if (cb.isChecked()) {
                     web.getSettings().setJavaScriptEnabled(true);
                } else {
                     web.getSettings().setJavaScriptEnabled(false);
                }
            }
                });
        // Below API 21 the mode button is hidden and old mode is used for this run only; the
        // stored preference is not rewritten here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            searchModeButton.setVisibility(View.GONE);
            new_img_search = false;
        }
        if (new_img_search) {
            searchModeButton.setText(getText(R.string.img_old_v));
            web.getSettings().setJavaScriptEnabled(true);
            checkBox.setEnabled(true);
            checkBox.setChecked(true);
        } else {
            searchModeButton.setText(getText(R.string.img_new_v));
        }

        // Uri.encode percent-encodes the key so that spaces and non-ASCII text can sit inside the
        // query string.
        encodeKey = Uri.encode(item_key);
        item_key1 = intent.getStringExtra("key1");
        item_key2 = intent.getStringExtra("key2");
        item_key3 = intent.getStringExtra("key3");
        item_key4 = intent.getStringExtra("key4");
        item_key5 = intent.getStringExtra("key5");
        item_key6 = intent.getStringExtra("key6");
        item_key7 = intent.getStringExtra("key7");
        item_key8 = intent.getStringExtra("key8");

        // With search_size set, each page's URL also carries the stored width and height, so 500
        // and 500 are appended as the size parameters. Every handled case hides layout_1.
        switch (search_for) {
            case 0:
                if (search_size) {
                    web.loadUrl("http://www.google.com/search?q=" + encodeKey + "&tbm=isch&prmd=vni&source=lnms&sa=X&tbs=isz:ex,iszw:" + String.valueOf(search_size_w) + ",iszh:" + String.valueOf(search_size_h));
                } else {
                    web.loadUrl("http://www.google.com/search?q=" + encodeKey + "&tbm=isch&prmd=vni&source=lnms&sa=X");
                }
                layout_1.setVisibility(View.GONE);
                break;
            case 1:
                if (search_size) {
                    web.loadUrl("http://image.search.yahoo.co.jp/search?ei=UTF-8&p=" + encodeKey + "&oq=" + encodeKey + "&device=yahoo_smartphone&fr=top_smf&dim=specific&imw=" + String.valueOf(search_size_w) + "&imh=" + String.valueOf(search_size_h) + "&imt=&imc=&ctype=");
                } else {
                    web.loadUrl("http://image.search.yahoo.co.jp/search?ei=UTF-8&p=" + encodeKey + "&oq=" + encodeKey + "&device=yahoo_smartphone&fr=top_smf");
                }
                layout_1.setVisibility(View.GONE);
                break;
            case 2:
                if (search_size) {
                    web.loadUrl("http://image.baidu.com/search/wiseala?tn=wiseala&ie=utf8&from=index&fmpage=index&pos=top&active=1&word=" + encodeKey + "&imw=" + String.valueOf(search_size_w) + "&imh=" + String.valueOf(search_size_h));
                } else {
                    web.loadUrl("http://image.baidu.com/search/wiseala?tn=wiseala&ie=utf8&from=index&fmpage=index&pos=top&active=1&word=" + encodeKey);
                }
                layout_1.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // Shows the help layout in a centered dialog whose OK button only closes it.
        helpButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater factory = LayoutInflater.from(Search_image.this);
                final View view_dialog = factory.inflate(R.layout.image_help_dialog, null);

                AlertDialog alertDialog = new AlertDialog.Builder(Search_image.this)
                        .setTitle(R.string.img_help_title)
                        .setIcon(null)
                        .setView(view_dialog)
                                // Positiveボタンを設定する場合
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                        .create();

                Window window = alertDialog.getWindow();

                WindowManager.LayoutParams lp = window
                        .getAttributes();

// 表示位置を[中央] に指定
                lp.gravity = Gravity.CENTER;

// パラメータを設定
                window.setAttributes(lp);
                alertDialog.show();
            }
        });
        searchModeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the mode and switches JavaScript to match. commit writes the preference at
                // once, so the next onCreate reads the new mode.
                if (new_img_search) {
                    new_img_search = false;
                    web.getSettings().setJavaScriptEnabled(false);
                } else {
                    new_img_search = true;
                    web.getSettings().setJavaScriptEnabled(true);
                }
                editor.putBoolean("new_img_search", new_img_search);
                editor.commit();
                // Switching to old mode leaves the checkbox alone here; SearchWebViewClient sets
                // it when the reload starts.
                if (new_img_search) {
                    searchModeButton.setText(getText(R.string.img_old_v));
                    checkBox.setEnabled(true);
                    checkBox.setChecked(true);
                } else {
                    searchModeButton.setText(getText(R.string.img_new_v));
                }
                // The reload always uses the first search page with no size filter, whatever
                // search_for was.
                web.loadUrl("http://www.google.com/search?q=" + encodeKey + "&tbm=isch&prmd=vni&source=lnms&sa=X");
                // Cleared once the new page has finished, so it is not kept behind it.
                clear_history = true;
            }
        });

        web.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String ext;
                WebView web = (WebView) view;
                // getExtra holds the URL of the image or link under the press; it is null when
                // nothing pressable was hit.
                WebView.HitTestResult htResult = web.getHitTestResult();
                if (htResult.getExtra() == null) {
                    Toast.makeText(getBaseContext(), getText(R.string.img_not_yet), Toast.LENGTH_SHORT).show();
                } else {
                    String pressedUrl = htResult.getExtra();
                    // The text after the last dot is taken as the extension. For a URL ending
                    // "x.jpg?w=1" it is "jpg?w=1", which still matches "jpg.*", so query text
                    // after the extension is allowed.
                    String[] split = pressedUrl.split("\\.", 0);
                    int extCount = split.length;
                    DebugLog.log(pressedUrl);
                    if (extCount > 1) {
                        ext = split[extCount - 1].toLowerCase();
                        // 画像の拡張子ならそのまま取得する
                        if (ext.matches("jpg.*") || ext.matches("png.*") || ext.matches("gif.*") || ext.matches("jpeg.*") || ext.matches("bmp.*")) {
                            new ImageGetTask().execute(pressedUrl);
                        } else {
                            // URLs without an image extension are still fetched, except when the
                            // page URL contains "google" and the pressed URL is over 255
                            // characters. Those get a toast asking for an image to be chosen.
                            if (now_url.contains("google") && pressedUrl.length() > 255) {

                                Toast.makeText(getBaseContext(), getText(R.string.please_img_select), Toast.LENGTH_SHORT).show();
                            } else {
                                DebugLog.log(pressedUrl);
                                new ImageGetTask().execute(pressedUrl);
                            }
                        }
                    } else {
                        if (now_url.contains("www.google") && pressedUrl.length() > 255) {
                            Toast.makeText(getBaseContext(), getText(R.string.please_img_select), Toast.LENGTH_SHORT).show();
                        } else {
                            new ImageGetTask().execute(pressedUrl);
                        }
                    }
                }
                // Returning false leaves the long press unconsumed, so the WebView's own handling
                // still runs.
                return false;
            }
        });


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only when there is nothing to go back to does it
        // leave the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && web.canGoBack()) {
            web.goBack();
            return true;
        }
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Leaving by back returns RESULT_CANCELED with img_url null and clears load_state before
        // finishing.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("img_url", null);
        intent.putExtras(bundle);
        setResult(RESULT_CANCELED, intent);
        load_state = false;
        finish();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        System.gc();
        super.onDestroy();
        // Runs after super.onDestroy and releases the root layout's drawables through cleanupView.
        cleanupView(findViewById(R.id.root));

    }

    /**
     * Clears drawables from the view and, depth first, from every descendant; the view must not be
     * null. ImageButton is tested before ImageView, its superclass, and both branches drop the
     * image drawable the same way.
     */
    public static final void cleanupView(View view) {
        if (view instanceof ImageButton) {
            ImageButton ibutton = (ImageButton) view;
            ibutton.setImageDrawable(null);
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(null);
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            bar.setProgressDrawable(null);
            bar.setThumb(null);
        }
        // Every view, of any kind, loses its background.
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++)
                cleanupView(group.getChildAt(i));
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onUserLeaveHint() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (item_key.length() > 4) {
            Toast.makeText(getBaseContext(), getText(R.string.img_copyright).toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        // Pausing always finishes the screen, so it never stays in the background; drawables are
        // released before finish.
        load_state = false;
        cleanupView(findViewById(R.id.root));
        finish();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check lets onStop run again after the WebView is gone. Clients are detached
        // before destroy, so later callbacks no longer reach this activity's clients.
        if (web != null) {
            web.stopLoading();
            web.setWebChromeClient(null);
            web.setWebViewClient(null);
            web.destroy();
            web = null;
        }
    }

    /**
     * Downloads and decodes one URL on a background thread, then shows a confirm dialog on the
     * main thread. The pressed URL and the decoded bitmap are kept in fields for the dialog's
     * buttons and size text.
     */
    class ImageGetTask extends AsyncTask<String, Void, Bitmap> {

        Bitmap image = null;
        TextView sizeText;
        TextView cautionText;
        String url;

        public ImageGetTask() {
            this.image = null;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // Every task locks the same base context, so task bodies run one at a time even when
            // several tasks are started.
            synchronized (getBaseContext()) {
                try {

                    url = params[0];

                    if ( !( this.image == null ) ) {
                        this.image.recycle();
                        this.image = null;
                    }
                    if( this.image == null ){
                        URL url0 =  new URL(url);
                        InputStream is = url0.openStream();
                        // Up to API 11 the image is decoded in two passes over two downloads of
                        // the same URL: bounds first, then scaled-down pixels. Newer devices
                        // decode it at full size in one pass.
                        if( Build.VERSION.SDK_INT<= Build.VERSION_CODES.HONEYCOMB ){
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            //画像サイズ情報だけ取得
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(is, null, options);
                            is.close();

                            // The decoder treats inSampleSize as a power of two, rounding down. On
                            // a 1080x1920 screen the bounds are 324x384, so a 1600x1200 image gives
                            // round(1200/384)=3 and round(1600/324)=5, and the max is 5 (decoded
                            // at a quarter). These ratios are image size over dialog size.
                            if ((options.outHeight > dialogHeight) || (options.outWidth > dialogWidth)) {
                                //inSampleSizeは2のべき乗になる
                                int scaleH = Math.round(((float) options.outHeight) / dialogHeight);
                                int scaleW = Math.round(((float) options.outWidth) / dialogWidth);

                                options.inSampleSize = Math.max(scaleW, scaleH);
                            }
                            // Must be reset, or the second decode would again read only the bounds
                            // and return no bitmap.
                            options.inJustDecodeBounds = false;
                            is = url0.openStream();

                            image = BitmapFactory.decodeStream(is, null, options);

                        }else{
                            // decodeStream returns null for data it cannot decode, so image can be
                            // null without any exception.
                            image = BitmapFactory.decodeStream(is, null, null);
                        }
                        is.close();
                    }

                } catch (MalformedURLException e) {
                    // Any failure yields null. onPostExecute still runs and reports the failure
                    // through the size check.
                    return null;
                } catch (IOException e) {
                    return null;
                }
                return this.image;
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            // The size stays 0 by 0 when no bitmap was decoded.
            int height = 0;
            int width = 0;
            if( image != null) {
                height = image.getHeight();
                width = image.getWidth();
            }
            LayoutInflater factory = LayoutInflater.from(Search_image.this);
            final View view_dialog = factory.inflate(R.layout.dialog_get_img, null);
            sizeText = (TextView) view_dialog.findViewById(R.id.textView1);
            cautionText = (TextView) view_dialog.findViewById(R.id.textView2);
            // Placeholder texts, replaced after the dialog is shown when the image is usable.
            sizeText.setText("Now Loading....");

            cautionText.setText("");
            AlertDialog alertDialog = new AlertDialog.Builder(Search_image.this)
                    .setTitle(R.string.img_comf)
                    .setIcon(null)
                    .setView(view_dialog)
                            // Positiveボタンを設定する場合
                    .setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent resultIntent = new Intent();
                                    Bundle bundle = new Bundle();
                                    // OK returns only the pressed URL; the bitmap is not passed
                                    // back.
                                    bundle.putString("img_url", url);
                                    resultIntent.putExtras(bundle);
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                }

                            })
                    .setNegativeButton(getText(R.string.save_as),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Date mDate = new Date();
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                                    // The name is the current local time, to the second, in
                                    // yyyyMMdd_HHmmss form plus ".jpg".
                                    String mName = dateFormat.format(mDate) + ".jpg";
                                    String mPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + mName;
                                    try {
                                        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString());
                                        // mkdirs creates the Pictures folder and any missing
                                        // parents when the folder is absent.
                                        if (!folder.exists()) {
                                            if (folder.mkdirs()) {
                                                System.out.println("Success");
                                            }
                                        }
                                        // result is null when the download failed: nothing to save.
                                        if (result == null) {
                                            throw new IOException("no image");
                                        }
                                        FileOutputStream fos = new FileOutputStream(mPath);
                                        // The bitmap is written as a JPEG at quality 100. A false
                                        // result means encoding failed, so no path is returned.
                                        if (!result.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                                            mPath = null;
                                        }
                                        fos.flush();
                                        fos.close();
                                    } catch (IOException e) {
                                        // Nothing was saved, so no "img_uri" is returned.
                                        e.printStackTrace();
                                        mPath = null;
                                    }
                                    Intent resultIntent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("img_url", url);
                                    // Save returns the pressed URL as img_url and the saved path
                                    // as img_uri, which is null when saving failed.
                                    bundle.putString("img_uri", mPath);
                                    resultIntent.putExtras(bundle);
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                }
                            })
                    .create();

            Window window = alertDialog.getWindow();

            WindowManager.LayoutParams lp = window
                    .getAttributes();

// 表示位置を[中央] に指定
            lp.gravity = Gravity.CENTER;

// パラメータを設定
            window.setAttributes(lp);

            // The dialog is skipped once the activity is finishing, for example after onPause,
            // because it could not attach to a closing window.
            if(!isFinishing()) {
                alertDialog.show();
            }

            // More than 25 pixels counts as a usable image. A failed decode gives 0*0 and a 5 by 5
            // image gives 25, so both get the failure toast instead. The text shows height first,
            // so an image 800 wide and 600 high shows " 600*800".
            if (height*width > 25) {
                sizeText.setText(" " + String.valueOf(height) + "*" + String.valueOf(width));
                cautionText.setText(getText(R.string.img_resize_caution).toString());
            } else {

                Toast.makeText(getBaseContext(), getText(R.string.img_fail), Toast.LENGTH_SHORT).show();
            }
            // Drops the task's reference; the buttons use result, not this field.
            image = null;
        }
    }

    /**
     * Records each started page and drives the progress bar. In old mode it also sets JavaScript
     * per page and carries cookies between pages.
     */
    class SearchWebViewClient extends WebViewClient {
        /**
         * Cookie and host saved from the last page whose URL contains "google", read back when a
         * later page starts.
         */
        String loginCookie = "";
        String loginHost = null;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            DebugLog.log(url);
            now_url = url;
            mProgressBar.setVisibility(View.VISIBLE);
            setProgressBarIndeterminateVisibility(true);

            if (!new_img_search) {
                // indexOf greater than 0 matches "google" anywhere after the first character. Such
                // pages run without JavaScript, with the checkbox disabled and unchecked.
                if (url.indexOf("google") > 0) {
                    view.getSettings().setJavaScriptEnabled(false);
                    checkBox.setEnabled(false);
                    checkBox.setChecked(false);
                    loginCookie = CookieManager.getInstance().getCookie(url);
                    loginHost = Uri.parse(url).getHost();

                } else {
                    view.getSettings().setJavaScriptEnabled(true);
                    checkBox.setEnabled(true);
                    checkBox.setChecked(true);
                    String host = Uri.parse(url).getHost();
                    // The saved cookie is restored only when one was read and this page's host
                    // equals the saved host, ignoring case.
                    if (loginCookie != null && loginHost != null && loginHost.equalsIgnoreCase(host)) {
                        CookieManager.getInstance().setCookie(url, loginCookie);
                    }
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // clearHistory runs here, after the reloaded page has loaded, so back from it leaves
            // the screen instead of returning to earlier pages.
            if (clear_history) {
                clear_history = false;
                view.clearHistory();
            }
            // The progress bar is hidden only while the activity is not finishing.
            if(!isFinishing()) {
                mProgressBar.setVisibility(View.GONE);
                setProgressBarIndeterminateVisibility(false);
            }
        }
    }
}
