/*
 * Draws a dimmed screen with a clear focus rectangle that the user resizes, and optionally moves,
 * by dragging. The box is built lazily from the screen resolution on first draw, changed by the
 * touch listener through updateBoxRect or a direct offset, and read back through getBox. Screen
 * size, preview size and orientation are static, so all instances share them. setResolution stores
 * the preview size and clears the screen size, while reset drops the preview size and the box so
 * the next draw recreates the default. Freeze mode makes the view ignore touches and makes reset
 * do nothing.
 */
package com.talsafen.ocr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talsafen.offlinelib.R;

public class FocusBoxView extends View {

    /**
     * Lower bounds in pixels, used for the default box and enforced by updateBoxRect.
     */
    private static final int MIN_FOCUS_BOX_WIDTH = 50;
    private static final int MIN_FOCUS_BOX_HEIGHT = 20;

    private final Paint paint;
    private final int maskColor;
    private final int frameColor;
    private final int cornerColor;
    /**
     * Null until getBoxRect first runs and again after reset, so getBox can return null.
     */
    private Rect box;
    private boolean freezeMode = false;
    private View.OnTouchListener touchListener;
    /**
     * When true, a drag deep inside the box moves it, and resizing keeps the box's position
     * instead of re-centring it on the screen.
     */
    boolean _enableMove = false;

    /**
     * Static and shared by all instances: PreviewRes is null until setResolution, and ScrRes is
     * loaded lazily in getBoxRect.
     */
    private static Point PreviewRes = null;
    private static Point ScrRes = null;
    private static int Orientation;

    public FocusBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.focus_box_mask);
        frameColor = resources.getColor(R.color.focus_box_frame);
        cornerColor = resources.getColor(R.color.focus_box_corner);
        setOnTouchListener(getTouchListener());
    }

    /**
     * Default box: 6/7 of the screen's shorter side wide and 1/9 of the screen height tall,
     * centred vertically. In landscape it is centred in the width left after subtracting the
     * button panel. Portrait 1080x1920 gives width 925, height 213, left (1080-925)/2 = 77, top
     * (1920-213)/2 = 853, so the box is (77, 853, 1002, 1066).
     */
    private Rect getBoxRect() {
        if (box == null) {
            if (ScrRes == null)
                ScrRes = FocusBoxUtils.getScreenResolution(getContext());
            int height = ScrRes.y;
            int width = ScrRes.x;
            boolean isPortrait = height > width;
            if (isPortrait) {
                width = (width * 6) / 7;
            } else {
                width = (height * 6) / 7; // horizontal
            }
            height /= 9;
            // Very small screens still get at least a 50x20 box.
            if (width == 0 || width < MIN_FOCUS_BOX_WIDTH)
                width = MIN_FOCUS_BOX_WIDTH;
            if (height == 0 || height < MIN_FOCUS_BOX_HEIGHT)
                height = MIN_FOCUS_BOX_HEIGHT;
            float panel = getContext().getResources().getDimension(R.dimen.button_pane_size);
            int leftOffset = isPortrait ? (ScrRes.x - width) : (int) (ScrRes.x - width - panel);
            leftOffset /= 2;
            int topOffset = (ScrRes.y - height) / 2;
            box = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
        }
        return box;
    }

    /**
     * Created once and cached. lastX/lastY hold the previous move position, with -1 meaning none
     * yet, so the first ACTION_MOVE after a down or up only records the position.
     */
    private View.OnTouchListener getTouchListener() {
        if (touchListener == null)
            touchListener = new View.OnTouchListener() {
                int lastX = -1;
                int lastY = -1;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Returning false leaves every touch unhandled while frozen.
                    if (freezeMode) return false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastX = -1;
                            lastY = -1;
                            return true;
                        case MotionEvent.ACTION_UP: {
                            lastX = -1;
                            lastY = -1;
                            return true;
                        }
                        case MotionEvent.ACTION_MOVE:
                            int currentX = (int) event.getX();
                            int currentY = (int) event.getY();

                            try {
                                Rect boxRect = getBoxRect();
                                final int BORDER_GRAB_PIX = 60;
                                final int ORTO_GRAB_PIX = 50;
                                final int MOVE_MARGIN_PIX = 32;
                                // Each zone test accepts either the current or the previous
                                // position, so a fast drag that jumps past a grab band keeps the
                                // same edge. Corners use a 60 px band on both axes and are tested
                                // before single edges. Single edges use a 50 px band and require
                                // the touch to lie within the box's span on the other axis.
                                if (lastX >= 0) {
                                    boolean atLeft = (currentX >= boxRect.left - BORDER_GRAB_PIX && currentX <= boxRect.left + BORDER_GRAB_PIX) ||
                                            (lastX >= boxRect.left - BORDER_GRAB_PIX && lastX <= boxRect.left + BORDER_GRAB_PIX);
                                    boolean atRight = (currentX >= boxRect.right - BORDER_GRAB_PIX && currentX <= boxRect.right + BORDER_GRAB_PIX) ||
                                            (lastX >= boxRect.right - BORDER_GRAB_PIX && lastX <= boxRect.right + BORDER_GRAB_PIX);
                                    boolean atTop = (currentY <= boxRect.top + BORDER_GRAB_PIX && currentY >= boxRect.top - BORDER_GRAB_PIX) ||
                                            (lastY <= boxRect.top + BORDER_GRAB_PIX && lastY >= boxRect.top - BORDER_GRAB_PIX);
                                    boolean atBottom = (currentY <= boxRect.bottom + BORDER_GRAB_PIX && currentY >= boxRect.bottom - BORDER_GRAB_PIX) ||
                                            (lastY <= boxRect.bottom + BORDER_GRAB_PIX && lastY >= boxRect.bottom - BORDER_GRAB_PIX);
                                    boolean insideY = (currentY <= boxRect.bottom && currentY >= boxRect.top) || (lastY <= boxRect.bottom && lastY >= boxRect.top);
                                    boolean insideX = (currentX <= boxRect.right && currentX >= boxRect.left) || (lastX <= boxRect.right && lastX >= boxRect.left);

                                    //left top
                                    if (atLeft && atTop) {
                                        // Deltas are doubled because updateBoxRect changes the
                                        // full width or height while keeping the box centred, so
                                        // the dragged edge follows the finger. Dragging the left
                                        // edge 10 px left gives dx = +20, and the box widens by 10
                                        // px on each side.
                                        updateBoxRect((lastX - currentX) * 2, (lastY - currentY) * 2);
                                        //right top
                                    } else if (atRight && atTop) {
                                        updateBoxRect((currentX - lastX) * 2, (lastY - currentY) * 2);
                                        //left bottom
                                    } else if (atLeft && atBottom) {
                                        updateBoxRect((lastX - currentX) * 2, (currentY - lastY) * 2);
                                        //right bottom
                                    } else if (atRight && atBottom) {
                                        updateBoxRect((currentX - lastX) * 2, (currentY - lastY) * 2);
                                        //left
                                    } else if (((currentX >= boxRect.left - ORTO_GRAB_PIX && currentX <= boxRect.left + ORTO_GRAB_PIX) ||
                                            (lastX >= boxRect.left - ORTO_GRAB_PIX && lastX <= boxRect.left + ORTO_GRAB_PIX)) && insideY) {
                                        updateBoxRect((lastX - currentX) * 2, 0);
                                        //right
                                    } else if (((currentX >= boxRect.right - ORTO_GRAB_PIX && currentX <= boxRect.right + ORTO_GRAB_PIX) ||
                                            (lastX >= boxRect.right - ORTO_GRAB_PIX && lastX <= boxRect.right + ORTO_GRAB_PIX)) && insideY) {
                                        updateBoxRect((currentX - lastX) * 2, 0);
                                        //top
                                    } else if (((currentY <= boxRect.top + ORTO_GRAB_PIX && currentY >= boxRect.top - ORTO_GRAB_PIX) ||
                                            (lastY <= boxRect.top + ORTO_GRAB_PIX && lastY >= boxRect.top - ORTO_GRAB_PIX)) && insideX) {
                                        updateBoxRect(0, (lastY - currentY) * 2);
                                        //bottom
                                    } else if (((currentY <= boxRect.bottom + ORTO_GRAB_PIX && currentY >= boxRect.bottom - ORTO_GRAB_PIX) ||
                                            (lastY <= boxRect.bottom + ORTO_GRAB_PIX && lastY >= boxRect.bottom - ORTO_GRAB_PIX)) && insideX) {
                                        updateBoxRect(0, (currentY - lastY) * 2);
                                    } else if (_enableMove && new Rect(boxRect.left + MOVE_MARGIN_PIX, boxRect.top + MOVE_MARGIN_PIX, boxRect.right - MOVE_MARGIN_PIX, boxRect.bottom - MOVE_MARGIN_PIX).contains(currentX, currentY)) {
                                        //move
                                        int PRx, PRy, PRsx, PRsy;
                                        // Reached only with move enabled and the touch more than
                                        // 32 px inside every edge. The allowed area is the preview
                                        // size centred on the screen. For Orientation 0 or 2 the
                                        // preview x pairs with the screen x; otherwise the
                                        // horizontal limit uses the y values and the vertical one
                                        // the x values. With PreviewRes null the
                                        // NullPointerException is caught below.
                                        PRx = PreviewRes.x;
                                        PRy = PreviewRes.y;
                                        if (Orientation != 0 && Orientation != 2) {
                                            PRx = PreviewRes.y;
                                            PRy = PreviewRes.x;
                                            PRsy = ScrRes.y;
                                            PRsx = ScrRes.x;
                                        } else {
                                            PRsy = ScrRes.x;
                                            PRsx = ScrRes.y;
                                        }
                                        box.offset(currentX - lastX, currentY - lastY);

                                        // Each limit resets a single edge, so a box pushed against
                                        // the border shrinks instead of stopping. Screen width
                                        // 1080 with preview width 1000 gives a left limit of 40
                                        // and a right limit of 1040.
                                        if (box.left < (PRsy - PRx) / 2) {
                                            box.left = (PRsy - PRx) / 2;
                                        }
                                        if (box.top < (PRsx - PRy) / 2) {
                                            box.top = (PRsx - PRy) / 2;
                                        }
                                        if (box.right > PRx + (PRsy - PRx) / 2) {
                                            box.right = PRx + (PRsy - PRx) / 2;
                                        }
                                        if (box.bottom > PRy + (PRsx - PRy) / 2) {
                                            box.bottom = PRy + (PRsx - PRy) / 2;
                                        }
                                    }
                                }
                            }catch (NullPointerException e){
                                //Stub
                            }
                            // Redraws and records the position on every move, including the first
                            // after a down and any whose step threw.
                            view.invalidate();
                            lastX = currentX;
                            lastY = currentY;
                            return true;
                        default:
                            return false;
                    }
                }
            };

        return touchListener;
    }

    /**
     * Width must stay between 50 and the screen width minus 4, with the panel also subtracted in
     * landscape; height must stay between 20 and the screen height minus 4. Because the final
     * check needs both sizes, an out-of-range axis blocks the other too. On a 1080-wide portrait
     * screen, a 925-wide box with dx = 200 reaches 1125 > 1076, so nothing changes.
     */
    private void updateBoxRect(int dx, int dy) {
        int height = ScrRes.y;
        int width = ScrRes.x;
        boolean isPortrait = height > width;
        float panelSize = getContext().getResources().getDimension(R.dimen.button_pane_size);
        // an out-of-range size stays 0 and leaves the box unchanged
        int newWidth = 0;
        if (isPortrait) {
            if (!(box.width() + dx > (ScrRes.x - 4) || box.width() + dx < MIN_FOCUS_BOX_WIDTH))
                newWidth = box.width() + dx;
        } else {
            if (!(box.width() + dx + panelSize > (ScrRes.x - 4) || box.width() + dx < MIN_FOCUS_BOX_WIDTH))
                newWidth = box.width() + dx;
        }

        int newHeight = 0;
        if (box.height() + dy <= (ScrRes.y - 4) && box.height() + dy >= MIN_FOCUS_BOX_HEIGHT)
            newHeight = box.height() + dy;

        // Used only outside move mode, where the box is re-centred on the screen; in landscape it
        // is centred in the width left after the panel.
        int leftOffset = isPortrait ? ((ScrRes.x - newWidth) / 2) : ((ScrRes.x - newWidth - (int) panelSize) / 2);
        int topOffset = (ScrRes.y - newHeight) / 2;

        if (newWidth >= MIN_FOCUS_BOX_WIDTH && newHeight >= MIN_FOCUS_BOX_HEIGHT) {
            // Shifting left and top by half the delta grows the box around its current centre. The
            // box is then limited to the preview area centred on the screen, using screen and
            // preview x/y as given, without the orientation swap of the move branch.
            if (_enableMove) {
                int newLeft = box.left - dx/2;
                int newTop = box.top - dy/2;
                if(newLeft < (ScrRes.x - PreviewRes.x)/2) newLeft = (ScrRes.x - PreviewRes.x)/2;
                if(newLeft + newWidth > PreviewRes.x + (ScrRes.x - PreviewRes.x)/2) newWidth = PreviewRes.x + (ScrRes.x - PreviewRes.x)/2 - newLeft;
                if(newTop < (ScrRes.y - PreviewRes.y)/2) newTop = (ScrRes.y - PreviewRes.y)/2;
                if((newTop + newHeight) > PreviewRes.y + (ScrRes.y - PreviewRes.y)/2) newHeight = PreviewRes.y + (ScrRes.y - PreviewRes.y)/2 - newTop;
                box = new Rect(newLeft, newTop, newLeft + newWidth, newTop + newHeight);
            } else {
                box = new Rect(leftOffset, topOffset, leftOffset + newWidth, topOffset + newHeight);
            }
        }
    }

    /**
     * Returns the field itself, so callers see later changes; null before the first draw or after
     * reset.
     */
    public Rect getBox() {
        return box;
    }


    @Override
    public void onDraw(Canvas canvas) {
        // The mask covers four bands: above, left, right and below the box. The +1 offsets leave
        // the box's right and bottom pixel rows unmasked. The frame is then drawn about 2 px thick
        // along the box's inner edges.
        Rect boxRect = getBoxRect();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        paint.setColor(maskColor);
        canvas.drawRect(0, 0, width, boxRect.top, paint);
        canvas.drawRect(0, boxRect.top, boxRect.left, boxRect.bottom + 1, paint);
        canvas.drawRect(boxRect.right + 1, boxRect.top, width, boxRect.bottom + 1, paint);
        canvas.drawRect(0, boxRect.bottom + 1, width, height, paint);

        paint.setAlpha(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(frameColor);
        canvas.drawRect(boxRect.left, boxRect.top, boxRect.right + 1, boxRect.top + 2, paint);
        canvas.drawRect(boxRect.left, boxRect.top + 2, boxRect.left + 2, boxRect.bottom - 1, paint);
        canvas.drawRect(boxRect.right - 1, boxRect.top, boxRect.right + 1, boxRect.bottom - 1, paint);
        canvas.drawRect(boxRect.left, boxRect.bottom - 1, boxRect.right + 1, boxRect.bottom + 1, paint);

        paint.setColor(cornerColor);
        // Each corner mark is an L whose vertex lies 32 px outside the box on both axes. Each arm
        // is 64 px long and reaches 32 px past the box edge.
        int cornerSize = 32;
        //top left
        canvas.drawLine(boxRect.left - cornerSize, boxRect.top - cornerSize, boxRect.left + cornerSize, boxRect.top - cornerSize, paint);
        canvas.drawLine(boxRect.left - cornerSize, boxRect.top - cornerSize, boxRect.left - cornerSize, boxRect.top + cornerSize, paint);
        //top right
        canvas.drawLine(boxRect.right + cornerSize, boxRect.top - cornerSize, boxRect.right - cornerSize, boxRect.top - cornerSize, paint);
        canvas.drawLine(boxRect.right + cornerSize, boxRect.top - cornerSize, boxRect.right + cornerSize, boxRect.top + cornerSize, paint);
        //bottom left
        canvas.drawLine(boxRect.left - cornerSize, boxRect.bottom + cornerSize, boxRect.left + cornerSize, boxRect.bottom + cornerSize, paint);
        canvas.drawLine(boxRect.left - cornerSize, boxRect.bottom - cornerSize, boxRect.left - cornerSize, boxRect.bottom + cornerSize, paint);
        //bottom right
        canvas.drawLine(boxRect.right + cornerSize, boxRect.bottom + cornerSize, boxRect.right - cornerSize, boxRect.bottom + cornerSize, paint);
        canvas.drawLine(boxRect.right + cornerSize, boxRect.bottom - cornerSize, boxRect.right + cornerSize, boxRect.bottom + cornerSize, paint);
    }

    /**
     * Because PreviewRes is static, clearing it affects every instance, and move-mode steps fail
     * until setResolution runs again. The next draw rebuilds the default box.
     */
    public void reset() {
        if (freezeMode) return;
        PreviewRes = null;
        box = null;
        invalidate();
    }

    public void setFreezeMode(boolean Freeze){
        freezeMode = Freeze;
    }
    public boolean getFreezeMode(){
        return freezeMode;
    }

    /**
     * Stores the preview size and orientation for all instances and clears ScrRes. getBoxRect
     * reloads ScrRes only while box is null, so resizing needs the box to be rebuilt after this
     * call.
     */
    public void setResolution (int X, int Y, int Orientation){
        FocusBoxView.PreviewRes = new Point(X, Y);
        FocusBoxView.Orientation = Orientation;
        ScrRes = null;
    }
}
