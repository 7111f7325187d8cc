// Working replacement for the CircleProgressView library: a ring filled to value/max. A faint
// translucent white track is drawn full circle and a white arc starts at the top, sweeping
// 360 * value / max degrees clockwise. setValueAnimated() moves from the current value to the new
// one over about 900 ms.
package at.grabner.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class CircleProgressView extends View {

    private static final long ANIMATION_DURATION_MS = 900;
    private static final float STROKE_FRACTION = 0.08f;
    private static final int DEFAULT_SIZE_DP = 100;
    private static final int TRACK_COLOR = Color.argb(77, 255, 255, 255);
    private static final int ARC_COLOR = Color.WHITE;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private float maxValue = 100f;
    private float value = 0f;
    private ValueAnimator animator;

    /**
     * The attrs are passed only to View, and none of the ring's own XML attributes are read, so a
     * max value or colours set in layout XML have no effect here, unlike the public library, which
     * reads its styled attributes in this constructor.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(TRACK_COLOR);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ARC_COLOR);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue > 0f ? maxValue : 0f;
        value = clamp(value);
        invalidate();
    }

    /** Sets the value at once, stopping any running animation. */
    public void setValue(float newValue) {
        cancelAnimation();
        value = clamp(newValue);
        invalidate();
    }

    /** Animates from the value shown now to the new value. */
    public void setValueAnimated(float newValue) {
        cancelAnimation();
        float target = clamp(newValue);
        if (target == value) {
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(value, target);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = clamp((Float) animation.getAnimatedValue());
                invalidate();
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    private float clamp(float v) {
        if (Float.isNaN(v) || v < 0f) {
            return 0f;
        }
        return v > maxValue ? maxValue : v;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Jump to the end value so the ring is not left part-way when the view comes back.
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.end();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_SIZE_DP, getResources().getDisplayMetrics()));
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec),
                resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float side = Math.min(width, height);
        if (side <= 0f) {
            return;
        }
        float stroke = side * STROKE_FRACTION;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);

        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float radius = (side - stroke) / 2f;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawOval(arcBounds, trackPaint);
        if (maxValue > 0f && value > 0f) {
            float sweep = 360f * value / maxValue;
            canvas.drawArc(arcBounds, -90f, sweep, false, arcPaint);
        }
    }
}
