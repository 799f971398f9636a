/*
 * Runs one bitmap through an Algo object to produce 3D output, and tracks progress across the
 * steps. A constructor stores the display size and depth. init derives aspect ratios, and
 * scaleImage picks a target size and scaling factor. processing then scales the bitmap, runs
 * Algo.PreProcessing and fixes the width and height that the size getters and GetOutputImage use.
 * Callers then run Procedure2, Procedure3, Procedure4 and LR2Ana in that order; each drives the
 * next Algo stage and raises the progress figure from 20 through 40, 60 and 80 to 100. The output
 * getters read pixel data back from the same Algo instance, so they need a constructor that has
 * created it.
 */
package com.cydenex.d33p;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import com.cydenex.d33p.helper.Helper;

import java.nio.ByteBuffer;

public class DIP {
    /**
     * Size reported by GetImageWidth and GetImageHeight and used as the bitmap size in
     * GetOutputImage. It is set by processing or by the hasFrame constructor.
     */
    private int width;
    private int height;
    /**
     * Pixel count (40000) below which scaleImage enlarges a small image instead of only matching
     * the display aspect.
     */
    private static final Integer LOW_RES_THRESHOLD = 200*200;
    int deep;
    int displayWidth;
    int displayHeight;
    int newWidth;
    int newHeight;
    private boolean hasFrame;
    private Matrix matrix;
    private Context context;
    private float mProgressPercentage;
    /**
     * Evaluated once when the class is initialised, from the external storage root.
     */
    public  static  String FILEPATH = Environment.getExternalStorageDirectory().toString() + "/" + "D33P" +"/";
    Bitmap imageRef;
    /** The anaglyph that GetOutputImage builds from the algorithm's output, once. */
    private Bitmap outputImage;

    float displayAspectRatio;
    float imageAspectRatio;
    float conversionFactor;
    float displayImageWidthFactor;
    float displayImageHeightFactor;
    /**
     * Stays 1 unless scaleImage picks a resize; processing only creates a scaled copy when it
     * differs from 1.
     */
    float imageScalingFactor = 1;
    /**
     * Only reset to false by processing in this class; isValidTo3D reports it.
     */
    boolean validTo3D;
    private int NORMAL_SIZE  = 640*600;
    private int MIN_IMAGE_SIZE = 150*150;

    /**
     * Created by processing or the hasFrame constructor; every pipeline step and output getter
     * goes through this one instance.
     */
    private Algo mAlgoPtr = null;
    private Algo.ColorMode mColorMode;
    private String mProgressMessage = null;
    static {
        // Loads the d33p native library when the class is first initialised, before any
        // constructor runs.
        System.loadLibrary("d33p");
    }
    private boolean addFrame = false;

    public DIP(Bitmap ImgRef, int angle, Algo.ColorMode colorMode, boolean leftOrRight) {

    }
    /**
     * Passes newWidth and newHeight as the destination size, so pre-processing targets a box with
     * the display's aspect ratio rather than the bare image size.
     */
    public DIP(Context context, Bitmap ImgRef, int displayWidth, int displayHeight, int deep, Matrix matrix,
               boolean addFrame){
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;

        this.context = context;
        this.deep = deep;
        this.matrix = matrix;
        this.addFrame = addFrame;
        this.imageRef = ImgRef;
        //Initialization
        init();
        // Resize both image and display screen if necessary
        scaleImage();
        // Fill up the blank on display screen
        processing(ImgRef, imageScalingFactor, displayWidth, displayHeight, newWidth, newHeight);
    }
    /**
     * With addborder false the destination is 0x0, so processing falls back to the scaled image's
     * own size for width and height.
     */
    public DIP(Context context, Bitmap ImgRef, int displayWidth, int displayHeight, int deep, boolean addborder){
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;

        this.context = context;
        this.deep = deep;
        this.imageRef = ImgRef;
        //Initialization
        init();
        // Resize both image and display screen if necessary
        scaleImage();
        // Fill up the blank on display screen
        if (addborder) {
            processing(ImgRef, imageScalingFactor, displayWidth, displayHeight, newWidth, newHeight);
        }else {
            processing(ImgRef, imageScalingFactor, displayWidth, displayHeight, 0, 0);
        }
    }
    /**
     * Skips scaleImage and processing, so the image is pre-processed unscaled with a 0x0
     * destination. The progress figure and message are not set here.
     */
    public DIP(Context context, Bitmap ImgRef, int displayWidth, int displayHeight, int deep,
               boolean hasFrame, boolean addFrame){
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;

        this.context = context;
        this.deep = deep;
        this.hasFrame = hasFrame;
        this.addFrame = addFrame;
        this.imageRef = ImgRef;
        init();
        // Pre-processed at the image's own size, which the size getters report.
        width = ImgRef.getWidth();
        height = ImgRef.getHeight();
        mAlgoPtr = new Algo();
        mAlgoPtr.PreProcessing(context, ImgRef, ImgRef.getHeight(), ImgRef.getWidth(), 0, 0, deep,
                Helper.getScreenYDpi((Activity)context));
    }
    public DIP(Bitmap ImgRef, float imageScalingFactor, int displayWidth, int displayHeight, int dstWidth,
               int dstHeight, int deep, boolean addBorder){
        processing(ImgRef, imageScalingFactor, displayWidth, displayHeight, dstWidth, dstHeight);
    }
    /**
     * Needs imageRef and the display size set first. Divisions are done in float, so a zero height
     * yields infinity or NaN rather than an exception.
     */
    public void init(){
        newWidth = imageRef.getWidth();
        newHeight = imageRef.getHeight();

        // Determine aspect ratio for both display screen and image
        displayAspectRatio = (float)displayWidth / displayHeight;
        imageAspectRatio = (float)newWidth / newHeight;
        // Multiplying the image's aspect by this factor gives the display's aspect, which is why
        // scaleImage uses it to stretch one side.
        conversionFactor = displayAspectRatio / imageAspectRatio;

        displayImageWidthFactor = (float)displayWidth / newWidth;
        displayImageHeightFactor = (float)displayHeight / newHeight;
    }
    public void scaleImage(){

        // Equal aspect ratios fall to the second branch, since the test is strict.
        if (imageAspectRatio > displayAspectRatio){
            if (newWidth > displayWidth) {
                // Example: image 2000x1000 on 1000x1000 gives factor 0.5 and conversion 0.5, so
                // the result is 1000x1000, the display's aspect.
                newHeight = (int) (newHeight * (displayImageWidthFactor / conversionFactor));
                newWidth = (int) (newWidth * displayImageWidthFactor);
                imageScalingFactor = displayImageWidthFactor;
                Log.d("Determine the case of image", "imageAspectRatio more than displayAspectRatio & newWidth > displayWidth ");
            }else if(newWidth * newHeight < LOW_RES_THRESHOLD){
                // Integer division happens before the square root: a 1080x1920 display gives
                // 2073600 / 40000 = 51, so the factor is about 7.14.
                float localFactor = (float)Math.sqrt(displayWidth * displayHeight / LOW_RES_THRESHOLD);
                newHeight = (int)(newHeight * (localFactor / conversionFactor));
                newWidth = (int)(newWidth * localFactor);
                imageScalingFactor = localFactor;
                Log.d("Determine the case of image", "imageAspectRatio more than displayAspectRatio & newWidth * newHeight < LOW_RES_THRESHOLD");
            }else {
                // Widens the height only, keeping the scale factor at 1: 800x400 on a 1000x1000
                // display has conversion 0.5, giving 800x800.
                newHeight = (int)(newHeight/conversionFactor);
                Log.d("Determine the case of image", "imageAspectRatio more than displayAspectRatio & other case ");
            }
        }else {
            // Example: 500x2000 on 1000x1000 has height factor 0.5 and conversion 4, giving
            // 1000x1000.
            if (newHeight > displayHeight){
                newWidth = (int)(newWidth * (displayImageHeightFactor * conversionFactor));
                newHeight = (int)(newHeight * displayImageHeightFactor);
                imageScalingFactor = displayImageHeightFactor;
                Log.d("Determine the case of image", "imageAspectRatio less than displayAspectRatio & newHeight > displayHeight ");
            }else if (newWidth * newHeight < LOW_RES_THRESHOLD){
                float localFactor = (float)Math.sqrt(displayWidth * displayHeight / LOW_RES_THRESHOLD);
                // Example: 100x150 on 1000x1000 has area 15000, factor sqrt(25) = 5 and conversion
                // 1.5, giving 750x750.
                newWidth = (int)(newWidth * (conversionFactor  * localFactor));
                newHeight = (int)(newHeight * localFactor);
                imageScalingFactor = localFactor;
                Log.d("Determine the case of image", "imageAspectRatio less than displayAspectRatio & newWidth * newHeight < LOW_RES_THRESHOLD");
            }else {
                newWidth = (int)(newWidth * conversionFactor);
                Log.d("Determine the case of image", "imageAspectRatio less than displayAspectRatio & other case ");
            }
        }
    }
    /**
     * ByteBuffer reads big-endian, so the byte lands in the lowest eight bits with zeros above.
     * The result is therefore 0 to 255: byte -1 gives 255.
     */
    public int byteToInt(byte data){
        byte[] b = new byte[4];
        b[3] = data;
        ByteBuffer bb = ByteBuffer.wrap(b);
        int value = bb.getInt();
        return value;
    }

    /**
     * The context must be an Activity, because it is cast for the screen DPI. Returns 0 on every
     * path.
     */
    public int processing(Bitmap ImgRef, float imageScalingFactor,int displayWidth, int displayHeight, int dstWidth, int dstHeight) {

        int imageWidth = ImgRef.getWidth();
        int imageHeight = ImgRef.getHeight();
        Log.i("pre processing", imageWidth+" "+imageHeight);
        int rate = determineResizeRate(imageHeight, imageWidth);

        imageWidth /= rate;
        imageHeight/= rate;

        Log.i("pre processing", imageWidth+" "+imageHeight);


        mAlgoPtr = new Algo();
        Bitmap image = null;

        int result = ImgRef.getWidth()*ImgRef.getHeight();

        Log.i("1", "--------------");

        Log.d("DIP", "Original image size:"+result);
        Log.d("DIP", "displayWidth:"	+displayWidth);
        Log.d("DIP", "displayHeight:"	+displayHeight);
        Log.d("DIP", "dstWidth:"	+dstWidth);
        Log.d("DIP", "dstHeight:"	+dstHeight);

        // Scale the image before pre-processing
        if (imageScalingFactor != 1.0) {
            Log.d("DIP", "Scale image by a factor of: " + imageScalingFactor);
            // Both sides are truncated after multiplying: 1000x750 at 0.5 gives 500x375.
            image = Bitmap.createScaledBitmap(ImgRef, (int)(ImgRef.getWidth() * imageScalingFactor), (int)(ImgRef.getHeight() * imageScalingFactor), true);
            // Raises the destination to at least the scaled image's size; a 0x0 destination thus
            // becomes exactly the image size, so width and height always take the destination
            // values on this branch.
            if (image.getHeight() > dstHeight) {
                dstHeight = image.getHeight();
            }
            if (image.getWidth() > dstWidth) {
                dstWidth = image.getWidth();
            }

            mAlgoPtr.PreProcessing(this.context, image, image.getHeight(), image.getWidth(), dstWidth, dstHeight, deep,
                    Helper.getScreenYDpi((Activity)context));
            if (dstWidth > 0 && dstHeight > 0){
                width = dstWidth;
                height = dstHeight;
            }else {
                width = image.getWidth();
                height = image.getHeight();
            }
            imageRef =	image;

        } else {
            Log.i("5", "--------------");
            // Unlike the scaled branch, a 0x0 destination stays 0x0 here, so the else below
            // reports the source bitmap's size.
            mAlgoPtr.PreProcessing(this.context, ImgRef, ImgRef.getHeight(), ImgRef.getWidth(), dstWidth, dstHeight, deep,
                    Helper.getScreenYDpi((Activity)context));
            if (dstWidth > 0 && dstHeight > 0){
                width = dstWidth;
                height = dstHeight;
            }else {
                width = ImgRef.getWidth();
                height = ImgRef.getHeight();
            }
            imageRef = ImgRef;
        }

        if (image != null){
            image.recycle();
            System.gc();
        }

        Log.i("3", "--------------");
        Log.i(""+width, ""+height );

        validTo3D = false;
        // First progress checkpoint; the following procedures set 40, 60, 80 and LR2Ana 100.
        mProgressPercentage = 20;
        mProgressMessage = "Looking for scene";
        return 0;
    }

    /**
     * Must follow processing, because it uses the Algo created there; Procedure3 and Procedure4
     * follow in the same way.
     */
    public void Procedure2() {
        mAlgoPtr.Analysis();
        mProgressPercentage = 40;
        mProgressMessage = "Optimizing photo";
    }

    public void Procedure3() {
        mAlgoPtr.PostProcessing();
        mProgressPercentage = 60;
        mProgressMessage = "Creating 3D effect (be patient)";
    }

    public void Procedure4() {
        mAlgoPtr.Rendering();
        mProgressPercentage = 80;
        mProgressMessage = "Drawing anaglyph";
    }
    private Bitmap ResizeImage(Bitmap b){
        int width= b.getWidth();
        int height = b.getHeight();

        int result = width*height;

        if (result > NORMAL_SIZE) {
            for(int i=2;i<6;i++){
                if(result/i < NORMAL_SIZE){
                    break;
                }else if(result/5 > NORMAL_SIZE){

                }
            }
        }
        if(result < MIN_IMAGE_SIZE){

        }
        Bitmap scaleImg = Bitmap.createScaledBitmap(b, width, height, true);
        return scaleImg;
    }
    /**
     * Returns the integer divisor that keeps the long side near 1024 and the short side near 768.
     * Example: 4000x3000 gives max(3, 3) = 3, 2048x1000 gives 2, and 800x600 gives max(0, 0),
     * raised to 1.
     */
    private int determineResizeRate(int rowSize, int colSize) {
        int StandardLong = 1024;
        int StandardShort = 768;
        int LongSide = Math.max(colSize, rowSize);
        int ShortSide = Math.min(colSize, rowSize);
        return Math.max(1, Math.max(LongSide / StandardLong, ShortSide / StandardShort));
    }

    public double DegreeToRadian(double Degree) {
        return Math.PI * Degree / 180.0;
    }

    public float GetProgressPercentage() {
        return mProgressPercentage;
    }

    /**
     * Logs and does nothing when no Algo exists yet, instead of throwing;
     * ChangeColorModeWithOffset guards the same way.
     */
    public void ChangeColorMode(Algo.ColorMode colorMode) {
        if (mAlgoPtr == null) {
            Log.d("DIP.java", "Algo is not run yet");
        } else {
            mAlgoPtr.LR2Ana(colorMode);
        }
    }

    public void ChangeColorModeWithOffset(int Offset, Algo.ColorMode colorMode) {
        if (mAlgoPtr == null) {
            Log.d("DIP.java", "Algo is not run yet");
        } else {
            mAlgoPtr.LR2Ana(Offset, colorMode);
        }

    }

    /**
     * Final pipeline step. It has no null guard, so it needs a constructor that created the Algo.
     */
    public void LR2Ana(Algo.ColorMode colorMode) {
        mAlgoPtr.LR2Ana(colorMode);
        mProgressPercentage = 100;
        mProgressMessage = "Finishing";
    }

    /**
     * Returns null when the output width or height is zero or no data comes back. Otherwise the
     * bytes are decoded by BitmapFactory, which expects an encoded image format.
     */
    public Bitmap GetOutputImgRef() {
        Bitmap bitmap = null;
        int colSize = mAlgoPtr.GetOutputWidth();
        int rowSize = mAlgoPtr.GetOutputHeight();

        if (colSize != 0 && rowSize != 0) {
            byte[] data = mAlgoPtr.GetOutputImgData(ImageRGB.PixelFormat.PixelFormatRGBA);
            Log.i("data",""+data);
            Bitmap imageRef = null;
            if (data != null)
                imageRef = BitmapFactory.decodeByteArray(data, 0, data.length);
            bitmap = imageRef;

        }
        return bitmap;
    }

    public Bitmap GetOutputImage(int offset) {

        int[] data = mAlgoPtr.GetOutputImgDataOfInt(ImageRGB.PixelFormat.PixelFormatRGBA);

        // Builds a bitmap on the first call; later calls return that one and data and offset go
        // unused.
        if (outputImage == null) {
            // The stride equals width, so data must hold at least offset + width * height ints;
            // the size comes from this class's width and height, not from Algo's output size.
            outputImage = Bitmap.createBitmap(data, offset, width, width, height, Bitmap.Config.ARGB_8888);
        }

        return outputImage;
    }

    public Bitmap GetLeftOutputImg() {
        int[] data = mAlgoPtr.GetLeftImgData(ImageRGB.PixelFormat.PixelFormatRGBA);
        // Sized from Algo's output dimensions, so the array must hold at least width * height
        // pixels; GetRightOutputImg follows the same rule.
        Bitmap LImg = Bitmap.createBitmap(data, mAlgoPtr.GetOutputWidth(), mAlgoPtr.GetOutputHeight(), Bitmap.Config.ARGB_8888);
        data = null;
        return LImg;
    }

    public Bitmap getoutputImage() {
        return mAlgoPtr.outputImage();
    }

    public Bitmap GetRightOutputImg() {
        int[] data = mAlgoPtr.GetRightImgData(ImageRGB.PixelFormat.PixelFormatRGBA);
        Bitmap RImg = Bitmap.createBitmap(data, mAlgoPtr.GetOutputWidth(), mAlgoPtr.GetOutputHeight(), Bitmap.Config.ARGB_8888);
        data = null;
        return RImg;
    }

    public Bitmap GetConvertOutputImg() {
        int[] data = mAlgoPtr.GetConvertImgData(ImageRGB.PixelFormat.PixelFormatRGBA);
        // The bitmap is twice the output width: a 640x480 output gives 1280x480 before the
        // watermark is applied.
        Bitmap RImg = Bitmap.createBitmap(data, mAlgoPtr.GetOutputWidth()*2, mAlgoPtr.GetOutputHeight(), Bitmap.Config.ARGB_8888);
        return Helper.addWaterMark(this.context, RImg, R.drawable.icon, 10);
    }

    public int GetImageWidth() {
        return width;
    }

    public int GetImageHeight() {
        return height;
    }
    // Check pixel values for debug
    private void printPixelValue(Bitmap ImgRef)
    {
        // Writes one RGBA line per pixel, each row prefixed with its index; the whole image is
        // gathered into a single string before it is logged.
        SDLog.d("RGBA: ", "-------------------------------------------------");
        String logStr = "";
        for(int row=0;row<ImgRef.getHeight();row++)
        {
            logStr = logStr + "Row "+ row +":";

            for(int col=0;col<ImgRef.getWidth();col++)
            {
                int color = ImgRef.getPixel(col, row);
                logStr = logStr + " " + Color.red(color) + " " +
                        Color.green(color) + " " +
                        Color.blue(color) + " " +
                        Color.alpha(color) + "\n";
            }
            logStr = logStr + "\n";
        }
        SDLog.d("RGBA: ", logStr);
        SDLog.d("RGBA: ", "-------------------------------------------------");
    }
    /**
     * Reflects only the flag that processing clears.
     */
    public boolean isValidTo3D(){
        return validTo3D;
    }
}
