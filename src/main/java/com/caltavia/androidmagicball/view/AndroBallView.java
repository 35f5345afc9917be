package com.caltavia.androidmagicball.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.caltavia.androidmagicball.R;
import com.caltavia.androidmagicball.utilities.AndroidHelper;
import com.caltavia.androidmagicball.utilities.PhrasePlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Androball view. This class draws androball with text to it.
 * This class animated smooth eyes clipping by itself and have callback for processing tummy touches.
 */
public class AndroBallView extends View implements PhrasePlayer.AmplifyListener {

    /**
     * Enum that represents different types of eyes styles
     */
    public enum EyesStyle {
        NORMAL, //normal eyes
        XEYE, //eyes with crossed pupils (cartoon's X eye)
        HAPPY, //happy eyes
        CLIPPED, //closed eyes, used for blinking
        WINK //winking eyes
    }

    /** Text that will be draw on androball */
    private String text = "";

    /** Rectangle that the view be drawn into */
    private Rect dstRect = new Rect();
    /** Client's rectangle from which all things that should be drawn will be scaled, translated and clipped */
    private Rect bufferClientRect = new Rect(0, 0, 480, 709);
    /** Rectangle of the whole view */
    private Rect controlRect = new Rect();
    /** Rectangle in which text will be drawn */
    private Rect textRect = new Rect(142, 305, 333, 530);
    /** List of text lines that were split according to their width */
    private ArrayList<String> textLines = new ArrayList<>();
    /** Paint for drawing things */
    private Paint paint;
    /** Amplify value. Amplify sets by recording data and lifts the androball head. */
    private float amplify;

    /**
     * Chooses which eye bitmap drawBall draws; the blink callback switches it between NORMAL and
     * CLIPPED.
     */
    private EyesStyle eyesStyle = EyesStyle.NORMAL;

    /** here are stored bitmaps that will be drawn at the screen */
    private Bitmap bBody, bHead, bEyes, bEyesX, bEyesHappy, bEyesClipped, bEyesWink, bBallBkg, bNewYearBag, bNewYearHat, bHelloweenHat;
    private Bitmap bStar;
    private Handler handler = new Handler();
    private boolean animationActive = false;

    private OnAndroidClickListener listener;

    public AndroBallView(Context context) {
        super(context);
        init();
    }

    public AndroBallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Loads bitmaps (with seasonal decorations) and creates particles.
     */
    private void init() {
        paint = new Paint();
        paint.setTextSize(25);
        paint.setTextAlign(Paint.Align.CENTER);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Unscaled decoding at density 160 keeps bitmaps at their pixel size, so the fixed offsets
        // in drawBall line up.
        options.inScaled = false;
        options.inDensity = 160;
        options.inTargetDensity = 160;
        bBody = BitmapFactory.decodeResource(getResources(), R.drawable.andro_body, options);
        bHead = BitmapFactory.decodeResource(getResources(), R.drawable.andro_head, options);
        bEyes = BitmapFactory.decodeResource(getResources(), R.drawable.andro_eyes, options);
        bEyesX = BitmapFactory.decodeResource(getResources(), R.drawable.andro_eyesx, options);
        bEyesHappy = BitmapFactory.decodeResource(getResources(), R.drawable.andro_eyeshappy, options);
        bEyesClipped = BitmapFactory.decodeResource(getResources(), R.drawable.andro_eyes_clipped, options);
        bEyesWink = BitmapFactory.decodeResource(getResources(), R.drawable.andro_eyes_wink, options);

        Calendar c = Calendar.getInstance();

        // New-year look runs all of December and January 1 to 4. Halloween look runs October 26 to
        // 31.
        boolean isNewYearTime = (c.get(Calendar.MONTH) == Calendar.DECEMBER) || (c.get(Calendar.MONTH) == Calendar.JANUARY && c.get(Calendar.DATE) < 5);
        boolean isHalloweenTime = (c.get(Calendar.MONTH) == Calendar.OCTOBER) && (c.get(Calendar.DATE) > 25);

        if (isNewYearTime) {
            bNewYearHat = BitmapFactory.decodeResource(getResources(), R.drawable.andro_new_year_hat, options);
            bNewYearBag = BitmapFactory.decodeResource(getResources(), R.drawable.andro_bag_new_year, options);
            // Particle bitmaps are decoded without these options; their size only sets each
            // particle's drawing rectangle.
            bStar = BitmapFactory.decodeResource(getResources(), R.drawable.snow);
            // Snowflakes fall down; stars and ghosts rise.
            particlesDirectionDown = true;
            // Shifts head, eyes, body and text down to leave room for the hat: 80 for the new-year
            // hat, 40 otherwise.
            hatYAbjustment = 80;
        } else if (isHalloweenTime) {
            bHelloweenHat = BitmapFactory.decodeResource(getResources(), R.drawable.andro_pumpkin_hat, options);
            bBallBkg = BitmapFactory.decodeResource(getResources(), R.drawable.andro_ball_bkg, options);
            bStar = BitmapFactory.decodeResource(getResources(), R.drawable.ghost);
            hatYAbjustment = 40;
        } else {
            bBallBkg = BitmapFactory.decodeResource(getResources(), R.drawable.andro_ball_bkg, options);
            bStar = BitmapFactory.decodeResource(getResources(), R.drawable.ic_star_yellow_700_36dp);
            hatYAbjustment = 40;
        }

        // Particles get their scale and phase here; onSizeChanged places them once the view size
        // is known.
        for (int i = 0; i < STAR_COUNT; ++i) {
            stars.add(new Star());
        }
    }

    /**
     * We have to recalculate all coordinates for onDraw when size changed.
     *
     * @param w width
     * @param h height
     * @param oldw old width
     * @param oldh old height
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        controlRect.set(0, 0, w, h);

        // Fits the 480x709 client rect into the view, centered. Example: 1080x1920 takes the else
        // branch, heightScaled = 709 * 1080 / 480 = 1595, top = (1920 - 1595) / 2 = 162.
        if ((float) w / h > (float) bufferClientRect.width() / bufferClientRect.height()) {
            int widthScaled = bufferClientRect.width() * h / bufferClientRect.height();
            dstRect.left = (w - widthScaled) / 2;
            dstRect.top = 0;
            dstRect.right = dstRect.left + widthScaled;
            dstRect.bottom = h;
        } else {
            int heightScaled = bufferClientRect.height() * w / bufferClientRect.width();
            dstRect.left = 0;
            dstRect.top = (h - heightScaled) / 2;
            dstRect.right = w;
            dstRect.bottom = dstRect.top + heightScaled;
        }

        for (int i = 0; i < STAR_COUNT; ++i) {
            Star star = stars.get(i);
            star.pos.x = random.nextFloat() * w + bStar.getWidth() / 2;
            star.pos.y = random.nextFloat() * h;
            // Negative, so particles move up by default; full-scale particles move 50 dp per
            // second, smaller ones slower.
            star.speed.y = -star.scale * AndroidHelper.DIP2Pixel(getContext(), 50);
        }
    }

    /**
     * Processes touch in tummy
     *
     * @param event motion event
     * @return true, if consumed
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touch is mapped to client coordinates. Example with dstRect (0,162,1080,1757):
                // touch (540, 900) maps to (240, 328), which is inside textRect.
                if (textRect.contains(recalcXTouchCoord(event.getX()), recalcYTouchCoord(event.getY()))) {
                    if (listener != null) {
                        listener.onTummyClick();
                    }
                }
                break;
            default:
                return super.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    /**
     * Coords recalculation.
     *
     * @param _x x coord in parent's class
     * @return x coord in client's bound
     */
    private int recalcXTouchCoord(float _x) {
        return (int) ((_x - dstRect.left) * bufferClientRect.width() / dstRect.width());
    }

    private int recalcYTouchCoord(float _y) {
        return (int) ((_y - dstRect.top) * bufferClientRect.height() / dstRect.height());
    }


    private void drawBall(Canvas c) {
        // Amplify lifts head, eyes and hat by 150 client pixels per unit; the body stays in place.
        float amplifyDiff = amplify * -150.0f;
        //first draw head
        c.drawBitmap(bHead, -1, 10 + hatYAbjustment + amplifyDiff, paint);
        Bitmap eyesBmp;

        switch (eyesStyle) {
            case XEYE:
                eyesBmp = bEyesX;
                break;
            case HAPPY:
                eyesBmp = bEyesHappy;
                break;
            case CLIPPED:
                eyesBmp = bEyesClipped;
                break;
            case WINK:
                eyesBmp = bEyesWink;
                break;
            case NORMAL:
            default:
                eyesBmp = bEyes;
                break;
        }

        c.drawBitmap(eyesBmp, 114, 124 + hatYAbjustment + amplifyDiff, paint); //then draw eyes
        // Draw order matters. The bag and text go over the body, while the ball background and
        // text are drawn first and the body covers their edges.
        if (bNewYearBag != null) {
            c.drawBitmap(bBody, -1, 225 + hatYAbjustment, paint); //draw body
            c.drawBitmap(bNewYearBag, 56, 228 + hatYAbjustment, paint);
            drawTextToTextRect(c, textLines, textRect, Color.WHITE);
        } else {
            c.drawBitmap(bBallBkg, 120, 284 + hatYAbjustment, paint);
            drawTextToTextRect(c, textLines, textRect, Color.WHITE);
            c.drawBitmap(bBody, -1, 225 + hatYAbjustment, paint); //draw body

        }

        // Hats are drawn last so they sit over the head; they are not shifted by hatYAbjustment.
        if (bNewYearHat != null) {
            c.drawBitmap(bNewYearHat, 39, 55 + amplifyDiff, paint);
        } else if (bHelloweenHat != null) {
            c.drawBitmap(bHelloweenHat, 0, 90 + amplifyDiff, paint);
        }

    }


    /**
     * Overridden onDraw
     *
     * @param canvas canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        long deltaTimeMs = now - lastDrawTime;

        // Gaps over 500 ms, such as after a pause, advance nothing, so particles don't jump.
        if (deltaTimeMs > 500) {
            deltaTimeMs = 0;
        }

        int bgColor = Color.rgb(124, 77, 255);
        canvas.drawColor(bgColor);

        //draw particles
        for (int i = 0; i < stars.size(); ++i) {
            Star star = stars.get(i);
            // One full alpha cycle per second.
            star.alphaPhase += 2 * Math.PI * deltaTimeMs / 1000.0;

            //alpha pulses between the star's full alpha and half of it
            float starAlpha = 255.0f * star.scale;
            // Alpha pulses between full and half of 255 * scale. Example: scale 0.5 gives about
            // 127 down to 63.
            double alphaScale = (Math.sin(star.alphaPhase) + 1.0) / 2.0;
            paint.setAlpha((int) (starAlpha - alphaScale * starAlpha * 0.5));

            // Used as half-sizes, so each particle is drawn at twice its bitmap size times its
            // scale.
            int halfWidth = (int) (bStar.getWidth() * star.scale);
            int halfHeight = (int) (bStar.getHeight() * star.scale);
            tmpRct1.set((int) star.pos.x - halfWidth, (int) star.pos.y - halfHeight, (int) star.pos.x + halfWidth, (int) star.pos.y + halfHeight);
            canvas.drawBitmap(bStar, null, tmpRct1, paint);
            // The direction flag flips the sign of the negative speed, so snow moves down.
            star.pos.y += (particlesDirectionDown ? -1 : 1) * star.speed.y * deltaTimeMs / 1000.0f;
            if (particlesDirectionDown) {
                // Particles that leave the view re-enter from the opposite edge at a new random x.
                if (star.pos.y > getHeight()) {
                    star.pos.x = random.nextFloat() * getWidth() + bStar.getWidth() / 2;
                    star.pos.y = -bStar.getHeight();
                }
            } else {
                if (star.pos.y < -bStar.getHeight()) {
                    star.pos.x = random.nextFloat() * getWidth() + bStar.getWidth() / 2;
                    star.pos.y = getHeight() + bStar.getHeight();
                }
            }
        }

        // Reset so the ball is drawn fully opaque after the particles changed the alpha.
        paint.setColorFilter(null);
        paint.setAlpha(255);

        canvas.save();
        // Same fit and centering as dstRect in onSizeChanged, applied as a canvas transform so
        // drawBall can use client coordinates.
        if ((float) bufferClientRect.width() / bufferClientRect.height() >= (float) getWidth() / getHeight()) {
            float scale = (float) getWidth() / (bufferClientRect.width());
            canvas.translate(0, (getHeight() - bufferClientRect.height() * scale) / 2);
            canvas.scale(scale, scale);

        } else {
            float scale = (float) getHeight() / bufferClientRect.height();
            canvas.translate((getWidth() - bufferClientRect.width() * scale) / 2, 0);
            canvas.scale(scale, scale);
        }

        drawBall(canvas);
        canvas.restore();

        // Keeps redrawing every frame while resumed.
        if (animationActive) {
            postInvalidate(); //trigger redrawing
        }

        lastDrawTime = now;
    }

    /**
     * Call back for recording amplify changing
     *
     * @param amplify from recorder
     */
    @Override
    public void onAmplifyDataReady(float amplify) {
        this.amplify = amplify;
        postInvalidate();
    }

    /**
     * Setter for the text drawn on the androball.
     *
     * @param text text to be set
     */
    public void setText(String text) {
        this.text = text;
        textLines = prepareTextLines(this.text, textRect);
        postInvalidate();
    }

    /**
     * Getter for the text drawn on the androball
     *
     * @return androball's text
     */
    public String getText() {
        return text;
    }

    /**
     * This method recalculates string width and makes align text
     *
     * @param text     input text
     * @param textRect rect, where text will be drawn
     */
    private ArrayList<String> prepareTextLines(String text, Rect textRect) {
        // Word wrap on single spaces. Words are added while the line fits textRect width; a single
        // word wider than the rect still gets its own line. The leading space is removed by trim.
        String[] textItems = text.split(" ");
        ArrayList<String> textLines = new ArrayList<>();
        String currentTextLine = "";
        for (int i = 0; i < textItems.length; ++i) {
            float sWidth = paint.measureText(currentTextLine + " " + textItems[i]);
            if (sWidth <= textRect.width()) {
                currentTextLine += " " + textItems[i];
            } else {
                if (!currentTextLine.isEmpty()) {
                    textLines.add(currentTextLine.trim());
                    currentTextLine = textItems[i];
                } else {
                    textLines.add(textItems[i]);
                }
            }
        }
        if (!currentTextLine.isEmpty()) {
            textLines.add(currentTextLine.trim());
        }
        return textLines;
    }

    /**
     * This method draws text to text rect
     *
     * @param canvas          canvas
     * @param textLines       text lines list
     * @param textRect        rect, where text will be drawn
     * @param textForegrClr   text foreground color
     */
    public void drawTextToTextRect(Canvas canvas, ArrayList<String> textLines, Rect textRect, int textForegrClr) {
        paint.setAntiAlias(true);

        int textHeight = 3; //pixels
        paint.setColor(textForegrClr);

        // Centers the block of lines vertically. Example: 3 lines at size 25 take 3 * 28 = 84;
        // with hat offset 40 the first baseline is 417 + 40 - 42 = 415.
        float currentPosition = textRect.centerY() + hatYAbjustment - textLines.size() * (paint.getTextSize() + textHeight) / 2;

        for (int i = 0; i < textLines.size(); ++i) {
            canvas.drawText(textLines.get(i), textRect.centerX(), currentPosition, paint);
            currentPosition += paint.getTextSize() + textHeight;
        }

        paint.setAntiAlias(false);
    }


    public EyesStyle getEyesStyle() {
        return eyesStyle;
    }

    public void setEyesStyle(EyesStyle style) {
        eyesStyle = style;
        postInvalidate();
    }

    /**
     * Method for processing tummy click
     */
    public interface OnAndroidClickListener {
        void onTummyClick();
    }

    public void setListener(OnAndroidClickListener listener) {
        this.listener = listener;
    }

    /** Count of animated particles (stars, snowflakes or ghosts) */
    public static final int STAR_COUNT = 30;
    private List<Star> stars = new ArrayList<>(STAR_COUNT);
    private Random random = new Random(System.currentTimeMillis());
    private long lastDrawTime = System.currentTimeMillis();
    private Rect tmpRct1 = new Rect();
    private int hatYAbjustment;
    private boolean particlesDirectionDown = false;





    private class Star {
        PointF pos = new PointF();
        PointF speed = new PointF();
        float scale = 0.3f + 0.7f * random.nextFloat();
        double alphaPhase = random.nextFloat() * Math.PI * 2;
    }

    public void resume() {
        animationActive = true;
        postInvalidate();

        // Starts clipped and runs the callback at once, so the eyes open immediately and the first
        // blink follows later.
        setEyesStyle(EyesStyle.CLIPPED);
        handler.post(eyeClipingCallback);
    }

    public void pause() {
        animationActive = false;
        handler.removeCallbacks(eyeClipingCallback);
        setEyesStyle(EyesStyle.NORMAL);
    }

    private Runnable eyeClipingCallback = new Runnable() {
        @Override
        public void run() {
            // Blink cycle: eyes closed for 100 ms, then open for 2.5 to 7.5 s. Other styles are
            // left as set and checked again later.
            if (getEyesStyle().equals(EyesStyle.CLIPPED)) {
                setEyesStyle(EyesStyle.NORMAL);
                handler.postDelayed(this, (int) (Math.random() * 5000) + 2500);
            } else if (getEyesStyle().equals(EyesStyle.NORMAL)) {
                setEyesStyle(EyesStyle.CLIPPED);
                handler.postDelayed(this, 100);
            } else {
                handler.postDelayed(this, (int) (Math.random() * 5000) + 2500);
            }
        }
    };


    public Bitmap renderShareBitmap(String question, String copyrigthInfo) {

        // Height is 709 + 51 = 760 pixels. The ball is drawn 51 pixels lower to leave a band for
        // the question.
        Bitmap result =
                Bitmap.createBitmap(bufferClientRect.width(), bufferClientRect.height() + questionHeight, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(result);
        // Density 160 matches the bitmap decode density, so bitmaps are drawn at pixel size.
        c.setDensity(160);
        c.drawARGB(255, 255, 255, 255);

        c.save();
        c.translate(0, questionHeight);

        drawBall(c);
        c.restore();
        return result;
    }

    int questionHeight = 51;

    public void updateShareRequestMessage(String question, Bitmap b) {

        Canvas c = new Canvas(b);
        c.setDensity(160);

        // Blank questions add no text. A leading dash is added only when missing.
        if (!"".equals(question.trim())) {
            String questionForShare = question;

            if (!question.startsWith("-")) {
                questionForShare = "-" + question;
            }

            int offset = 10; //pix

            // Rect takes right and bottom, so this is 450 wide and 21 high, starting at (10, 10).
            Rect textRect = new Rect(offset, offset, bufferClientRect.width() - 2 * offset, questionHeight - 2 * offset);
            ArrayList<String> questionTextLines = prepareTextLines(questionForShare, textRect);
            drawTextToTextRect(c, questionTextLines, textRect, Color.BLACK);
        }
    }
}
