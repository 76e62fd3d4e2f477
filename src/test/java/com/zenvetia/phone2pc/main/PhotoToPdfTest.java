/*
 * Runs the photo-to-PDF path end to end with native graphics. FoneSign's camera button starts
 * CameraMainActivity, and takePhoto presses its shutter, overwrites the saved file with a drawn
 * 800 x 600 photo and opens the EditImageActivity the camera started. The edit screen clips, grays
 * and saves into the paths of the PhotoInfo entries held in the static
 * EditImageActivity.PhotoInfoList. saveToPdfOnThePhone accepts the offline dialog, so the PDF
 * lands in the phone's PDF folder. AsyncTasks run inline and setup removes the network, so every
 * step completes on the main looper that each step idles.
 */
package com.zenvetia.phone2pc.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zenvetia.phone2pc.customview.CornerView;
import com.zenvetia.ppcamera.CameraMainActivity;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.fragment.AppSession;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos taken with the camera, clipped and grayed, exported to one PDF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoToPdfTest {

    private AppSession mApp;
    private PreferenceInfoManager mPrefs;

    /** On the sign screen, offline, with no automatic light: the PDF stays on the phone. */
    @Before
    public void startOfflineOnFoneSign() {
        // Running AsyncTask work on the calling thread makes image processing finish before the
        // next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mApp = AppSession.onFoneSign();
        Context app = RuntimeEnvironment.getApplication();
        // A null active network is what makes saving ask to keep the PDF on the phone.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        mPrefs = PreferenceInfoManager.getInstance(app);
        mPrefs.setHasImageLight(false);
    }

    @After
    public void closeLink() throws Exception {
        AppSession.end(mApp);
    }

    @Test
    public void twoPhotosClippedAndGrayedBecomeATwoPagePdf() throws Exception {
        // No automatic clip either: the user clips by hand.
        mPrefs.setHasImageClip(false);

        Intent intent = AppSession.tap(mApp.activity, R.id.btn_camera);
        EditImageActivity edit = takePhoto(intent);
        // The first photo's entry is kept so that its color and gray files can still be checked
        // after later edits.
        PhotoInfo first = EditImageActivity.PhotoInfoList.get(0);

        // Clip: drag the left-top and right-bottom corners inwards, then Save applies it.
        edit.findViewById(R.id.btn_clip).performClick();
        ShadowLooper.idleMainLooper();
        CornerView corners = find(edit.findViewById(R.id.fl_object_layout), CornerView.class);
        assertEquals(View.VISIBLE, corners.getVisibility());
        // getCornerRect fills eight floats, four x,y pairs. p[4],p[5] is the corner moved by
        // +40,+30 and p[2],p[3] the one moved by -40,-30, both inwards.
        float[] p = new float[8];
        corners.getCornerRect(p);
        View zoom = edit.findViewById(R.id.zoom_layout);
        drag(zoom, p[4], p[5], 40, 30);
        drag(zoom, p[2], p[3], -40, -30);
        // mIsMoveCorner being set shows that the drags on the zoom layout reached the corner view.
        assertTrue(corners.mIsMoveCorner);
        edit.findViewById(R.id.btn_save_to_pdf).performClick();
        ShadowLooper.idleMainLooper();
        // Decoding bounds only reads the saved size without loading pixels. After the clip, both
        // sides must be smaller than the 800 x 600 photo.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(first.colorPath, size);
        assertTrue(size.outWidth + "x" + size.outHeight, size.outWidth < 800 && size.outHeight < 600);

        // Gray, from the colour popup.
        edit.findViewById(R.id.btn_change_color).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_gray).performClick();
        ShadowLooper.idleMainLooper();
        Bitmap gray = BitmapFactory.decodeFile(first.grayPath);
        // A gray pixel has equal channels; the centre of the photo lies on the light sheet, not
        // the dark table.
        int pixel = gray.getPixel(gray.getWidth() / 2, gray.getHeight() / 2);
        assertEquals(Color.red(pixel), Color.blue(pixel));

        // Next photo, then save to PDF and keep it on the phone.
        intent = AppSession.tap(edit, R.id.btn_next);
        edit = takePhoto(intent);
        saveToPdfOnThePhone(edit);

        String pdfPath = mPrefs.getPDFPath();
        assertTrue(pdfPath, pdfPath.startsWith(Global.SKSDDirPDFPath));
        // ISO-8859-1 maps every byte to one char, so binary streams inside the PDF cannot break
        // the text search.
        String pdf = new String(Files.readAllBytes(new File(pdfPath).toPath()), StandardCharsets.ISO_8859_1);
        // The negative lookahead counts /Type /Page objects but skips the /Type /Pages tree node,
        // so two photos give exactly two matches.
        Matcher page = Pattern.compile("/Type\\s*/Page(?!s)").matcher(pdf);
        int pages = 0;
        while (page.find()) {
            pages++;
        }
        assertEquals(2, pages);
        assertTrue(edit.isFinishing());
    }

    @Test
    public void autoClipCutsThePhotoAndItsPdfPageToTheSheet() throws Exception {
        // The clip setting keeps its default, on: the edit screen cuts the photo.
        EditImageActivity edit = takePhoto(AppSession.tap(mApp.activity, R.id.btn_camera));
        Bitmap clipped = BitmapFactory.decodeFile(EditImageActivity.PhotoInfoList.get(0).colorPath);
        String size = clipped.getWidth() + " " + clipped.getHeight();
        // The sheet in takePhoto's photo is 600 x 440.
        assertTrue(size, Math.abs(clipped.getWidth() - 600) <= 4 && Math.abs(clipped.getHeight() - 440) <= 4);

        saveToPdfOnThePhone(edit);
        File pdf = new File(mPrefs.getPDFPath());
        // The PDF page box must equal the clipped bitmap's size, since the string is built from
        // the bitmap's own width and height.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).contains("/MediaBox [ 0 0 " + size + " ]"));
    }

    /** Taps Save to PDF; offline, the app asks to keep the PDF on the phone, and the user says yes. */
    private static void saveToPdfOnThePhone(EditImageActivity edit) {
        edit.findViewById(R.id.btn_save_to_pdf).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the camera from the intent, taps its shutter and opens the edit screen it starts. */
    private static EditImageActivity takePhoto(Intent intent) throws Exception {
        assertEquals(CameraMainActivity.class.getName(), intent.getComponent().getClassName());
        CameraMainActivity camera = Robolectric.buildActivity(CameraMainActivity.class, intent).setup().get();
        // The first ImageButton found in the camera's view tree is pressed as the shutter.
        find(camera.getWindow().getDecorView(), ImageButton.class).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(camera).getNextStartedActivity();
        assertNotNull(next);
        // Robolectric's camera hands over an empty JPEG: the test puts a real photo in its place,
        // a light page on a dark table.
        PhotoInfo photo = EditImageActivity.PhotoInfoList.get(EditImageActivity.PhotoInfoList.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 60, 90));
        canvas.clipRect(100, 80, 700, 520);
        canvas.drawColor(Color.rgb(230, 220, 200));
        // The JPEG replaces the file at photo.colorPath before EditImageActivity is built, so the
        // edit screen loads this image.
        try (FileOutputStream out = new FileOutputStream(photo.colorPath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Robolectric.buildActivity(EditImageActivity.class, next).setup().get();
    }

    /**
     * Sends down, one move and up, 50 ms apart with the move and up at the same offset, so the
     * view sees a single drag from x,y to x+dx,y+dy.
     */
    private static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * Depth-first search that returns the first view of the type in child order, counting the root
     * itself, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
