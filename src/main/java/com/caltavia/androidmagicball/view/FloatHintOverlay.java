/*
 * Dims the activity's content with a full-screen translucent layer that stays transparent over one
 * target view, then places a hint view above or below that target with fade and slide animations.
 * showFor checks the target and stores it with the hint view, running show at once or after the
 * parent's pending layout pass. show cuts the hole at the target's window position, positions and
 * attaches the hint, adds the overlay to the android.R.id.content view and fades it in, after
 * which the hint slides in. A click on the overlay or a call to close fades both out, and
 * removeSelf detaches the overlay and notifies the listener.
 */
package com.caltavia.androidmagicball.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Util class to show overlay with message above / under some field
 */
public class FloatHintOverlay extends FrameLayout {

    /**
     * Fills its bounds with one color except the rectangle set through setHoleRect. show passes
     * window coordinates, and the overlay's offset makes them line up with its own drawing space.
     */
    public static class ColorDrawableWithHole extends ColorDrawable {
        private final Paint paint;
        private final int color;
        /**
         * Both rectangles and the path are reused on every draw instead of being allocated per
         * frame.
         */
        private RectF _rectf = new RectF();
        private RectF holeRect = new RectF();
        private final Path path;

        public ColorDrawableWithHole(int color) {
            this.color = color;
            path = new Path();
            paint = new Paint();
        }

        public void setHoleRect(Rect rect) {
            holeRect.set(rect);
        }

        @Override
        public void draw(Canvas canvas) {
            paint.setColor(color);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // The path is reset first so rectangles from earlier draws do not pile up; it then
            // holds the full bounds and the hole, both counter-clockwise.
            path.reset();
            _rectf.set(getBounds());
            path.addRect(_rectf, Path.Direction.CCW);
            path.close();
            path.addRect(holeRect, Path.Direction.CCW);
            path.close();
            // even-odd fill leaves the hole rect transparent
            path.setFillType(Path.FillType.EVEN_ODD);
            canvas.drawPath(path, paint);


        }

        /**
         * Ignores its argument, so the drawn color is always the one passed to the constructor.
         */
        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter cf) {

        }

        /**
         * Translucent because the fill is semi-transparent and the hole is fully transparent.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

    }

    /**
     * Black with alpha 200 out of 255, about 78% opaque.
     */
    private static final int DEFAULT_COLOR = Color.argb(200, 0x0, 0x0, 0x0);

    private Activity activity;
    private View target;
    private View toolTipView;
    private Listener listener;

    /**
     * Default logic for click on overlay (closes overlay)
     */
    private View.OnClickListener defaultOnClickListener = new View.OnClickListener() {
        // Setting this listener makes the overlay clickable, so taps land on the overlay rather
        // than on views under it, and each tap starts an animated close.
        @Override
        public void onClick(View view) {
            close(false);
        }
    };

    /**
     * @param activity host activity whose content view receives the overlay
     */
    public FloatHintOverlay(Activity activity) {
        super(activity);
        this.activity = activity;

        init();
    }

    private void init() {
        setBackground(new ColorDrawableWithHole(DEFAULT_COLOR));

        setOnClickListener(defaultOnClickListener);
    }

    /**
     * @param view on top of which we should overlay
     * @param tipView hint text view
     * @param tipPosition Gravity.TOP to place the hint above the view, otherwise it goes below
     * @return this overlay
     */
    public FloatHintOverlay showFor(View view,
                                    View tipView,
                                    int tipPosition /*one of Gravity.BOTTOM or Gravity.TOP*/) {
        // The target must already sit in a ViewGroup, because its parent's layout state and tree
        // observer are used below.
        if ((view == null) || (view.getParent() == null) || !(view.getParent() instanceof ViewGroup)) {
            throw new IllegalStateException("Target not defined or it not in layout");
        }

        target = view;
        toolTipView = tipView;
        final ViewGroup parent = (ViewGroup) view.getParent();
        // While a layout is pending, the target's position and size may be stale. The listener
        // removes itself before calling show, so show runs only once per showFor.
        if (parent.isLayoutRequested()) {
            parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    show(tipPosition);
                }
            });
        } else {
            show(tipPosition);
        }

        return this;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void show(final int tipPosition) {
        final int[] xy = new int[2];
        // Window coordinates of the target's top-left corner; they feed both the hole rectangle
        // and the hint position.
        target.getLocationInWindow(xy);
        int targetX = xy[0];
        int targetY = xy[1];

        if (getBackground() instanceof ColorDrawableWithHole) {
            ColorDrawableWithHole drawable = (ColorDrawableWithHole) getBackground();
            drawable.setHoleRect(new Rect(targetX, targetY, targetX + target.getWidth(), targetY + target.getHeight()));
        }

        // From Lollipop on, the view draws in a hardware layer; from Honeycomb up to Lollipop, in
        // a software layer. Below Honeycomb no layer type is set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
        final LayoutParams rootParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        ViewGroup contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);

        contentView.getLocationOnScreen(xy);

        // The negative top margin moves the overlay up by the content view's screen Y. Example:
        // with content at screen y 75, the overlay starts 75 px above it, so a target at window y
        // 300 lines up with overlay y 300 when the window and screen origins match.
        rootParams.setMargins(0, -xy[1], 0, 0);
        // The hint is attached while still invisible, so it is already a child when the overlay
        // appears.
        attachToolTipView(toolTipView, tipPosition, targetX, targetY, target.getWidth(), target.getHeight(), contentView.getWidth());

        contentView.addView(this, rootParams);

        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(300l);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The hint only starts animating after the 300 ms overlay fade-in ends, so the two
                // animations run one after the other.
                animateToolTipAppearing(toolTipView);
                clearAnimation();
            }
        });
        startAnimation(animation);
    }

    private void animateToolTipAppearing(View pointerView) {
        pointerView.setVisibility(VISIBLE);
        AnimationSet animation = new AnimationSet(true);
        animation.setDuration(300l);
        animation.setInterpolator(new DecelerateInterpolator());
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        animation.addAnimation(alphaAnimation);
        // Slides the hint up from half its own height below its place while it fades in.
        final TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
        animation.addAnimation(translateAnimation);
        pointerView.startAnimation(animation);
    }

    private void animateToolTipDisAppearing() {
        AnimationSet animation = new AnimationSet(true);
        animation.setDuration(300l);
        animation.setInterpolator(new AccelerateInterpolator());
        final AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        animation.addAnimation(alphaAnimation);
        // The reverse of the entrance: the hint fades out while sliding down by half its height.
        final TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.addAnimation(translateAnimation);
        toolTipView.startAnimation(animation);
    }

    private void attachToolTipView(View toolTipView,
                                   int tipPosition,
                                   int targetX,
                                   int targetY,
                                   int targetWidth,
                                   int targetHeight,
                                   int containerWidth) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Centers the hint on the target and keeps a margin from the edges. Example at density 2:
        // margin 20, aimPadding 30. A target at x 1000 with width 0 and a hint 300 wide gives xAim
        // 850; 850+300+20 is more than a 1080 container, so xAim becomes 760. With TOP, targetY
        // 500 and hint height 100, yAim is 500-100-30 = 370.
        final int centerX = targetX + (targetWidth / 2);
        final int aimPadding = (int) dipToPixels(activity, 15);
        int yAim;
        int margin = (int) dipToPixels(activity, 10);
        toolTipView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        if (tipPosition == Gravity.TOP) {
            yAim = targetY - toolTipView.getMeasuredHeight() - aimPadding;
        } else {
            yAim = targetY + targetHeight + aimPadding;
        }

        int xAim = centerX - (toolTipView.getMeasuredWidth() / 2);

        if (xAim < margin) {
            xAim = margin;
        }

        // The right clamp runs after the left one, so a hint wider than the container minus both
        // margins ends up left of the margin, possibly at a negative x.
        if ((xAim + toolTipView.getMeasuredWidth() + margin) > containerWidth) {
            xAim = containerWidth - toolTipView.getMeasuredWidth() - margin;
        }

        lp.setMargins(xAim, yAim, 0, 0);
        // Kept invisible until animateToolTipAppearing makes it visible.
        toolTipView.setVisibility(INVISIBLE);
        addView(toolTipView, lp);
    }

    /**
     * @param immediately whether overlay must disappear immediately
     */
    public void close(boolean immediately) {
        // isShown is false when the overlay is not attached or an ancestor is hidden, so calling
        // close before show or after removal does nothing.
        if (!isShown()) {
            return;
        }

        if (immediately) {
            removeSelf();
            return;
        }

        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(300l);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The overlay is removed only when its fade-out ends; the hint's 300 ms animation
                // runs alongside it.
                removeSelf();
            }
        });
        startAnimation(alphaAnimation);
        animateToolTipDisAppearing();
    }

    private void removeSelf() {
        // The same content view that show added the overlay to; removeSelf is the only place the
        // listener gets notified, whether the close was immediate or animated.
        ViewGroup contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);

        contentView.removeView(this);

        if (listener != null) {
            listener.onOverlayDissappear(this);
        }
    }

    public FloatHintOverlay setListener(Listener listener) {
        this.listener = listener;

        return this;
    }

    /**
     * Convert dips to pixels
     * @param context context used to read display metrics
     * @param dips value in dips
     * @return value in pixels
     */
    public static float dipToPixels(Context context, float dips) {
        // Scales by the display density, for example 15 dp at density 2.0 gives 30 px; callers
        // cast the result to int, which drops any fraction.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
    }

    /**
     * Example hint view
     */
    public static class SimpleToolTip extends TextView {

        /**
         * setTextSize with one argument reads this value as scaled pixels, while the padding below
         * is converted from dp.
         */
        private static final float DEFAULT_TEXT_SIZE = 18f;
        /**
         * Opaque ARGB values: the top byte 0xff gives full alpha.
         */
        private static final int DEFAULT_BACKGROUND_COLOR = 0xff9e94f2;
        private static final int DEFAULT_TEXT_COLOR = 0xffffffff;
        private static final float DEFAULT_PADDING = 18f;

        public SimpleToolTip(Context context, String title) {
            super(context);
            setBackgroundColor(DEFAULT_BACKGROUND_COLOR);
            setTextColor(DEFAULT_TEXT_COLOR);
            setText(title);
            setTextSize(DEFAULT_TEXT_SIZE);
            int padding = (int) dipToPixels(context, DEFAULT_PADDING);
            setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * Called once per removeSelf, after the overlay has been removed from the content view.
     */
    public interface Listener {
        void onOverlayDissappear(FloatHintOverlay overlay);
    }
}
