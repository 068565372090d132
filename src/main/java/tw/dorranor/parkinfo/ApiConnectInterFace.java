/*
 * Callback pair that receives an API request code together with its response data.
 */
package tw.dorranor.parkinfo;

public interface ApiConnectInterFace {
    public void ApiConnectMain(int API_Code , ApiResponseData apiResponseData);
    public void ApiConnectFinish(int API_Code , ApiResponseData apiResponseData);
}
