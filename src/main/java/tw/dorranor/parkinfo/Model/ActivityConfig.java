/*
 * Holds four display flags for a screen: marquee, back button, favorite and drawer. Each has a
 * plain getter and setter, with no checks on how the flags combine. A new instance shows only the
 * drawer, because showDrawer alone starts true.
 */
package tw.dorranor.parkinfo.Model;

public class ActivityConfig {
    private boolean showMarquee=false;
    private boolean showBack = false;
    private boolean showFavorite =false;
    private boolean showDrawer = true;

    public boolean isShowMarquee() {
        return showMarquee;
    }

    public void setShowMarquee(boolean showMarquee) {
        this.showMarquee = showMarquee;
    }

    public boolean isShowBack() {
        return showBack;
    }

    public void setShowBack(boolean showBack) {
        this.showBack = showBack;
    }

    public boolean isShowFavorite() {
        return showFavorite;
    }

    public void setShowFavorite(boolean showFavorite) {
        this.showFavorite = showFavorite;
    }

    public boolean isShowDrawer() {
        return showDrawer;
    }

    public void setShowDrawer(boolean showDrawer) {
        this.showDrawer = showDrawer;
    }
}
