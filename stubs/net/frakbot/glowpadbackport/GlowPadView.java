// Working replacement for the glow pad library: a drag-to-target lock screen control with a
// central handle and three targets (unlock, camera, call).
package net.frakbot.glowpadbackport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A handle in the middle of the view that the user drags onto one of three targets placed on a
 * ring around it.
 *
 * <p>Geometry (all in view pixels, w = getWidth(), h = getHeight(), m = min(w, h)):
 * <ul>
 *   <li>centre (cx, cy) = (w / 2, h / 2)</li>
 *   <li>ring radius R = 0.75 * m / 2</li>
 *   <li>target i sits at angle a(i) = 0, 90, 180 degrees for i = 0, 1, 2 and its centre is
 *       (cx + R * cos(a), cy - R * sin(a)); so 0 is right of the centre (unlock), 1 is above it
 *       (camera) and 2 is left of it (call)</li>
 *   <li>hit radius H = 0.18 * m: a touch hits the handle or a target when its distance to that
 *       centre is at most H</li>
 * </ul>
 *
 * <p>Touch: ACTION_DOWN within H of the handle (which rests at the centre) grabs it and calls
 * onGrabbedStateChange(this, 0) then onGrabbed(this, 0). ACTION_MOVE moves the handle to the
 * finger, clamped to R from the centre; when the handle comes within H of a target that target
 * is highlighted and the highlight handler receives a Message whose what is the target index.
 * ACTION_UP / ACTION_CANCEL first move the handle to the event position, then, if a target is
 * highlighted, call onTrigger(this, target); in every case onReleased(this, 0) follows and the
 * handle goes back to the centre through reset(true), which ends with onFinishFinalAnimation().
 * The only handle has index 0.
 */
public class GlowPadView extends View {

    /** Called as the handle is grabbed, dragged and released. */
    public interface OnTriggerListener {
        void onGrabbed(View v, int handle);

        void onReleased(View v, int handle);

        void onTrigger(View v, int target);

        void onGrabbedStateChange(View v, int handle);

        void onFinishFinalAnimation();
    }

    private static final float RING_FACTOR = 0.75f;
    private static final float HIT_FACTOR = 0.18f;
    private static final int[] TARGET_ANGLES = {0, 90, 180};
    private static final String[] TARGET_LABELS = {"Unlock", "Camera", "Call"};

    private OnTriggerListener onTriggerListener;
    private Handler hilightHandler;

    private Drawable handleDrawable;
    private int handleWidth;
    private int handleHeight;
    private int pointsMultiplier;

    private boolean grabbed;
    private int activeTarget = -1;
    /** Handle offset from the centre, in pixels. */
    private float handleDx;
    private float handleDy;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GlowPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(Math.max(1f, 1.5f * density));
        ringPaint.setColor(0x40FFFFFF);

        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(0x80FFFFFF);

        targetFillPaint.setStyle(Paint.Style.FILL);

        targetStrokePaint.setStyle(Paint.Style.STROKE);
        targetStrokePaint.setStrokeWidth(Math.max(1f, 2f * density));
        targetStrokePaint.setColor(0xCCFFFFFF);

        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setFakeBoldText(true);

        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(Color.WHITE);

        handleBorderPaint.setStyle(Paint.Style.STROKE);
        handleBorderPaint.setStrokeWidth(Math.max(2f, 4f * density));
        handleBorderPaint.setColor(0x55FFFFFF);
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        onTriggerListener = listener;
    }

    /** The handler is sent a Message with what = target index whenever the handle enters a target. */
    public void setOnHilightedListener(Handler handler) {
        hilightHandler = handler;
    }

    /** Draws the given drawable, sized width x height pixels, as the handle. */
    public void setHandleDrawable(Drawable drawable, int width, int height) {
        handleDrawable = drawable;
        handleWidth = width;
        handleHeight = height;
        invalidate();
    }

    /** Number of small decorative dots drawn on the ring in each gap between two targets. */
    public void setPointsMultiplier(int multiplier) {
        pointsMultiplier = Math.max(0, multiplier);
        invalidate();
    }

    /**
     * Puts the handle back in the centre and clears the grabbed and highlighted state, then calls
     * onFinishFinalAnimation. The return is immediate whether or not animate is set.
     */
    public void reset(boolean animate) {
        grabbed = false;
        activeTarget = -1;
        handleDx = 0f;
        handleDy = 0f;
        invalidate();
        if (onTriggerListener != null) {
            onTriggerListener.onFinishFinalAnimation();
        }
    }

    // ---- geometry ----

    private float minSide() {
        return Math.min(getWidth(), getHeight());
    }

    private float centerX() {
        return getWidth() / 2f;
    }

    private float centerY() {
        return getHeight() / 2f;
    }

    private float ringRadius() {
        return RING_FACTOR * minSide() / 2f;
    }

    private float hitRadius() {
        return HIT_FACTOR * minSide();
    }

    private float targetX(int i) {
        return centerX() + ringRadius() * (float) Math.cos(Math.toRadians(TARGET_ANGLES[i]));
    }

    private float targetY(int i) {
        return centerY() - ringRadius() * (float) Math.sin(Math.toRadians(TARGET_ANGLES[i]));
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Index of the target whose centre is within the hit radius of (x, y), or -1. */
    private int targetAt(float x, float y) {
        float hit = hitRadius();
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < TARGET_ANGLES.length; i++) {
            float d = distance(x, y, targetX(i), targetY(i));
            if (d <= hit && d < bestDistance) {
                best = i;
                bestDistance = d;
            }
        }
        return best;
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (distance(event.getX(), event.getY(), centerX() + handleDx, centerY() + handleDy)
                        > hitRadius()) {
                    return false;
                }
                grabbed = true;
                activeTarget = -1;
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (onTriggerListener != null) {
                    onTriggerListener.onGrabbedStateChange(this, 0);
                    onTriggerListener.onGrabbed(this, 0);
                }
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!grabbed) {
                    return false;
                }
                moveHandleTo(event.getX(), event.getY());
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!grabbed) {
                    return false;
                }
                moveHandleTo(event.getX(), event.getY());
                int target = activeTarget;
                if (target >= 0 && onTriggerListener != null) {
                    onTriggerListener.onTrigger(this, target);
                }
                if (onTriggerListener != null) {
                    onTriggerListener.onReleased(this, 0);
                }
                ViewParent p = getParent();
                if (p != null) {
                    p.requestDisallowInterceptTouchEvent(false);
                }
                // The library waits for its return animation; here the handle snaps back and
                // onFinishFinalAnimation runs before onTouchEvent returns.
                reset(true);
                return true;

            default:
                return grabbed;
        }
    }

    private void moveHandleTo(float x, float y) {
        float dx = x - centerX();
        float dy = y - centerY();
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        float ring = ringRadius();
        if (length > ring && length > 0f) {
            dx = dx * ring / length;
            dy = dy * ring / length;
        }
        handleDx = dx;
        handleDy = dy;

        int target = targetAt(centerX() + dx, centerY() + dy);
        if (target != activeTarget) {
            activeTarget = target;
            if (target >= 0 && hilightHandler != null) {
                hilightHandler.sendMessage(Message.obtain(hilightHandler, target));
            }
        }
        invalidate();
    }

    // ---- measuring and drawing ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = (int) (300 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(Math.max(fallback, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(fallback, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float cx = centerX();
        float cy = centerY();
        float ring = ringRadius();
        float hit = hitRadius();
        float targetRadius = hit * 0.8f;

        // Faint ring.
        canvas.drawCircle(cx, cy, ring, ringPaint);

        // Decorative dots: pointsMultiplier dots spread evenly in each gap between neighbouring
        // targets going round the ring (0..90, 90..180 and 180..360 degrees).
        if (pointsMultiplier > 0) {
            float dotRadius = Math.max(1.5f, minSide() * 0.006f);
            for (int i = 0; i < TARGET_ANGLES.length; i++) {
                float start = TARGET_ANGLES[i];
                float end = i + 1 < TARGET_ANGLES.length ? TARGET_ANGLES[i + 1] : TARGET_ANGLES[0] + 360f;
                for (int k = 1; k <= pointsMultiplier; k++) {
                    double angle = Math.toRadians(start + (end - start) * k / (pointsMultiplier + 1));
                    canvas.drawCircle(cx + ring * (float) Math.cos(angle),
                            cy - ring * (float) Math.sin(angle), dotRadius, dotPaint);
                }
            }
        }

        // Targets with their labels.
        labelPaint.setTextSize(Math.max(8f, targetRadius * 0.42f));
        for (int i = 0; i < TARGET_ANGLES.length; i++) {
            float tx = targetX(i);
            float ty = targetY(i);
            boolean highlighted = i == activeTarget;
            targetFillPaint.setColor(highlighted ? 0xDDFFFFFF : 0x33FFFFFF);
            canvas.drawCircle(tx, ty, targetRadius, targetFillPaint);
            canvas.drawCircle(tx, ty, targetRadius, targetStrokePaint);
            if (highlighted) {
                labelPaint.setColor(0xFF222222);
                labelPaint.clearShadowLayer();
            } else {
                labelPaint.setColor(Color.WHITE);
                labelPaint.setShadowLayer(3f, 0f, 1f, 0xAA000000);
            }
            Paint.FontMetrics fm = labelPaint.getFontMetrics();
            float baseline = ty - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(TARGET_LABELS[i], tx, baseline, labelPaint);
        }

        // Handle.
        float hx = cx + handleDx;
        float hy = cy + handleDy;
        if (handleDrawable != null) {
            int w = handleWidth > 0 ? handleWidth : handleDrawable.getIntrinsicWidth();
            int h = handleHeight > 0 ? handleHeight : handleDrawable.getIntrinsicHeight();
            if (w <= 0 || h <= 0) {
                w = (int) (2 * targetRadius);
                h = w;
            }
            int left = Math.round(hx - w / 2f);
            int top = Math.round(hy - h / 2f);
            handleDrawable.setBounds(left, top, left + w, top + h);
            handleDrawable.draw(canvas);
        } else {
            float radius = hit * 0.6f;
            canvas.drawCircle(hx, hy, radius + handleBorderPaint.getStrokeWidth() / 2f, handleBorderPaint);
            canvas.drawCircle(hx, hy, radius, handlePaint);
        }
        if (grabbed) {
            canvas.drawCircle(hx, hy, hit, ringPaint);
        }
    }
}
