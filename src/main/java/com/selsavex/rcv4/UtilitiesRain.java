package com.selsavex.rcv4;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class UtilitiesRain {

    public static final int LONG_PRESS_RAIN_DELAY = 2000;
    public static final int LONG_PRESS_RAIN_DELAY_FINISH_SCREEN = 6000;
    
    private static Bitmap bitmapForScreen;
    private static Canvas canvas;
    private static Paint paintBackground, paintForeground, paintFontBold, paintFontSmall;
    private static int ringSizeInner,ringSizeMiddle,ringSizeOuter,screenHeight,screenWidth;
    
    // font height constants
    static int FONT_HEIGHT_BOLD    = 26;
    static int FONT_HEIGHT_SMALL   = 18;
    static int BOX_MARGIN    = 20;   // box to display instructions ... keep this in from edge
    static int BOX_PADDING   =  4;  // margin between box and text

    static int oldRainX = 0;
    static int oldRainY = 0;
    
    /**
     * Must run before MarkRainSpot or ClearRainSpot, which use the bitmap and canvas created here.
     * Rerun it after a size change, since every size is taken from the width alone.
     */
    static void RainOverlaySetup(int w, int h){
        
        screenWidth = w;
        screenHeight = h;
        
        // sizes of the three circles drawn over the spot
        
        ringSizeOuter  = w/8;   // marks center, 2x this = total width
        // The 5 px rim is centred on the outer radius and spans 147.5 to 152.5. A 146 fill
        // therefore stops just inside it.
        ringSizeMiddle = ringSizeOuter-4;   // white fill just inside the outer rim
        ringSizeInner  = w/40;  // shows precise dust/rain spot, radius
        
        BOX_PADDING   = w/150;   // margin between box and text

        BOX_MARGIN    = w/30;   // box to display instructions ... keep this in from edge
        
        FONT_HEIGHT_SMALL   = w/33; //18
        FONT_HEIGHT_BOLD    = w/25; //26

        // paint the foreground:
        paintForeground = new Paint();
        paintForeground.setColor(Color.BLACK);
        paintForeground.setAntiAlias(true);
        paintForeground.setStyle(Paint.Style.STROKE);
        paintForeground.setStrokeWidth(5);
        
        // the two fonts:
        paintFontBold = new Paint();
        paintFontBold.setColor(Color.BLACK);
        paintFontBold.setAntiAlias(true);
        paintFontBold.setStyle(Paint.Style.FILL);
        paintFontBold.setStrokeWidth(2);
        paintFontBold.setTextSize(FONT_HEIGHT_BOLD);
        
        paintFontSmall = new Paint();
        paintFontSmall.setColor(Color.BLACK);
        paintFontSmall.setAntiAlias(true);
        paintFontSmall.setStyle(Paint.Style.FILL);
        paintFontSmall.setStrokeWidth(1);
        paintFontSmall.setTextSize(FONT_HEIGHT_SMALL);

        // background is white 
        paintBackground = new Paint();
        paintBackground.setColor(Color.WHITE);
        paintBackground.setAntiAlias(true);
        paintBackground.setStyle(Paint.Style.FILL);
        
        // new bitmap and canvas for each setup
        bitmapForScreen = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmapForScreen);

        
    }

    static void MarkRainSpot(ImageView screenOverlayView, int rainX, int rainY){

        screenOverlayView.bringToFront();
        screenOverlayView.setBackgroundDrawable(new BitmapDrawable(bitmapForScreen));
        // Erasing first removes the previous spot, so only one mark shows.
        bitmapForScreen.eraseColor(Color.TRANSPARENT);
        
        
        // mark the locations with circles:
        canvas.drawCircle(rainX, rainY,  ringSizeMiddle, paintBackground);  // white fill inside the outer rim
        canvas.drawCircle(rainX, rainY,   ringSizeOuter, paintForeground);  // outer rim surrounding location
        canvas.drawCircle(rainX, rainY,   ringSizeInner, paintForeground);  // exact spot, smaller circurm
        
        
        // instruction text box, kept away from the spot
        int baseY;
        // Example h=1600: spots below y=960 put the box at y=20, otherwise at y=1120.
        if (rainY>screenHeight*.6){  // spot in the lower 40% of the screen: text at the top
            baseY = 20;
        } else {
            baseY = (int) (screenHeight*.7);
        }
        
        // white-filled box to hold support text:
        Rect rectTextBox = new Rect();
        // Height is 5 * (2 + bold) = 250 for bold 48. That sizes for five bold lines, while four
        // are small, which leaves slack below the last line.
        rectTextBox.set(
                BOX_MARGIN,
                baseY,
                screenWidth-BOX_MARGIN,
                baseY + 2 + FONT_HEIGHT_BOLD + (2+FONT_HEIGHT_BOLD)*4);
        canvas.drawRect(rectTextBox, paintBackground);
        canvas.drawRect(rectTextBox, paintForeground);
        // Baselines for bold 48 and small 36 with baseY 1120: 1168, 1218, 1256, 1294, 1332, all
        // above the box bottom at 1370.
        int currentY = baseY + FONT_HEIGHT_BOLD;
        canvas.drawText(
                // drawText(String text, float x, float y, Paint paint)
                "Rain, dust, or underinflated rain bag detected",
                BOX_MARGIN+BOX_PADDING,
                currentY,
                paintFontBold);
        currentY += 2+FONT_HEIGHT_BOLD;
        canvas.drawText(
                "Begin by drying/cleaning the area circled.",
                BOX_MARGIN+BOX_PADDING,
                currentY,
                paintFontSmall);
        currentY += 2+FONT_HEIGHT_SMALL ;
        canvas.drawText(
                "Screen will appear unresponsive to taps until cleaned.",
                BOX_MARGIN+BOX_PADDING,
                currentY, 
                paintFontSmall);
        currentY += 2+FONT_HEIGHT_SMALL;
        canvas.drawText(
                "Physical vertical line buttons on lower right side always capture time.",
                BOX_MARGIN+BOX_PADDING,
                currentY,
                paintFontSmall);
        currentY += 2+FONT_HEIGHT_SMALL;
        canvas.drawText(
                "Start using the rain/dust bag, inflate to 90%.",
                BOX_MARGIN+BOX_PADDING,
                currentY,
                paintFontSmall);
        oldRainX = rainX;
        oldRainY = rainY;

    }
    
    /**
     * Leaves the bitmap fully transparent and keeps the setup, so MarkRainSpot can be called again
     * without setup.
     */
    static void ClearRainSpot(ImageView screenOverlayView){
        // make all clear, nothing else
        screenOverlayView.setBackgroundDrawable(new BitmapDrawable(bitmapForScreen));
        bitmapForScreen.eraseColor(Color.TRANSPARENT);

    }
    
}
