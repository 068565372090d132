/*
 * Downloads one image per task and stores it as Base64 text of a PNG under the "image" key of one
 * object in a JSON array shared with the caller. setInfo must run before execute so the array,
 * index, language and callback are set. When the task holding the array's last index finishes, it
 * passes the array and language to DownloadImageInterface.DataCallBack.
 */
package tw.dorranor.parkinfo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;

public class DownloadImage extends AsyncTask<String,Integer,Bitmap> {

    private JSONArray jsonArray = new JSONArray();
    private DownloadImageInterface downloadImageInterface;
    private int position = 0;
    private String language;

    public void setInfo(JSONArray jsonArray,int position,String language,DownloadImageInterface downloadImageInterface){
        this.jsonArray = jsonArray;
        this.position = position;
        this.language = language;
        this.downloadImageInterface = downloadImageInterface;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * 執行下載圖片
     * @param params 網址
     * @return 圖片
     */
    @Override
    protected Bitmap doInBackground(String... params) {
        String imgUrl = params[0];
        try {
            URL url = new URL(imgUrl);
            // Open a stream from the URL
            try (InputStream inputStream = url.openConnection().getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                return bitmap;
            }
        }catch (Exception e){
            // Bad URLs and network or decode failures end here, and the task delivers null.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        String encodedImage = "";
        // A null bitmap leaves the entry without an "image" key, but the callback check below
        // still runs.
        if (bitmap != null){
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream .toByteArray();
            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

            try{
                // optJSONObject gives null when the index holds no object; the exception that
                // follows is caught and printed here.
                jsonArray.optJSONObject(position).put("image",encodedImage);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Only the task given the final index reports, e.g. index 4 of a five-entry array; tasks
        // with other indexes only write their own entry.
        if (position == jsonArray.length() - 1){
            downloadImageInterface.DataCallBack(jsonArray,language);
        }
    }

    public interface  DownloadImageInterface{
        public void DataCallBack(JSONArray parkList, String language);
    }


}
