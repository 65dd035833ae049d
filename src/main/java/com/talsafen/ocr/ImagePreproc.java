/*
 * The Bitmap methods copy pixels into a fresh Mat with Utils.bitmapToMat, run a fixed chain of
 * grayscale, blur, threshold, morphology, rotation or skew steps, and copy the result into a new
 * Bitmap with the input's config. The static block loads the native library when the class
 * initialises, before any method runs. Skew is handled two ways: computeSkew fits a rotated
 * rectangle around dark pixels and rotates at once, while compute_skew returns a mean
 * Hough-segment angle in degrees for a caller to pass to deskew. Thresholding uses
 * CalcBlockMeanVariance as an inpainted background estimate. Several Mat helpers overwrite the Mat
 * they receive.
 */
package com.talsafen.ocr;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.CvType;

public class ImagePreproc {
    private static final double CV_PI = 3.14159;

    //opencv library loading
    static {
        // Runs once at class initialisation, so every static method can reach the native code.
        nu.pattern.OpenCV.loadLocally();
    }

    /**
     * The Mat built from r is a view into the converted input, so r must lie inside the bitmap or
     * OpenCV rejects it; the output is r.width × r.height.
     */
    public static Bitmap crop(Bitmap in, Rect r){
        Mat inputImageMat = new Mat();
        Utils.bitmapToMat(in, inputImageMat);
        Mat outputImageMat = new Mat(inputImageMat, r);
        Bitmap out=Bitmap.createBitmap(r.width,r.height,in.getConfig());
        Utils.matToBitmap(outputImageMat, out);
        return out;
    }

    public static Bitmap deskew(Bitmap in){
        Mat inputImageMat = new Mat();
        Utils.bitmapToMat(in, inputImageMat);
        Mat result = computeSkew(inputImageMat);
        Bitmap out=Bitmap.createBitmap(in.getWidth(),in.getHeight(),in.getConfig());
        Utils.matToBitmap(result, out);
        return out;
    }

    /**
     * Returns srcImage itself, rotated in place by deskew(Mat, double); src is only a working mask
     * and is never returned.
     */
    public static Mat computeSkew(Mat srcImage)  {
        //Create an inverted image(since in OpenCV images are
        //represented by white pixels on a black background) // perform thresholding to segment the image
        Mat src = new Mat();
        // Pixels above 200 become 255 and the rest 0 on each channel, so light paper turns white
        // and darker ink black.
        Imgproc.threshold(srcImage, src, 200, 255, Imgproc.THRESH_BINARY);
        if (src.channels() > 1)
            Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);

        // Invert
        Core.bitwise_not(src,src);
        // Smooth to avoid false Points
        Imgproc.erode(src,src, Imgproc.getStructuringElement(Imgproc.MORPH_RECT,new Size(3,3)));

        // findNonZero replaces this Mat with an N×1 list of (x, y) positions, one per white pixel
        // left after erosion.
        Mat nonZeroCoordinates = Mat.zeros(src.size(),src.type());
        Core.findNonZero(src, nonZeroCoordinates);
        MatOfPoint matOfPoint = new MatOfPoint(nonZeroCoordinates);
        MatOfPoint2f matOfPoint2f=new MatOfPoint2f();
        matOfPoint.convertTo(matOfPoint2f ,CvType.CV_32FC2);
        RotatedRect rotatedRect = Imgproc.minAreaRect(matOfPoint2f);
        Point rect_points[] = new Point[4];
        rotatedRect.points( rect_points );
        List<MatOfPoint> matOfPointXX=new ArrayList<MatOfPoint>();
        matOfPointXX.add( new MatOfPoint(rect_points)  );
        Imgproc.drawContours(src,matOfPointXX,0,new Scalar(128,128,128),-1);
        double angle = rotatedRect.angle;
        // Only a rectangle wider than tall gets 90 added: an angle of -88 becomes 2, while a
        // taller one keeps its angle.
        if (rotatedRect.size.width > rotatedRect.size.height)
        {
            rotatedRect.angle = angle + 90;
        }
        return  deskew(srcImage,rotatedRect.angle);
    }

    /**
     * Unlike the Bitmap overload, this inverts srcImage in place, so the caller's Mat changes; it
     * must already be 8-bit single-channel for HoughLinesP.
     */
    public static double compute_skew(Mat srcImage)  {

        Size size = srcImage.size();
        Core.bitwise_not(srcImage, srcImage);
        Mat lines = new Mat();
        // One-pixel and one-degree resolution, at least 100 votes, segments at least half the
        // image width, gaps up to 20 pixels bridged, so short strokes are not counted.
        Imgproc.HoughLinesP(srcImage, lines, 1, Math.PI/180,
                100, size.width/2.f, 20);
        double angle = 0.;
        // Each entry holds x1, y1, x2, y2; atan2 of rise over run gives the segment's slope in
        // radians, with y growing downward.
        for (int i = 0; i < lines.height(); i++)
        {
            for (int j = 0; j < lines.width(); j++) {
                angle += Math.atan2(lines.get(i,j)[3] - lines.get(i,j)[1],
                        lines.get(i,j)[2] - lines.get(i,j)[0]);
            }
        }

        // Converts the mean to degrees: a sum of 0.0349 rad over 2 entries gives 0.01745 rad,
        // about 1.0°. With no entries the angle is 0.
        if (lines.empty())
            return 0.;
        return  angle / lines.size().area() * 180 / Math.PI;
    }

    /**
     * Overwrites img in place; only the last Otsu threshold writes into blur, the Mat that is
     * returned.
     */
    private  static Mat image_smoothening(Mat img)
    {
             Mat  blur = new Mat();
        Imgproc.threshold(img, img, 0, 255, Imgproc.THRESH_BINARY);
        Imgproc.threshold(img, img, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        Imgproc.GaussianBlur(img, img, new Size(1,1), 0);
/// Apply filter
        Imgproc.threshold(img, blur, 0, 255, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        return  blur ;
    }

    public static Bitmap process(Bitmap in){
        Mat inputImageMat = new Mat();
        Utils.bitmapToMat(in, inputImageMat);

        Imgproc.cvtColor(inputImageMat, inputImageMat, Imgproc.COLOR_BGR2GRAY);

        Imgproc.GaussianBlur(inputImageMat, inputImageMat, new Size(3, 3), 0);

        // With THRESH_OTSU the 0.0 level is ignored and OpenCV picks the level that best splits
        // the histogram.
        Imgproc.threshold(inputImageMat, inputImageMat, 0.0, 255.0, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);

        Bitmap out=Bitmap.createBitmap(in.getWidth(),in.getHeight(),in.getConfig());
        Utils.matToBitmap(inputImageMat, out);
        return out;
    }
    public static Bitmap process2(Bitmap in){
        Mat inputImageMat = new Mat();
        Utils.bitmapToMat(in, inputImageMat);

        Imgproc.cvtColor(inputImageMat, inputImageMat, Imgproc.COLOR_BGR2GRAY);
        // contrast
        //( contrast_level  / gridx, gridx)
        Imgproc.createCLAHE(4, new Size(8,8)).apply(inputImageMat, inputImageMat);
        // Median blur to remove grains
        Imgproc.medianBlur(inputImageMat, inputImageMat, 3);
        // smooth
        Imgproc.GaussianBlur(inputImageMat, inputImageMat, new Size(3, 3), 0);
        // grad is the same Mat as inputImageMat, not a copy, so both thresholds write in place and
        // the adaptive threshold runs on the Otsu result.
        Mat grad=inputImageMat;
        Imgproc.threshold(inputImageMat, grad, 0.0, 255.0, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        //binary
        Imgproc.adaptiveThreshold(inputImageMat, grad, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY, 35, 10);
        Bitmap out=Bitmap.createBitmap(in.getWidth(),in.getHeight(),in.getConfig());
        Utils.matToBitmap(inputImageMat, out);
        return out;
    }
    public static Bitmap process_o(Bitmap in, int filterS, int param1){
        Mat inputImageMat = new Mat();
        Utils.bitmapToMat(in, inputImageMat);
        Imgproc.cvtColor(inputImageMat, inputImageMat, Imgproc.COLOR_BGR2GRAY);
        Imgproc.GaussianBlur(inputImageMat, inputImageMat, new Size(3, 3), 0);
        // filterS is the neighbourhood side and must be odd and above 1; with 15 and param1 5 a
        // pixel turns white only if brighter than its 15×15 mean minus 5.
        Imgproc.adaptiveThreshold(inputImageMat, inputImageMat, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY, filterS, param1);
        Bitmap out=Bitmap.createBitmap(in.getWidth(),in.getHeight(),in.getConfig());
        Utils.matToBitmap(inputImageMat, out);
        return out;
    }
    public static Bitmap process_o1(Bitmap in, int filterS, double param1) {
        Mat inputImageMat = new Mat();
        Utils.bitmapToMat(in, inputImageMat);

        Imgproc.cvtColor(inputImageMat, inputImageMat, Imgproc.COLOR_BGR2GRAY);
        // After Otsu only 0 and 255 remain, so the median pass drops isolated specks and the
        // Gaussian pass softens edges that the adaptive threshold cuts again.
        Imgproc.threshold(inputImageMat, inputImageMat, 0.0, 255.0, Imgproc.THRESH_BINARY | Imgproc.THRESH_OTSU);
        Imgproc.medianBlur(inputImageMat, inputImageMat, 3);
        Imgproc.GaussianBlur(inputImageMat, inputImageMat, new Size(3, 3), 0);
        Imgproc.adaptiveThreshold(inputImageMat, inputImageMat, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY, filterS, param1);
        Bitmap out = Bitmap.createBitmap(in.getWidth(), in.getHeight(), in.getConfig());
        Utils.matToBitmap(inputImageMat, out);
        return out;
    }
    public static Bitmap process_o2(Bitmap in){
        Mat inputImageMat = new Mat();
        Utils.bitmapToMat(in, inputImageMat);
        Imgproc.cvtColor(inputImageMat, inputImageMat, Imgproc.COLOR_BGR2GRAY);
        Mat result = remove_noise_and_smooth(inputImageMat);
        Bitmap out=Bitmap.createBitmap(in.getWidth(),in.getHeight(),in.getConfig());
        Utils.matToBitmap(result, out);
        return out;
    }
    static private Mat remove_noise_and_smooth(Mat inputImageMat) {
        // img is a new Mat, so 182 leaves the input as it is and 191 works on the original gray
        // image.
        Mat img = new Mat();
        Imgproc.adaptiveThreshold(inputImageMat, img, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                Imgproc.THRESH_BINARY, 41, 3);
        Mat kernel = Mat.ones(new Size(1,1), CvType.CV_8UC1) ;
        Mat no_noise = new Mat();

        Imgproc.morphologyEx(img, no_noise, Imgproc.MORPH_OPEN, kernel);

        Mat dilated_image = new Mat();
        Imgproc. morphologyEx(no_noise, dilated_image, Imgproc.MORPH_CLOSE, kernel);
        // image_smoothening overwrites inputImageMat, so this call must stay after the adaptive
        // threshold that reads the gray values.
        Mat smoothened = image_smoothening(inputImageMat);
        // A pixel stays white if either result has it white, so it ends dark only where both
        // agree.
        Core.bitwise_or(smoothened, dilated_image, smoothened);
        return smoothened;
    }

    /**
     * angle % 360 keeps Java's sign, so 450 takes the 90 case while -90 falls to the default
     * branch with a square output.
     */
    public static Bitmap rotate(Bitmap in, int angle){
        Mat inputImageMat = new Mat(), outputImageMat = new Mat();
        Utils.bitmapToMat(in, inputImageMat);
        int w = in.getWidth(), h = in.getHeight();
        switch (angle%360) {
            case 0: outputImageMat = inputImageMat.clone(); break;
            // Quarter turns swap width and height, so w and h are swapped to match; the 180 case
            // keeps them.
            case 90: Core.rotate(inputImageMat, outputImageMat, 0); w = in.getHeight(); h=in.getWidth(); break;
            case 180: Core.rotate(inputImageMat, outputImageMat, 1); break;
            case 270: Core.rotate(inputImageMat, outputImageMat, 2); w = in.getHeight(); h=in.getWidth(); break;
            default:
                // Positive angles turn counter-clockwise about the source centre; warpAffine draws
                // into a square whose side is the longer edge, leaving uncovered pixels at zero.
                Mat warp_mat = Imgproc.getRotationMatrix2D(new Point(inputImageMat.cols()/2f, inputImageMat.rows()/2f), angle,1);
                // sq is the larger of c() and p(); 640 and 480 give a 640×640 size. w and h take
                // sq here.
                int sq = (inputImageMat.cols() > inputImageMat.rows())? inputImageMat.cols() : inputImageMat.rows();
                w = sq; h = sq;
                Imgproc.warpAffine(inputImageMat, outputImageMat, warp_mat, new Size(sq, sq) );
                break;
        }
        Bitmap out=Bitmap.createBitmap(w,h,in.getConfig());
        Utils.matToBitmap(outputImageMat, out);
        return out;
    }
    /**
     * Keeps the canvas size, so corners leaving the frame are lost and uncovered areas get zero.
     */
    static Mat deskew(Mat src, double angle)
    {
        Point center=new Point(src.width()/2, src.height()/2);
        Mat rot_mat = Imgproc.getRotationMatrix2D(center, angle, 1);
        Imgproc.warpAffine( src, src, rot_mat, new Size(src.width(),src.height()), Imgproc.INTER_LINEAR | Imgproc.WARP_FILL_OUTLIERS);

        return src;
    }
    /**
     * Example: segments (0,0)-(100,2) and (0,0)-(100,0) give 0.019997 and 0 rad, a mean of
     * 0.0099987 rad, about 0.573°.
     */
    public static double compute_skew(Bitmap in)  {
        Mat inputImageMat = new Mat();
        Utils.bitmapToMat(in, inputImageMat);
        // Gray conversion gives HoughLinesP its 8-bit single-channel input, and inversion makes
        // dark text the non-zero pixels it counts; the bitmap itself is untouched.
        Imgproc.cvtColor(inputImageMat, inputImageMat, Imgproc.COLOR_BGR2GRAY);
        Size size = inputImageMat.size();
        Core.bitwise_not(inputImageMat, inputImageMat);

        Mat lines = new Mat();
        Imgproc.HoughLinesP(inputImageMat, lines, 1, Math.PI/180, 100, size.width/2.f, 20);

        double angle = 0.;
        for (int i = 0; i < lines.height(); i++)
        {
            for (int j = 0; j < lines.width(); j++) {
                angle += Math.atan2(lines.get(i,j)[3] - lines.get(i,j)[1],
                        lines.get(i,j)[2] - lines.get(i,j)[0]);
            }
        }
        if (lines.empty())
            return 0.;
        angle /= lines.size().area();
        return  angle * 180 / Math.PI;
    }
    static Bitmap deskew(Bitmap in , float angle){
        Mat src = new Mat();
        Utils.bitmapToMat(in, src);
        Point center=new Point(src.width()/2, src.height()/2);
        Mat rot_mat = Imgproc.getRotationMatrix2D(center, angle, 1);
        Imgproc.warpAffine( src, src, rot_mat, new Size(src.width(),src.height()), Imgproc.INTER_LINEAR | Imgproc.WARP_FILL_OUTLIERS);
        Bitmap out=Bitmap.createBitmap(in.getWidth(),in.getHeight(),in.getConfig());
        Utils.matToBitmap(src, out);
        return out;
    }
    /**
     * Converts Sauvola in place to floats in [0, 1], so the caller's Mat changes type; the
     * BGRA2BGR step below needs four channels, as bitmapToMat output has.
     */
    public static Mat Thresholding(Mat Sauvola) {
        int blockSize = 21;

        Sauvola.convertTo(Sauvola,CvType.CV_32F,1.0/255.0);
        Mat stddevim = CalcBlockMeanVariance(Sauvola, blockSize);
        MatOfDouble scalar = new MatOfDouble(1.0);
        Core.subtract(scalar, stddevim, stddevim);
        Imgproc.cvtColor(Sauvola, Sauvola, Imgproc.COLOR_BGRA2BGR);
        // Each pixel is scaled by 1 minus its background, then compared with 0.85: pixel 0.95 on
        // background 0.05 gives 0.9025, above the cut.
        Core.multiply(Sauvola, stddevim, stddevim);
        Imgproc.threshold(stddevim, stddevim, 0.85, 1.0, 0);
        return stddevim;
    }
    /**
     * Scores blockSide-square blocks, marks those with contrast, inpaints them from flat
     * neighbours on a downscaled copy, and scales back to Img's size as floats in [0, 1].
     */
    public static Mat CalcBlockMeanVariance(Mat Img, int blockSide) {
        Mat Img2 = new Mat();
        Mat mask = new Mat();
        Mat meanstd = new Mat();
        MatOfDouble mean2 = new MatOfDouble();
        MatOfDouble stddev = new MatOfDouble();
        int depth = CvType.CV_32F;
        Img.convertTo(Img2, depth);
        // One cell per whole block: 100 rows with blocks of 21 give 4 block rows, visited at i =
        // 0, 21, 42 and 63.
        Mat mean = Mat.zeros(Img.rows() / blockSide, Img.cols() / blockSide, depth);
        double m, sigma;
        int ddepth;
        Mat roi;
        for (int i = 0; i < Img.rows()-blockSide; i += blockSide) {
            for (int j = 0; j < Img.cols()-blockSide; j += blockSide) {
                Rect rect = new Rect(j, i, blockSide, blockSide);
                roi = new Mat(Img2, rect);
                Core.meanStdDev(roi, mean2, stddev);
                m = mean2.get(0, 0)[0];
                sigma = stddev.get(0, 0)[0];
                // A block with standard deviation 0.01 or less counts as flat and stores 0, so
                // only textured blocks can pass the 0.02 mask threshold.
                if (sigma > 0.01)
                    mean.put(i / blockSide, j / blockSide, m);
                else
                    mean.put(i / blockSide, j / blockSide, 0);
            }
        }
        Imgproc.resize(Img2, meanstd, mean.size());
        Imgproc.threshold(mean, mask, 0.02, 1.0, 0);
        Imgproc.cvtColor(meanstd, meanstd, 3);
        ddepth = CvType.CV_8U;
        Mat invImg;
        meanstd.convertTo(meanstd, ddepth, 255.0);
        mask.convertTo(mask, ddepth);
        invImg = new Mat();
        // inpaint rebuilds the masked cells from cells within radius 5, so textured blocks take
        // the colour of nearby flat ones; it needs 8-bit input, hence the conversions above.
        Photo.inpaint(meanstd, mask, invImg, 5.0, 1);
        Imgproc.resize(invImg, mean, Img.size());
        ddepth = CvType.CV_32F;
        mean.convertTo(mean, ddepth, 1.0 / 255.0);
        return mean;
    }


}
