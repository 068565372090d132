/*
 * Draws a full-screen tutorial overlay. It fills the canvas with a translucent dark color, cuts a
 * clear hole over targetView whose shape depends on step, and writes that step's description in
 * bold white text near the hole. Drawing happens in an offscreen layer, so the CLEAR mode erases
 * only the overlay color and not the window beneath. The values onDraw reads (target, step, screen
 * size) are set only by the five-argument constructor.
 */
package tw.dorranor.parkinfo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.RequiresApi;

public class MaskView extends View {
    Paint paint = new Paint();
    TextPaint textPaint = new TextPaint();

    View targetView;
    int step;
    int screenHeight_int;
    int screenWidth_int;
    /**
     * A reused buffer that getLocationInWindow fills with the target's x and y on every draw.
     */
    int[] location = new int[2];

    public MaskView(Context context) {
        super(context);
    }

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MaskView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MaskView(Context context, View targetView, int step, int screenWidth_int, int screenHeight_int) {
        super(context);
        this.targetView = targetView;
        this.step = step;
        this.screenHeight_int = screenHeight_int;
        this.screenWidth_int = screenWidth_int;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // The layer is needed so that CLEAR punches through the dim fill alone. restoreToCount at
        // the end composites the layer with its hole back onto the screen.
        int sc = canvas.saveLayer(0.0f, 0.0f, w, h, null, Canvas.ALL_SAVE_FLAG);
        paint.setColor(getContext().getResources().getColor(R.color.color992A2A2A));
        canvas.drawRect(0, 0, w, h, paint);
        // Set after the fill, so the background rect draws normally and every shape drawn with
        // paint after it erases. The text uses textPaint, so it is not affected.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Window coordinates are used directly as canvas coordinates, so the hole lines up with
        // the target only when this view's origin matches the window's.
        targetView.getLocationInWindow(location);
        String description = "";
        // Text size scales with screen width: for example, 1080 / 18.28 gives 59 after the int
        // cast.
        textPaint.setTextSize((int)(screenWidth_int / 18.28));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setColor(getResources().getColor(R.color.colorFFFFFF));
        switch (step) {
            case 0: {
                // The circle is centered on the target, with a radius of the target's width / 1.5.
                // For example, a 90-wide target gets a radius of 60, larger than the target
                // itself.
                canvas.drawCircle(location[0] + targetView.getWidth() / 2, location[1] + targetView.getHeight() / 2, (int)(targetView.getWidth() / 1.5), paint);
                // Moves the text origin half a screen width to the left of the target's left edge
                // and a fifth of the screen height below its top, so the x value can go negative.
                canvas.translate(location[0] - (screenWidth_int / 2), (location[1] + (screenHeight_int / 5)));
                description = getResources().getString(R.string.first_in_app_step_1);
            }
                break;
            case 1: {
                // The hole runs from a third of the target's height above its top to 1.3 times its
                // height below the top. For example, a height of 90 gives top − 30 to top + 117.
                canvas.drawRoundRect(new RectF(location[0], location[1] - targetView.getHeight() / 3, location[0] + targetView.getWidth(), location[1] + (int)(targetView.getHeight() * 1.3)), 10, 10, paint);
                canvas.translate(location[0], (location[1] + (screenHeight_int / 5)));
                description = getResources().getString(R.string.first_in_app_step_2);
            }
                break;
            case 2: {
                canvas.drawRoundRect(new RectF(location[0], location[1], location[0] + targetView.getWidth(), location[1] + targetView.getHeight()), 20, 20, paint);
                // For this step the text goes a fifth of the screen height above the target, not
                // below it.
                canvas.translate(location[0] - (screenWidth_int / 2), (location[1] - (screenHeight_int / 5)));
                description = getResources().getString(R.string.first_in_app_step_3);
            }
                break;
        }
        // Wraps at half the canvas width. For a step outside 0 to 2 the description stays empty,
        // so only the dim overlay is drawn.
        StaticLayout myStaticLayout = new StaticLayout(description, textPaint, canvas.getWidth() / 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        myStaticLayout.draw(canvas);
        // paint is a field reused on every draw, so leaving CLEAR set would make the next frame's
        // background rect erase instead of fill.
        paint.setXfermode(null);
        canvas.restoreToCount(sc);
    }
}
