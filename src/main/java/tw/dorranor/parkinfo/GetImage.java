/*
 * Downloads one image from the URL given to execute and reports it on the main thread through
 * ApiConnectInterFace.ApiConnectMain, tagged with the code passed to the constructor. The response
 * carries status "Success" with the bitmap, or "error" with a null bitmap.
 */
package tw.dorranor.parkinfo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

public class GetImage extends AsyncTask<String,Integer,Bitmap> {

    private int msg = 0;
    private ApiConnectInterFace apiConnectInterFace;

    public GetImage(int msg,ApiConnectInterFace apiConnectInterFace){
       this.msg = msg;
       this.apiConnectInterFace = apiConnectInterFace;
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
        // Only params[0] is read; with no arguments, this index fails before the try.
        String imgUrl = params[0];
        try {
            URL url = new URL(imgUrl);
            // Open a stream from the URL
            try (InputStream inputStream = url.openConnection().getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                return bitmap;
            }
        }catch (Exception e){
            // Bad URLs, network errors and decode failures are printed here and become null, which
            // is reported below as "error".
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
        if (bitmap != null) {
            sendResponseData("Success",bitmap);

        }else {
            sendResponseData("error",null);
        }

    }

    private void sendResponseData(String message,Bitmap bitmap){
        ApiResponseData apiResponseData = new ApiResponseData();
        apiResponseData.Response_Status = message;
        apiResponseData.bitmap = bitmap;
        // Only ApiConnectMain is called; this task never uses ApiConnectFinish.
        apiConnectInterFace.ApiConnectMain(msg,apiResponseData);
    }

}
