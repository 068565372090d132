/*
 * Shows a list of related links that is fetched from the server and cached per language in shared
 * preferences, with each entry's icon stored inside the entry. On create, it either posts a
 * request tagged 4 or, once the download flag is set, shows the cached list for the current
 * language. A successful reply is split into a Chinese array and an English array.
 * ImageDownloadTask then fills each entry's "image" with a Base64 PNG of its IconURL, first for
 * the Chinese batch and then, chained from that batch's end, for the English one. When both
 * batches are done the flag is set and the list is shown.
 */
package tw.dorranor.parkinfo.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.dorranor.parkinfo.ApiConnectModule;
import tw.dorranor.parkinfo.ApiResponseData;
import tw.dorranor.parkinfo.R;
import tw.dorranor.parkinfo.RecyclerView_EmptyView;
import tw.dorranor.parkinfo.RelatedLinksAdapter;

public class RelatedLinks extends MainModule implements RelatedLinksAdapter.OnItemEffectListener {

    private RecyclerView_EmptyView rv_recyclerView_emptyView;
    private RelatedLinksAdapter relatedLinksAdapter;
    /**
     * The batch whose icons are being filled. It holds the same array object as
     * a_temporary_data_cht or a_temporary_data_en, so writes through it reach that list.
     */
    private JSONArray a_temporary_data = new JSONArray();
    private JSONArray a_temporary_data_en = new JSONArray();
    private JSONArray a_temporary_data_cht = new JSONArray();
    private TextView tv_empty_content;
    /**
     * Number of finished icon batches. It goes 0, then 1 after Chinese, then 2 after English; only
     * at 2 is the list stored as complete and shown.
     */
    private int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getString(R.string.related_links_title), R.layout.relatedlinks_activity_content);
        sendLog("N_RelatedLinks");
        createView();
        // This must be set before the request below, which passes it as the callback that receives
        // ApiConnectFinish.
        apiConnectInterFace = this;

        ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.VISIBLE);
        // The flag is true only after a full download in this launch. Otherwise the links are
        // fetched again; a cached list is shown only if it is non-empty, and the progress bar then
        // stays visible.
        if (!mSharedPreferences.getBooleanFalse("isLinkDownload")) {
            JSONObject jsonDT = new JSONObject();
            try {
                jsonDT.put("DeviceType", "android");
                jsonDT.put("Type", "Links");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            apiConnectModule.ConnectPostJsonObject(4, GetLinksFromJNI(), "", ApiConnectModule.Default_Timeout, apiConnectInterFace, jsonDT, false);
        } else {
            if (getLanguage().equals("en")) {
                if (mSharedPreferences.getJSONArray("LinkData_en").length() != 0) {
                    setData(mSharedPreferences.getJSONArray("LinkData_en"));
                }
            } else {
                if (mSharedPreferences.getJSONArray("LinkData_cht").length() != 0) {
                    setData(mSharedPreferences.getJSONArray("LinkData_cht"));
                }
            }
        }
    }

    private void createView() {
        rv_recyclerView_emptyView = findViewById(R.id.rv_empty_view);
        tv_empty_content = findViewById(R.id.tv_empty_content);
    }

    private void setData(JSONArray jsonArray) {
        ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.GONE);
        // The row height is 8% of the screen height, truncated. For example, 1920 * 0.08 = 153.6
        // gives 153.
        relatedLinksAdapter = new RelatedLinksAdapter(jsonArray, (int) (screenHeight_int * 0.08), this);
        rv_recyclerView_emptyView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv_recyclerView_emptyView.setAdapter(relatedLinksAdapter);
        // tv_empty_content is registered as the empty view for the list; ApiConnectFinish clears
        // its text on the fallback paths.
        rv_recyclerView_emptyView.setEmptyView(tv_empty_content);
        relatedLinksAdapter.notifyDataSetChanged();
    }

    /**
     * Downloads one icon for the entry at index i of a_temporary_data. setInfo must be called
     * before execute, because onPostExecute uses both fields to find the entry and the cache key.
     */
    private class ImageDownloadTask extends AsyncTask<String, Integer, Bitmap> {
        int i = 0;
        /**
         * "en" selects the English cache; any other value, "cht" in practice, is treated as
         * Chinese.
         */
        String language;

        private void setInfo(int i, String language) {
            this.i = i;
            this.language = language;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String imageUrl = params[0];
            Bitmap bitmap = null;
            try {
                URL url = new URL(imageUrl);
                URLConnection conn = url.openConnection();
                // The bitmap stays null on any network or decode failure; the entry then keeps the
                // empty image set in ApiConnectFinish. The stream is closed either way.
                try (InputStream in = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect; the text is encoded
                // with Base64.DEFAULT, which breaks it into lines.
                result.compress(Bitmap.CompressFormat.PNG, 100, baos);
                String imageString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                try {
                    a_temporary_data.optJSONObject(i).put("image", imageString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The last task of a batch stores the list and, for the Chinese list, starts the English one
            if (i == a_temporary_data.length() - 1) {
                // Example: the Chinese batch ends with count 1 and starts English; the English
                // batch ends with count 2, which marks the download done.
                count++;
                if (language.equals("en")) {
                    if (a_temporary_data_en.length() != 0) {
                        a_temporary_data_en = null;
                    } else {
                        a_temporary_data_en = new JSONArray();
                    }
                    a_temporary_data_en = a_temporary_data;
                    mSharedPreferences.putJSONArray("LinkData_en", a_temporary_data_en);
                } else {
                    if (a_temporary_data_cht.length() != 0) {
                        a_temporary_data_cht = null;
                    } else {
                        a_temporary_data_cht = new JSONArray();
                    }
                    a_temporary_data_cht = a_temporary_data;
                    mSharedPreferences.putJSONArray("LinkData_cht", a_temporary_data_cht);
                    // This passes the English array to downloadImage, which switches
                    // a_temporary_data to it.
                    downloadImage(a_temporary_data_en, "en");
                }
                if (count == 2) {
                    mSharedPreferences.putBoolean("isLinkDownload", true);
                    if (getLanguage().equals("en")) {
                        setData(a_temporary_data_en);
                    } else {
                        setData(a_temporary_data_cht);
                    }
                }
            }
        }
    }

    /**
     * Starts one download per entry of the given array and makes that array the current batch. The
     * language is passed to every task so the last one knows where to store the result.
     */
    private void downloadImage(JSONArray jsonArray, String language) {
        if (a_temporary_data.length() != 0) {
            a_temporary_data = null;
        } else {
            a_temporary_data = new JSONArray();
        }
        // The array is used by reference, so images are written straight into the list passed in.
        // An empty array starts no tasks, so its batch ends here at once, as its last task would.
        a_temporary_data = jsonArray;
        if (a_temporary_data.length() == 0) {
            ImageDownloadTask emptyBatch = new ImageDownloadTask();
            emptyBatch.setInfo(-1, language);
            // setInfo(-1) makes i equal length() - 1, which is -1 for an empty array. The
            // batch-end branch therefore runs once, counting the batch and chaining or showing the
            // list, without any network call.
            emptyBatch.onPostExecute(null);
        }
        for (int i = 0; i < a_temporary_data.length(); i++) {
            ImageDownloadTask imageDownloadTask = new ImageDownloadTask();
            imageDownloadTask.setInfo(i, language);
            // execute() queues each task on AsyncTask's default serial executor, so icons download
            // one after another in index order. Entries without an IconURL pass an empty string,
            // which fails in the task and leaves the image empty.
            imageDownloadTask.execute(jsonArray.optJSONObject(i).optString("IconURL"));
        }
    }

    @Override
    public void onSelect(String url, String app_url_scheme, String Log_id, String messageTitle) {
        // The tap is logged first with the entry's own log id, then the link is opened.
        sendLog(Log_id);
        // A non-empty app_url_scheme goes through the in-app page-change dialog; an empty one
        // opens the URL in whatever app handles ACTION_VIEW.
        if (!app_url_scheme.equals("")) {
            showChangePageDialog(url, app_url_scheme, messageTitle);
        } else {
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(in);
        }
    }

    @Override
    public void ApiConnectFinish(int connectTag, ApiResponseData apiResponseData) {
        // Only replies tagged 4, the links request sent from onCreate, are handled. Any failure at
        // the transport, body or status level falls back to the cached list for the current
        // language.
        if (connectTag == 4) {
            if (apiResponseData.Response_Status.equals("Success")) {
                if (apiResponseData.Response_O.length() != 0) {
                    if (apiResponseData.Response_O.optString("Status").equals("Success")) {
                        // Index 0 of Result is read as the Chinese list and index 1 as the English
                        // list.
                        a_temporary_data_en = apiResponseData.Response_O.optJSONArray("Result").optJSONObject(1).optJSONArray("Info");
                        a_temporary_data_cht = apiResponseData.Response_O.optJSONArray("Result").optJSONObject(0).optJSONArray("Info");
                        // Setting "image" to "" first means every entry has the key even if its
                        // icon download fails or returns nothing.
                        if (a_temporary_data_cht.length() != 0) {
                            for (int i = 0; i < a_temporary_data_cht.length(); i++) {
                                try {
                                    a_temporary_data_cht.optJSONObject(i).put("image", "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (a_temporary_data_en.length() != 0) {
                            for (int i = 0; i < a_temporary_data_en.length(); i++) {
                                try {
                                    a_temporary_data_en.optJSONObject(i).put("image", "");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Only the Chinese batch is started here; the English one is started when
                        // the Chinese batch ends.
                        downloadImage(a_temporary_data_cht, "cht");
                    } else {
                        if (getLanguage().equals("en")) {
                            if (mSharedPreferences.getJSONArray("LinkData_en").length() != 0) {
                                setData(mSharedPreferences.getJSONArray("LinkData_en"));
                            }
                        } else {
                            if (mSharedPreferences.getJSONArray("LinkData_cht").length() != 0) {
                                setData(mSharedPreferences.getJSONArray("LinkData_cht"));
                            }
                        }
                        ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.GONE);
                        // The empty-view text is cleared, so an empty or missing cache leaves a
                        // blank list with the progress bar hidden.
                        tv_empty_content.setText("");
                    }
                } else {
                    if (getLanguage().equals("en")) {
                        if (mSharedPreferences.getJSONArray("LinkData_en").length() != 0) {
                            setData(mSharedPreferences.getJSONArray("LinkData_en"));
                        }
                    } else {
                        if (mSharedPreferences.getJSONArray("LinkData_cht").length() != 0) {
                            setData(mSharedPreferences.getJSONArray("LinkData_cht"));
                        }
                    }
                    ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.GONE);
                    tv_empty_content.setText("");
                }
            } else {
                if (getLanguage().equals("en")) {
                    if (mSharedPreferences.getJSONArray("LinkData_en").length() != 0) {
                        setData(mSharedPreferences.getJSONArray("LinkData_en"));
                    }
                } else {
                    if (mSharedPreferences.getJSONArray("LinkData_cht").length() != 0) {
                        setData(mSharedPreferences.getJSONArray("LinkData_cht"));
                    }
                }
                ((ProgressBar) findViewById(R.id.pb_progress)).setVisibility(View.GONE);
                tv_empty_content.setText("");
            }
        }
    }
}
