/*
 * Plain data holder for one news item: an id, a title and a start time. All three are kept as
 * strings exactly as set, with no parsing or checks.
 */
package tw.dorranor.parkinfo.Model;

public class MarqueeModel {

    private String NewsId;
    private String NewsTitle;
    private String StartTime;

    public String getNewsId() {
        return NewsId;
    }

    public void setNewsId(String NewsId) {
        this.NewsId = NewsId;
    }

    public String getNewsTitle() {
        return NewsTitle;
    }

    public void setNewsTitle(String NewsTitle) {
        this.NewsTitle = NewsTitle;
    }

    public String getStartTime() {
        return StartTime;
    }

    public void setStartTime(String StartTime) {
        this.StartTime = StartTime;
    }
}
