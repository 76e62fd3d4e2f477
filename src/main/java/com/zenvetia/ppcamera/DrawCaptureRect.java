/*
 * A View that, when it holds no bitmap, strokes four L-shaped blue corner marks framing an area of
 * CameraMainActivity.previewW by previewH. The corner offset and arm end come from dimension
 * resources, and the right and bottom corners mirror the left and top ones by subtracting from
 * those static sizes. The full constructor passes a non-null bitmap through Bitmap.createBitmap
 * into myBitmap. Once myBitmap is set, onDraw adds nothing of its own and only the View's default
 * drawing runs.
 */
package com.zenvetia.ppcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.zenvetia.phone2pc.R;

public class DrawCaptureRect extends View {
    /**
     * Null unless the full constructor received a non-null bitmap; it decides whether onDraw draws
     * the corner marks.
     */
    Bitmap myBitmap;
    private int mtop;
    private int mleft;
    private int mwidth;
    private int mheight;
    private int mcolorfill;
    
    /**
     * The four ints are stored as given. A null bm leaves myBitmap null, so this view draws corner
     * marks just like one built with the context-only constructor.
     */
    public DrawCaptureRect(Context ctx, Bitmap bm,int left, int top, int width, int height)
    {
        super(ctx);
        
        if(bm != null)
        {
            myBitmap = Bitmap.createBitmap(bm);
        }
    
        mleft = left;
        mtop = top;
        mwidth = width;
        mheight = height;
    }

    /**
     * Leaves myBitmap null and every int field zero, so onDraw always draws the corner marks.
     */
    public DrawCaptureRect(Context context) {
		super(context);
	}

	@Override
    protected void onDraw(Canvas canvas) {
    	
    	// A new Paint is built on every draw: a blue, anti-aliased outline with a 5 px stroke.
    	Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        // The first line of each pair is the vertical arm and the second the horizontal one. Both
        // run from the offset to the second resource value, so if the offset were 20 and the end
        // 80, each arm would be 60 px long.
        if(myBitmap == null)
        {         
        	//left top
	        canvas.drawLine(getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		getResources().getDimension(R.dimen.camera_corner_line_length),paint);
	
	        // Horizontal arm of the top-left mark: it runs from (offset, offset) to (end, offset).
	        canvas.drawLine(getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		getResources().getDimension(R.dimen.camera_corner_line_length),
	        		 getResources().getDimension(R.dimen.camera_left_top_corner_coor) ,paint);
	        
	        
	        //left bottom
	        canvas.drawLine(getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		CameraMainActivity.previewH - getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		CameraMainActivity.previewH - getResources().getDimension(R.dimen.camera_corner_line_length),paint);
	     
	        // Bottom-left horizontal arm: the same x values as the top-left arm, with y taken as
	        // previewH minus the offset.
	        canvas.drawLine(getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		CameraMainActivity.previewH - getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		getResources().getDimension(R.dimen.camera_corner_line_length),
	        		CameraMainActivity.previewH - getResources().getDimension(R.dimen.camera_left_top_corner_coor) ,paint);
	        //right top
	        canvas.drawLine(CameraMainActivity.previewW - getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		CameraMainActivity.previewW - getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		getResources().getDimension(R.dimen.camera_corner_line_length),paint);
	     
	        // Right-side marks take x as previewW minus the offset or end, mirroring the left side
	        // across the preview width.
	        canvas.drawLine(CameraMainActivity.previewW - getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		CameraMainActivity.previewW - getResources().getDimension(R.dimen.camera_corner_line_length),
	        		 getResources().getDimension(R.dimen.camera_left_top_corner_coor) ,paint);
	        //right bottom
	        canvas.drawLine(CameraMainActivity.previewW - getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		CameraMainActivity.previewH - getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		CameraMainActivity.previewW - getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		CameraMainActivity.previewH - getResources().getDimension(R.dimen.camera_corner_line_length),paint);
	     
	        // Bottom-right horizontal arm: both x and y are mirrored, ending at (previewW - end,
	        // previewH - offset).
	        canvas.drawLine(CameraMainActivity.previewW - getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		CameraMainActivity.previewH - getResources().getDimension(R.dimen.camera_left_top_corner_coor),
	        		CameraMainActivity.previewW - getResources().getDimension(R.dimen.camera_corner_line_length),
	        		CameraMainActivity.previewH - getResources().getDimension(R.dimen.camera_left_top_corner_coor) ,paint);
        }   
        // Runs after the corners are drawn, so the default View drawing is still performed.
        super.onDraw(canvas);
    }
}
