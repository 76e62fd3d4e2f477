/*
 * Stateless image pipeline on android.graphics. getClipRect proposes page corners, clip
 * straightens the quadrilateral with a perspective matrix, light raises brightness and contrast
 * through a color matrix, and convertImageColor writes gray or black-and-white copies. Each public
 * method decodes the JPEG bytes itself, so every call works on a fresh bitmap. Intermediate
 * bitmaps are recycled as soon as the next step has its own copy; clipImage, lightImage and
 * rotateImage return a bitmap the caller must recycle.
 */
package com.zenvetia.imageprocessingsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Image operations behind ImageEditTask, done with android.graphics. Corner arrays hold four x,y
 * pairs in image pixels, in the order left-bottom, right-bottom, left-top, right-top. Failures give
 * null or a negative value; files are written as JPEG at the quality ImageEditTask uses.
 */
public class ImageProcessingLib {

    private static final int JPEG_QUALITY = 50;

    /**
     * The file's bytes, or null when it cannot be read or is empty.
     */
    public static byte[] getJpegBuffer(String path) {
        File file = new File(path);
        if (!file.isFile() || file.length() == 0) {
            return null;
        }
        // The buffer is sized from the length read just before, and readFully fails on an early
        // end, so a file that shrinks in between gives null.
        byte[] buffer = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(buffer);
        } catch (IOException e) {
            return null;
        }
        return buffer;
    }

    /**
     * A new bitmap turned clockwise by deg degrees; the source is left to the caller. Null on
     * failure.
     */
    public static Bitmap rotateImage(Bitmap bitmap, int deg) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(deg);
            Bitmap out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap hands back the source itself for a whole turn; the caller recycles it.
            return out != bitmap ? out : bitmap.copy(bitmap.getConfig(), true);
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The quadrilateral inside the four corners straightened into a rectangle, also written to
     * path. Null on failure.
     */
    public static Bitmap clipImage(byte[] jpeg, int[] corners, String path) {
        // When saving fails, the bitmap is recycled, so the caller never receives an image that
        // was not written.
        Bitmap out = clip(jpeg, corners);
        if (out != null && !save(out, path)) {
            out.recycle();
            return null;
        }
        return out;
    }

    /**
     * The image brightened and with more contrast. Null on failure.
     */
    public static Bitmap lightImage(byte[] jpeg) {
        return light(decode(jpeg));
    }

    /**
     * Fills corners with the page in the image: on a small gray copy, Otsu's threshold splits the
     * light page from the background, and the light side's extreme points give the corners. The
     * whole image when no page stands out.
     */
    public static void getClipRect(byte[] jpeg, int[] corners) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reading only the bounds costs no pixel memory and sets the fallback corners; undecodable
        // bytes give a width and height of 0 here.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        int w = Math.max(options.outWidth, 0);
        int h = Math.max(options.outHeight, 0);
        int[] whole = {0, h, w, h, 0, 0, w, 0};
        System.arraycopy(whole, 0, corners, 0, 8);
        // A copy about 256 pixels across is enough to find the page.
        options.inJustDecodeBounds = false;
        // Example: a 4000 by 3000 photo gives 4000 / 256 = 15. The decoder's real scale may
        // differ, which is why the copy's size is read back from the bitmap below rather than
        // computed.
        options.inSampleSize = Math.max(1, Math.max(w, h) / 256);
        Bitmap small;
        try {
            small = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        } catch (OutOfMemoryError e) {
            return;
        }
        if (small == null) {
            return;
        }
        int sw = small.getWidth();
        int sh = small.getHeight();
        int[] gray = new int[sw * sh];
        small.getPixels(gray, 0, sw, 0, 0, sw, sh);
        small.recycle();
        int[] histogram = new int[256];
        long sum = 0;
        for (int i = 0; i < gray.length; i++) {
            int p = gray[i];
            // Luma with integer weights that sum to 1000, so the result stays within 0 to 255 and
            // can index the histogram; white gives 255000 / 1000 = 255.
            gray[i] = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
            histogram[gray[i]]++;
            sum += gray[i];
        }
        // Otsu: the threshold with the largest variance between the dark and the light side.
        int threshold = -1;
        double best = 0;
        double gap = 0;
        long darkCount = 0;
        long darkSum = 0;
        // Pixels at or below t form the dark side. between is the between-class variance times the
        // squared pixel count, which does not change which t wins, and the loop stops before 255,
        // where the light side would be empty. Example: with half the pixels at 60 and half at
        // 200, every t from 60 to 199 scores the same, and the strict greater-than keeps the
        // first, 60, with gap 140.
        for (int t = 0; t < 255; t++) {
            darkCount += histogram[t];
            darkSum += (long) t * histogram[t];
            long lightCount = gray.length - darkCount;
            if (darkCount == 0 || lightCount == 0) {
                continue;
            }
            double diff = (double) (sum - darkSum) / lightCount - (double) darkSum / darkCount;
            double between = (double) darkCount * lightCount * diff * diff;
            if (between > best) {
                best = between;
                threshold = t;
                gap = diff;
            }
        }
        // Sides this close in tone are one surface, not a page on a background.
        if (gap < 32) {
            // When all pixels share one tone, no t splits them, so threshold stays -1 and gap 0;
            // this return then keeps the whole-image corners.
            return;
        }
        // x+y is least at the left-top and most at the right-bottom; x-y is least at the
        // left-bottom and most at the right-top.
        int lt = -1;
        int rb = -1;
        int lb = -1;
        int rt = -1;
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
                int i = y * sw + x;
                if (gray[i] <= threshold) {
                    continue;
                }
                // Each corner is kept as a flat index, and i % sw and i / sw give back its x and
                // y; strict comparisons keep the first pixel in row order on ties.
                if (lt < 0 || x + y < lt % sw + lt / sw) {
                    lt = i;
                }
                if (rb < 0 || x + y > rb % sw + rb / sw) {
                    rb = i;
                }
                if (lb < 0 || x - y < lb % sw - lb / sw) {
                    lb = i;
                }
                if (rt < 0 || x - y > rt % sw - rt / sw) {
                    rt = i;
                }
            }
        }
        // Back to image pixels, to the outer edge of each corner's pixel.
        float sx = (float) w / sw;
        float sy = (float) h / sh;
        // Example: a 4000-wide image sampled down to 500 gives sx = 8, so a right-top corner at
        // small x 499 maps to (499 + 1) * 8 = 4000, the full width.
        int[] page = {Math.round(lb % sw * sx), Math.round((lb / sw + 1) * sy),
                Math.round((rb % sw + 1) * sx), Math.round((rb / sw + 1) * sy),
                Math.round(lt % sw * sx), Math.round(lt / sw * sy),
                Math.round((rt % sw + 1) * sx), Math.round(rt / sw * sy)};
        System.arraycopy(page, 0, corners, 0, 8);
    }

    /**
     * Clips, then lightens, and writes the result to path. 0 on success, -1 on failure.
     */
    public static int clipAndLight(byte[] jpeg, int[] corners, String path) {
        // A null from clip passes through light, and light recycles clip's output after filtering,
        // so one null check covers both steps.
        Bitmap out = light(clip(jpeg, corners));
        if (out == null) {
            return -1;
        }
        boolean saved = save(out, path);
        out.recycle();
        return saved ? 0 : -1;
    }

    /**
     * Writes a gray (mode 1) or black-and-white (mode 2) copy to outPath. 0 on success, -1 on
     * failure or another mode.
     */
    public static long convertImageColor(byte[] jpeg, String outPath, int mode) {
        if (mode != 1 && mode != 2) {
            return -1;
        }
        Bitmap src = decode(jpeg);
        if (src == null) {
            return -1;
        }
        ColorMatrix gray = new ColorMatrix();
        // Saturation 0 turns each pixel into its weighted gray, with the same value in red, green
        // and blue.
        gray.setSaturation(0);
        Bitmap out = filter(src, gray);
        src.recycle();
        if (out == null) {
            return -1;
        }
        if (mode == 2) {
            // Threshold at mid gray: the channels are equal after the gray filter.
            int w = out.getWidth();
            int h = out.getHeight();
            int[] pixels = new int[w * h];
            out.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++) {
                // Only the blue byte is read, which equals the gray value: 127 becomes black and
                // 128 white, and alpha is forced opaque.
                pixels[i] = (pixels[i] & 0xFF) >= 128 ? 0xFFFFFFFF : 0xFF000000;
            }
            out.setPixels(pixels, 0, w, 0, 0, w, h);
        }
        // The black-and-white copy is still written as JPEG, so compression may leave in-between
        // grays along its edges.
        boolean saved = save(out, outPath);
        out.recycle();
        return saved ? 0 : -1;
    }

    private static Bitmap decode(byte[] jpeg) {
        if (jpeg == null || jpeg.length == 0) {
            return null;
        }
        try {
            // An OutOfMemoryError on a large image is caught, so callers see null just as for bad
            // data.
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private static Bitmap clip(byte[] jpeg, int[] c) {
        if (c == null || c.length < 8) {
            return null;
        }
        // Output size: the longer of each pair of opposite edges.
        int w = (int) Math.max(Math.hypot(c[6] - c[4], c[7] - c[5]), Math.hypot(c[2] - c[0], c[3] - c[1]));
        // Example: the whole-image corners {0, h, w, h, 0, 0, w, 0} give top and bottom edges of
        // length w and sides of length h, so the output keeps the source size.
        int h = (int) Math.max(Math.hypot(c[0] - c[4], c[1] - c[5]), Math.hypot(c[2] - c[6], c[3] - c[7]));
        // Corners that all coincide give 0 by 0 and no bitmap.
        if (w < 1 || h < 1) {
            return null;
        }
        Bitmap src = decode(jpeg);
        if (src == null) {
            return null;
        }
        // left-top, right-top, right-bottom, left-bottom onto the output's corners
        float[] from = {c[4], c[5], c[6], c[7], c[2], c[3], c[0], c[1]};
        // Both arrays list the corners in the same order, so each source corner lands on the
        // matching output corner.
        float[] to = {0, 0, w, 0, w, h, 0, h};
        Matrix matrix = new Matrix();
        Bitmap out = null;
        try {
            // setPolyToPoly reports false when it cannot build the mapping; out then stays null
            // and only the source is recycled.
            if (matrix.setPolyToPoly(from, 0, to, 0, 4)) {
                out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                new Canvas(out).drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            }
        } catch (OutOfMemoryError e) {
            out = null;
        }
        // The source is recycled on every path past decode, including failure.
        src.recycle();
        return out;
    }

    private static Bitmap light(Bitmap src) {
        if (src == null) {
            return null;
        }
        // Each color channel is multiplied by 1.2 and raised by 20, then clamped: 100 becomes 140,
        // and 200 would be 260, so it stays at 255. Alpha is unchanged.
        ColorMatrix cm = new ColorMatrix(new float[]{
                1.2f, 0, 0, 0, 20,
                0, 1.2f, 0, 0, 20,
                0, 0, 1.2f, 0, 20,
                0, 0, 0, 1, 0});
        Bitmap out = filter(src, cm);
        src.recycle();
        return out;
    }

    private static Bitmap filter(Bitmap src, ColorMatrix cm) {
        try {
            // Always a new ARGB_8888 bitmap of the same size; src stays with the caller, who
            // recycles it.
            Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            new Canvas(out).drawBitmap(src, 0, 0, paint);
            return out;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private static boolean save(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            // compress returns false when encoding fails, and a failed open or write throws
            // IOException, which also gives false.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            return false;
        }
    }
}
