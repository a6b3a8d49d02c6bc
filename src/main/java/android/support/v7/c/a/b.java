package android.support.v7.c.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a stroke path that morphs from parallel bars (progress 0) into an arrow (progress 1),
 * rotating on the way when spinning is enabled.
 */
public class b extends Drawable {
    // angle of the arrow head bars
    private static final float b = ((float) Math.toRadians(45.0d));
    // arrow head length
    private float c;
    // arrow shaft length
    private float e;
    // bar length
    private float d;
    // offset of the bars at the arrow tip
    private float l;
    // layout direction mode
    private int m;
    // gap between bars
    private float f;
    // whether the bars spin
    private boolean g;
    // intrinsic size
    private final int i;
    private final Paint a;
    private final Path h;
    // animation progress
    private float k_2;
    // whether the rotation is flipped
    private boolean j_2;

    public b(Context context) {
        this.a = new Paint();
        this.h = new Path();
        this.j_2 = false;
        this.m = 2;
        this.a.setStyle(Paint.Style.STROKE);
        this.a.setStrokeJoin(Paint.Join.MITER);
        this.a.setStrokeCap(Paint.Cap.BUTT);
        this.a.setAntiAlias(true);
        // Every attribute must be read before recycle() further down, since the TypedArray is
        // unusable afterwards.
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(null, android.support.v7.appcompat.R.styleable.DrawerArrowToggle, android.support.v7.appcompat.R.attr.drawerArrowStyle, android.support.v7.appcompat.R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        a(obtainStyledAttributes.getColor(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_color, 0));
        a(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_thickness, 0.0f));
        a(obtainStyledAttributes.getBoolean(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_spinBars, true));
        b(Math.round(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0f)));
        this.i = obtainStyledAttributes.getDimensionPixelSize(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_drawableSize, 0);
        this.d = (float) Math.round(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_barLength, 0.0f));
        this.c = (float) Math.round(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0f));
        this.e = obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0f);
        obtainStyledAttributes.recycle();
    }

    public void a(int color) {
        if (color != this.a.getColor()) {
            this.a.setColor(color);
            invalidateSelf();
        }
    }

    public void a(float thickness) {
        if (this.a.getStrokeWidth() != thickness) {
            this.a.setStrokeWidth(thickness);
            // Tip offset is cos(45°) times half the stroke, e.g. thickness 4 gives about 1.41.
            this.l = (float) (Math.cos((double) b) * ((double) (thickness / 2.0f)));
            invalidateSelf();
        }
    }

    public void b(float gap) {
        if (gap != this.f) {
            this.f = gap;
            invalidateSelf();
        }
    }

    public void a(boolean spin) {
        if (this.g != spin) {
            this.g = spin;
            invalidateSelf();
        }
    }

    public void b(boolean flipped) {
        if (this.j_2 != flipped) {
            this.j_2 = flipped;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        boolean flip;
        boolean directionMatches = true;
        Rect bounds = getBounds();
        // m is 2 from the constructor, so the default branch runs. It flips only when getLayoutDirection
        // returns 1. Mode 0 never flips, mode 1 always flips, and mode 3 flips when it returns
        // anything but 0.
        switch (this.m) {
            case 0:
                flip = false;
                break;
            case 1:
                flip = true;
                break;
            case 3:
                if (android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) != 0) {
                    directionMatches = false;
                }
                flip = directionMatches;
                break;
            default:
                if (android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) != 1) {
                    directionMatches = false;
                }
                flip = directionMatches;
                break;
        }
        // Head bar is the diagonal of a c-by-c square, i.e. c times √2; c = 8 gives about 11.31.
        float arrowHeadBarLength = (float) Math.sqrt((double) ((2.0f * this.c) * this.c));
        float barLength = a(this.d, arrowHeadBarLength, this.k_2);
        float shaftLength = a(this.d, this.e, this.k_2);
        float barInset = (float) Math.round(a(0.0f, this.l, this.k_2));
        float angle = a(0.0f, b, this.k_2);
        // Progress 0 to 1 sweeps -180° to 0°, or 0° to 180° when flipped.
        float rotation = a(flip ? 0.0f : -180.0f, flip ? 180.0f : 0.0f, this.k_2);
        float arrowDx = (float) Math.round(Math.cos((double) angle) * ((double) barLength));
        float arrowDy = (float) Math.round(Math.sin((double) angle) * ((double) barLength));
        // The path is rebuilt on every draw, so the previous frame's geometry must be cleared
        // first.
        this.h.rewind();
        // Outer bars start one gap plus one stroke from the centre line and converge to -l at the
        // arrow tip.
        float barY = a(this.f + this.a.getStrokeWidth(), -this.l, this.k_2);
        float startX = -shaftLength / 2.0f;
        this.h.moveTo(((float) barInset) + startX, 0.0f);
        this.h.rLineTo(shaftLength - (2.0f * barInset), 0.0f);
        this.h.moveTo(startX, barY);
        this.h.rLineTo(arrowDx, arrowDy);
        this.h.moveTo(startX, -barY);
        this.h.rLineTo(arrowDx, -arrowDy);
        this.h.close();
        canvas.save();
        float strokeWidth = this.a.getStrokeWidth();
        // Integer division floors the free height to a multiple of 2. With height 24, stroke 2 and
        // gap 3: (24-6-6)/4*2 = 6, plus 3+3, gives 12.
        canvas.translate((float) bounds.centerX(), (float) (((float) (((int) ((((float) bounds.height()) - (3.0f * strokeWidth)) - (2.0f * this.f))) / 4 * 2)) + ((strokeWidth * 1.5d) + this.f)));
        if (this.g) {
            // Spin direction is reversed when exactly one of j_2 and flip is set.
            float spinRotation = ((this.j_2 ^ flip) ? -1 : 1) * rotation;
            canvas.rotate(spinRotation);
        } else if (flip) {
            canvas.rotate(180.0f);
        }
        canvas.drawPath(this.h, this.a);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != this.a.getAlpha()) {
            this.a.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.a.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicHeight() {
        return this.i;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.i;
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the alpha.
        return -3;
    }

    public void c(float progress) {
        if (this.k_2 != progress) {
            this.k_2 = progress;
            invalidateSelf();
        }
    }

    // linear interpolation between start and end
    private static float a(float start, float end, float fraction) {
        // Fraction 0 yields start and 1 yields end, e.g. a(0, 10, 0.25) = 2.5.
        return (end - start) * fraction + start;
    }
}
