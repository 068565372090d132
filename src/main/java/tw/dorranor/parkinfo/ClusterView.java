/*
 * Draws a map cluster marker as a filled disc in the given colour with a white disc inside it,
 * then writes the cluster's item count in bold dark text on top. Every size and position is a
 * fraction of the screen width or height passed in, so the marker scales with the screen.
 */
package tw.dorranor.parkinfo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.google.maps.android.clustering.Cluster;

import tw.dorranor.parkinfo.Activity.ParkInfo;

public class ClusterView extends View {
    private Cluster<ParkInfo.MyItem> mCluster;
    RectF rectF;
    RectF whiteCircle;
    Paint p = new Paint();
    protected int screenWidth_int;
    protected int screenHeight_int;
    private int mcolor;

    public ClusterView(Context context, Cluster<ParkInfo.MyItem> cluster, int screenWidth_int, int screenHeight_int, int mcolor) {
        super(context);
        mCluster = cluster;
        // On a 1080x1920 screen the outer disc's bounds run from 0,0 to 150,150 and the white
        // disc's from 15,15 to 135,135, which leaves a 15 pixel coloured ring; integer division
        // truncates the smaller fractions.
        rectF = new RectF(0, 0, (int)(screenWidth_int / 7.2), (int)(screenHeight_int / 12.8));
        whiteCircle = new RectF(screenWidth_int / 72, screenHeight_int / 128, screenWidth_int / 8, (int)(screenHeight_int / 14.22));
        this.screenWidth_int = screenWidth_int;
        this.screenHeight_int = screenHeight_int;
        this.mcolor = mcolor;
    }

    /**
     * draw function
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /**outer circle in cluster color*/
        p.setColor(mcolor);
        canvas.drawArc(rectF, 0f, 360f,true, p);

        /**white circle*/
        p.setColor(Color.WHITE);
        canvas.drawArc(whiteCircle, 0f, 360f, true, p);

        p.setTextSize(screenWidth_int / 18);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setColor(getResources().getColor(R.color.color333333));

        // Counts of 10 or more start further left to make room for the extra digits: on a
        // 1080-wide screen x is 40 rather than 59, and the baseline y is 96 on a 1920-high screen.
        if(mCluster.getSize() >= 10){
            canvas.drawText(String.valueOf(mCluster.getSize()), screenWidth_int / 27, screenHeight_int / 20, p);
        }else {
            canvas.drawText(String.valueOf(mCluster.getSize()), (int)(screenWidth_int / 18.3), screenHeight_int / 20, p);
        }
    }
}
