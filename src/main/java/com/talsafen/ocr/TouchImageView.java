/*
 * An image view that fits a picture to its bounds, lets the user pan and pinch-zoom it through one
 * shared Matrix, and draws OCR result rectangles over it. The touch listener set up in
 * sharedConstructing feeds a ScaleGestureDetector, moves the matrix on drags, toggles per-result
 * selection through clickRange, and in selection mode builds a rectangle from two touch points.
 * onMeasure computes the fit-to-view matrix and then runs correctResRect once to rescale the
 * result rectangles. onDraw maps each rectangle through converRect with the current matrix and
 * masks the area outside the selection box. Every selection toggle is reported to an
 * IResultListener.
 */
package com.talsafen.ocr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.talsafen.offlinelib.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TouchImageView extends AppCompatImageView {

	/**
	 * Listener.
	 */
	public interface IResultListener {
		/**
		 * Receives the ranges that are selected right after clickRange toggles one; it is called
		 * even when a debounced call left the selection unchanged.
		 */
		void onTextChanged(TessEngine.ResultRange[] result);
	}

	/**
	 * Scales the shared matrix and keeps saveScale, the cumulative zoom, inside [minScale,
	 * maxScale]. When clamping occurs, the step factor is recomputed so the matrix lands exactly
	 * on the bound. Example: saveScale 2.8 with factor 1.2 gives 3.36, which is clamped to 3, and
	 * the factor becomes 3 / 2.8 ≈ 1.071.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float mScaleFactor = detector.getScaleFactor();
			float origScale = saveScale;
			saveScale *= mScaleFactor;
			if (saveScale > maxScale) {
				saveScale = maxScale;
				mScaleFactor = maxScale / origScale;
			} else if (saveScale < minScale) {
				saveScale = minScale;
				mScaleFactor = minScale / origScale;
			}

			// While the zoomed content is no larger than the view on either axis, it zooms about
			// the view centre so it stays centred; otherwise it zooms about the fingers' focus
			// point. fixTrans then pulls the translation back into range.
			if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
				matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
			else
				matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

			fixTrans();
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// ZOOM is ORed in, so a DRAG bit that is already set survives. Only ACTION_UP and
			// ACTION_POINTER_UP reset mode to NONE.
			mode |= ZOOM;
			return true;
		}
	}

	/**
	 * Kept in ResultRange.extra: the selection flag, plus the time of the last toggle, which
	 * clickRange uses for its 2-second debounce.
	 */
	class RangeExtra {
		boolean selected = false;
		Date selectedTime;
	}

	/**
	 * Maximum movement in pixels, on each axis, between down and up for a release to count as a
	 * click and call performClick.
	 */
	static final int CLICK = 3;

	static final int DRAG = 1;
	static final int NONE = 0;

	static final int ZOOM = 2;
	/**
	 * Minimum movement in pixels on at least one axis before touch_move extends the path.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	private final int maskColor;

	private final int frameColor;

	private final int cornerColor;

	private final int lowConfColor;

	private final int normalConfColor;

	Context context;
	Matrix matrix;
	PointF last = new PointF();
	PointF start = new PointF();
	/**
	 * Bounds for saveScale, measured relative to the fit-to-view scale; setMaxZoom replaces
	 * maxScale.
	 */
	float minScale = 1f;
	float maxScale = 3f;
	/**
	 * Scratch buffer for the nine matrix values, reused by fixTrans on every call.
	 */
	float[] m;
	int viewWidth, viewHeight;
	int oldMeasuredHeight, oldMeasuredWidth;
	/**
	 * A value of 1 means unzoomed; onMeasure only recomputes the fit when saveScale is exactly 1.
	 */
	float saveScale = 1f;
	/**
	 * Size in view pixels of the image area laid out by onMeasure. Multiplying it by saveScale
	 * gives the content size used to clamp panning.
	 */
	protected float origWidth, origHeight;
	/**
	 * Bit set of DRAG and ZOOM. A touch that starts inside the box leaves DRAG clear, so the moves
	 * that follow swipe over ranges instead of panning.
	 */
	int mode = NONE;

	/**
	 * A null value puts onDraw into its error-message state. An empty array draws only the mask
	 * and frame.
	 */
	private TessEngine.ResultRange[] _arr = null;
	private IResultListener _resultListener;
	/**
	 * Selection box. onDraw maps it through the image matrix unless _noBoxCorrection says it is
	 * already in view coordinates.
	 */
	Rect _box = null;
	boolean _noBoxCorrection = false;

	boolean _enableSelection = false;
	boolean _asIsSelectionRect = false;
	/**
	 * Subtracted from the free space in onMeasure before halving, so the fitted image moves up and
	 * left by half of each value and origWidth/origHeight grow by the full value.
	 */
	int _dX = 0, _dY = 0;
	boolean _needCaption = false;

	String[] arrTransText = null;

	/**
	 * Finger trace built by touch_start, touch_move and touch_up while a touch moves inside the
	 * box; circlePath marks the latest point.
	 */
	private Path mPath = new Path();
	private Paint mPaintPath;

	private float mX;

	private float mY;

	private Path circlePath = new Path();

	/**
	 * Corners of a selection rectangle being dragged; an x of -1 marks a corner as unset.
	 */
	PointF _pointSel1 = new PointF(-1, -1);
	PointF _pointSel2 = new PointF(-1, -1);

	/**
	 * Makes sure correctResRect rescales a result set only once. setResults and clearResults reset
	 * it.
	 */
	boolean resCorrected = false;
	ScaleGestureDetector mScaleDetector;

	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Constructor.
	 */
	public TouchImageView(Context context) {
		// Reads the overlay colours and sets up the path paint, then sharedConstructing installs
		// the matrix and the touch handling.
		super(context);
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.focus_box_mask);
		frameColor = resources.getColor(R.color.focus_box_frame);
		cornerColor = resources.getColor(R.color.focus_box_corner);
		lowConfColor = resources.getColor(R.color.focus_box_low_conf);
		normalConfColor = resources.getColor(R.color.focus_box_normal_conf);

		mPaintPath = new Paint();
		mPaintPath.setAntiAlias(true);
		mPaintPath.setDither(true);
		mPaintPath.setColor(0xFF00FF00);
		mPaintPath.setStyle(Paint.Style.STROKE);
		mPaintPath.setStrokeJoin(Paint.Join.ROUND);
		mPaintPath.setStrokeCap(Paint.Cap.ROUND);
		mPaintPath.setStrokeWidth(12);

		sharedConstructing(context);
	}

	/**
	 * Wraps the text to the rectangle's width and centres it horizontally. For vertical centring,
	 * the block height is estimated as line count times the glyph-bounds height of the whole text.
	 * Example: 2 lines, th 20, centre y 500 gives a top of 480.
	 */
	private void DrawTextInBox(Canvas cv_, TextPaint tp_, Rect rc_, String txt_) {

		tp_.setAntiAlias(true);

		StaticLayout sl = new StaticLayout(txt_, tp_, rc_.width(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);

		cv_.save();

		float th = getTextHeight(txt_, tp_);

		int lc = sl.getLineCount();

		float top = rc_.exactCenterY() - lc * th / 2.0f;

		cv_.translate(rc_.left, top);

		sl.draw(cv_);
		cv_.restore();

	}

	/**
	 * Only ranges that already have a RangeExtra are deselected.
	 */
	private void clearRanges() {
		for (TessEngine.ResultRange r : _arr) {
			if (r.extra != null)
				((RangeExtra) r.extra).selected = false;
		}
	}

	/**
	 * Toggles a range's selection. With mayReselect true (swipe moves), a range toggled less than
	 * 2000 ms ago is left alone, so sliding across it does not make it flicker. selectedTime is
	 * refreshed on every call, so continued sliding keeps the range locked.
	 */
	private void clickRange(TessEngine.ResultRange rr, boolean mayReselect) {
		if (rr == null) {
			return;
		}
		if (rr.extra == null) {
			rr.extra = new RangeExtra();
		}
		boolean rangeWasNotSelectedRecently = false;
		if (((RangeExtra) rr.extra).selectedTime == null || (new Date().getTime() - ((RangeExtra) rr.extra).selectedTime.getTime() > 2000)) {
			rangeWasNotSelectedRecently = true;
		}

		if (!mayReselect || rangeWasNotSelectedRecently) {
			((RangeExtra) rr.extra).selected = !((RangeExtra) rr.extra).selected;
		}
		((RangeExtra) rr.extra).selectedTime = new Date();
		if (_resultListener != null)
			_resultListener.onTextChanged(getSelectedResultArray());
	}

	/**
	 * Runs once per result set, after the first successful fit in onMeasure. It passes each result
	 * rectangle and the box through converRect with correct_ set, which divides the coordinates by
	 * the fit scale. Example: a fit scale of 0.5 turns (10,10,20,20) into (20,20,40,40), which
	 * onDraw then maps through the image matrix.
	 */
	private void correctResRect() {
		if (resCorrected)
			return;

		if (_arr != null) {
			for (TessEngine.ResultRange el : _arr) {
				// arr_.clone() in setResults copies only the array, so this replaces rc in the
				// caller's ResultRange objects as well.
				el.rc = converRect(el.rc, true, false);
			}
		}
		if (_box != null) {
			_box = converRect(_box, true, false);
		}
		resCorrected = true;
	}

	/**
	 * Cleans results.
	 */
	public void clearResults(boolean withRect_, boolean noBoxCorrection_) {
		_noBoxCorrection = noBoxCorrection_;
		if (withRect_) {
			// A new Rect() is empty, so the mask then covers the whole view apart from its
			// top-left pixel.
			_box = new Rect();
		}
		// An empty array rather than null, so onDraw draws the overlay instead of the error
		// message.
		_arr = new TessEngine.ResultRange[0];
		resCorrected = false;
		arrTransText = null;
		invalidate();
	}

	public Rect converRect(Rect rect) {
		return converRect(rect, false, false);
	}

	/**
	 * With both flags false, it maps through a copy of the current image matrix, which gives view
	 * coordinates. Otherwise it builds a matrix from the fit geometry alone: notToOriginalImage_
	 * subtracts the centring offsets, then correct_ divides by the fit scale. Example: a 1000x800
	 * view and a 2000x1000 image give scale min(0.5, 0.8) = 0.5, deltaX 0 and deltaY (800 - 500) /
	 * 2 = 150. That branch needs a drawable to be set. The int casts truncate toward zero.
	 */
	public Rect converRect(Rect _rect_, boolean correct_, boolean notToOriginalImage_) {

		RectF rc = new RectF(_rect_.left, _rect_.top, _rect_.right, _rect_.bottom);

		Matrix _matrix = new Matrix(matrix);

		if (correct_ || notToOriginalImage_) {

			_matrix = new Matrix();

			Drawable drawable = this.getDrawable();

			int intrinsicWidth = drawable.getIntrinsicWidth();
			int intrinsicHeight = drawable.getIntrinsicHeight();

			float cScaleX = (float) viewWidth / (float) intrinsicWidth;
			float cScaleY = (float) viewHeight / (float) intrinsicHeight;

			float scale = Math.min(cScaleX, cScaleY);

			float deltaY = this.viewHeight - intrinsicHeight * scale;
			float deltaX = this.viewWidth - intrinsicWidth * scale;

			deltaX /= 2.0f;
			deltaY /= 2.0f;

			if (notToOriginalImage_) {
				_matrix.postTranslate(-deltaX, -deltaY);
			}

			if (correct_) {
				scale = 1.0f / scale;
				_matrix.postScale(scale, scale);
			}
		}

		_matrix.mapRect(rc);

		Rect res = new Rect((int) rc.left, (int) rc.top, (int) rc.right, (int) rc.bottom);
		return res;
	}

	/**
	 * Clamps the translation. Content larger than the view cannot leave empty space at an edge,
	 * and smaller content cannot move past the view bounds.
	 */
	void fixTrans() {
		matrix.getValues(m);
		float transX = m[Matrix.MTRANS_X];
		float transY = m[Matrix.MTRANS_Y];

		float fixTransX = getFixTrans(transX, viewWidth, origWidth * saveScale);
		float fixTransY = getFixTrans(transY, viewHeight, origHeight * saveScale);

		if (fixTransX != 0 || fixTransY != 0)
			matrix.postTranslate(fixTransX, fixTransY);
	}

	/**
	 * Cancels drag movement along an axis where the content fits inside the view.
	 */
	float getFixDragTrans(float delta, float viewSize, float contentSize) {
		if (contentSize <= viewSize) {
			return 0;
		}
		return delta;
	}

	/**
	 * Returns the shift that moves trans back into the allowed range, or 0. Example: view 1000 and
	 * content 1500 give the range [-500, 0], so trans -600 returns 100. Content 600 gives [0,
	 * 400], so trans 450 returns -50.
	 */
	float getFixTrans(float trans, float viewSize, float contentSize) {
		float minTrans, maxTrans;

		if (contentSize <= viewSize) {
			minTrans = 0;
			maxTrans = viewSize - contentSize;
		} else {
			minTrans = viewSize - contentSize;
			maxTrans = 0;
		}

		if (trans < minTrans)
			return -trans + minTrans;
		if (trans > maxTrans)
			return -trans + maxTrans;
		return 0;
	}

	/**
	 * Height of the tight glyph bounds, so the result depends on which ascenders and descenders
	 * the text contains.
	 */
	private static float getTextHeight(String text_, Paint paint_) {

		Rect rect = new Rect();
		paint_.getTextBounds(text_, 0, text_.length(), rect);
		return rect.height();
	}

	/**
	 * Returns the selected result ranges.
	 */
	public TessEngine.ResultRange[] getSelectedResultArray() {
		// Never returns null. Null results give an empty array, and each selected range is
		// included in array order.
		if (_arr == null) {
			return new TessEngine.ResultRange[0];
		}

		List<TessEngine.ResultRange> l = new ArrayList<TessEngine.ResultRange>();

		for (TessEngine.ResultRange rr : _arr) {
			if (rr.extra != null && ((RangeExtra) rr.extra).selected) {
				l.add(rr);
			}
		}
		return l.toArray(new TessEngine.ResultRange[l.size()]);
	}

	/**
	 * Returns the current selection rectangle.
	 */
	public Rect getSelectionRect() {
		// Uses the mode last set by setAsIsSelectionRectMode or setSelectionRect.
		return getSelectionRect(_asIsSelectionRect);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// No results: only the error string is drawn, centred, and the overlays are skipped.
		if (_arr == null) {

			TextPaint tp = new TextPaint();
			tp.setColor(Color.WHITE);
			tp.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()));

			Rect rc = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

			DrawTextInBox(canvas, tp, rc, context.getString(R.string.ocr_res_err));

			return;
		}
		// These locals shadow the measured fields with the canvas size.
		int viewWidth = canvas.getWidth();
		int viewHeight = canvas.getHeight();
		int highlightStrokeWidth = 4;

		// Single-argument clearResults sets _noBoxCorrection, so a box then counts as already
		// being in view coordinates.
		Rect _rmap = _noBoxCorrection ? _box : converRect(_box);
				
		// Draw rectangles for the results
		paint.setStyle(Paint.Style.STROKE);

		for (TessEngine.ResultRange rr : _arr) {
			Rect rrmap = converRect(rr.rc);

			// Check to see if the user selected this range
			boolean selected = (rr.extra != null) && ((RangeExtra) rr.extra).selected;

			// Unselected outlines grow by the stroke width. Selected ranges keep rrmap for the
			// white fill and draw their outline on rcb, which is grown by the same amount.
			if (!selected) {
				rrmap.left -= highlightStrokeWidth;
				rrmap.top -= highlightStrokeWidth;
				rrmap.right += highlightStrokeWidth;
				rrmap.bottom += highlightStrokeWidth;
			}
			// Show selected with a filled rectangle
			if (selected) {
				Rect rcb = new Rect(rrmap);
				rcb.left -= highlightStrokeWidth;
				rcb.top -= highlightStrokeWidth;
				rcb.right += highlightStrokeWidth;
				rcb.bottom += highlightStrokeWidth;
				// Outline colour depends on confidence: above 70 uses the normal colour, and 70 or
				// below uses the low colour.
				if (rr.conf > 70)
					paint.setColor(normalConfColor);
				else
					paint.setColor(lowConfColor);
				
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(highlightStrokeWidth);
				canvas.drawRect(rcb, paint);

				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.WHITE);
				canvas.drawRect(rrmap, paint);
			} else {
				// Show unselected in thick boxes.
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(highlightStrokeWidth);

				if (rr.conf > 70)
					paint.setColor(normalConfColor);
				else
					paint.setColor(lowConfColor);
				canvas.drawRect(rrmap, paint);
			}

			// Selected text is drawn in black on the white fill. w holds the height-fitting size
			// and h the width-fitting size, and the smaller one is used so the text fits both
			// ways. The baseline sits on the rectangle's bottom edge.
			if (selected) {
				paint.setColor(Color.BLACK);
				// Draw the text for this line with a font big enough to fit the line
				// exactly.
				float w = getTextSizeForHight(paint, rrmap.height(), rr.text);
				float h = getTextSizeForWidth(paint, rrmap.width(), rr.text);
				paint.setTextSize(w > h ? h : w);
				canvas.drawText(rr.text, rrmap.left, rrmap.bottom, paint);
			}
		}

		// While a drag selection is in progress, its two points are normalised to min/max corners;
		// otherwise the mapped box is used.
		Rect rc = _pointSel1.x != -1 && _pointSel2.x != -1 ? new Rect((int) (_pointSel1.x < _pointSel2.x ? _pointSel1.x : _pointSel2.x),
				(int) (_pointSel1.y < _pointSel2.y ? _pointSel1.y : _pointSel2.y),
				(int) (_pointSel2.x < _pointSel1.x ? _pointSel1.x : _pointSel2.x),
				(int) (_pointSel2.y < _pointSel1.y ? _pointSel1.y : _pointSel2.y)) : _rmap;
		// Draw unselected regions slightly transparent.
		paint.setColor(maskColor);
		paint.setStyle(Paint.Style.FILL);
		// Four mask bands cover the area above, left of, right of and below rc; the +1 offsets
		// start the mask just past the right and bottom edges.
		canvas.drawRect(0, 0, viewWidth, rc.top, paint);
		canvas.drawRect(0, rc.top, rc.left, rc.bottom + 1, paint);
		canvas.drawRect(rc.right + 1, rc.top, viewWidth, rc.bottom + 1, paint);
		canvas.drawRect(0, rc.bottom + 1, viewWidth, viewHeight, paint);

		// Draw focus rectangle.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(frameColor);
		paint.setAlpha(0);

		int strokeWidth = 2;

		canvas.drawRect(rc.left, rc.top, rc.right + 1, rc.top + strokeWidth, paint);
		canvas.drawRect(rc.left, rc.top + strokeWidth, rc.left + strokeWidth, rc.bottom - 1, paint);
		canvas.drawRect(rc.right - 1, rc.top, rc.right + 1, rc.bottom - 1, paint);
		canvas.drawRect(rc.left, rc.bottom - 1, rc.right + 1, rc.bottom + 1, paint);

		// The caption is drawn on top of everything else. It stays visible until the next touch,
		// because onTouch clears _needCaption.
		if (_needCaption) {

			TextPaint tp = new TextPaint();
			tp.setColor(Color.WHITE);
			tp.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()));

			Rect rcc = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

			DrawTextInBox(canvas, tp, rcc, context.getString(R.string.ocr_selection_prompt));

			return;
		}

	}

	/**
	 * MATRIX scale type makes setImageMatrix(matrix) decide where the drawable is drawn, so every
	 * pan and zoom goes through the shared matrix.
	 */
	private void sharedConstructing(Context context) {
		super.setClickable(true);
		this.context = context;
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		matrix = new Matrix();
		m = new float[9];
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every event goes to the scale detector before the switch, so pinch scaling is
				// already in the matrix when the event's own handling runs.
				mScaleDetector.onTouchEvent(event);
				PointF curr = new PointF(event.getX(), event.getY());

				_needCaption = false;

				switch (event.getAction()) {
				// A lifted finger ends any drag or zoom and drops the in-progress selection
				// corners.
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					_pointSel1.x = -1;
					_pointSel2.x = -1;
					break;

				case MotionEvent.ACTION_DOWN:

					// In selection mode, one finger anchors the first corner. A multi-finger down
					// clears the anchor and empties the box.
					if (_enableSelection) {
						// Start a selection rectangle.
						if (event.getPointerCount() == 1) {
							_pointSel1 = curr;
						} else {
							_pointSel1.x = -1;
							_box = new Rect();
						}
					}
					// A touch inside the on-screen box starts the finger trace and leaves DRAG
					// clear. Anywhere else it records last and start, and ACTION_UP uses start for
					// click detection.
					if (_box != null && converRect(_box).contains((int) curr.x, (int) curr.y)) {
						touch_start(curr.x, curr.y);
					} else {
						last.set(curr);
						start.set(last);
						mode |= DRAG;
					}

					// Check to see if the user selected with a single click.
					TessEngine.ResultRange rr = findRect((int) curr.x, (int) curr.y);
					// A tap on a range toggles it at once, with no debounce.
					if (rr != null) {
						clickRange(rr, false);
					}
					break;

				case MotionEvent.ACTION_MOVE:
					// In selection mode, a one-finger drag moves the second corner.
					if (_enableSelection && ((mode & DRAG) > 0) && event.getPointerCount() == 1) {
						_pointSel2 = curr;
					}

					// Panning happens with several fingers, or with one when selection is off. It
					// cancels the selection corner and, in selection mode, empties the box.
					if (((mode & DRAG) > 0) && (event.getPointerCount() > 1 || !_enableSelection)) {
						_pointSel2.x = -1;
						if (_enableSelection)
							_box = new Rect();

						float deltaX = curr.x - last.x;
						float deltaY = curr.y - last.y;
						// Movement along an axis where the content fits is dropped, and fixTrans
						// then clamps what remains.
						float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * saveScale);
						float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight * saveScale);
						matrix.postTranslate(fixTransX, fixTransY);
						fixTrans();
						last.set(curr.x, curr.y);
					} else if (((mode & DRAG) == 0)) {
						TessEngine.ResultRange rd = findRect((int) curr.x, (int) curr.y);
						if (rd != null) {
							clickRange(rd, true);
						}

						Rect rcm = converRect(_box);
						if (rcm.contains((int) curr.x, (int) curr.y)) {
							touch_move(curr.x, curr.y);
						}
					}
					break;

				case MotionEvent.ACTION_UP:
					mode = NONE;
					// Releasing with both corners set commits their normalised rectangle, in view
					// coordinates, as the box.
					if (-1 != _pointSel1.x && -1 != _pointSel2.x) {
						_box = new Rect(
								(int) (_pointSel1.x < _pointSel2.x ? _pointSel1.x : _pointSel2.x),
								(int) (_pointSel1.y < _pointSel2.y ? _pointSel1.y : _pointSel2.y),
								(int) (_pointSel2.x < _pointSel1.x ? _pointSel1.x : _pointSel2.x),
								(int) (_pointSel2.y < _pointSel1.y ? _pointSel1.y : _pointSel2.y));
					}
					_pointSel1.x = -1;
					_pointSel2.x = -1;

					// A release within 3 pixels of the down point on both axes counts as a click.
					int xDiff = (int) Math.abs(curr.x - start.x);
					int yDiff = (int) Math.abs(curr.y - start.y);
					if (xDiff < CLICK && yDiff < CLICK) {
						performClick();
					}
					touch_up();
				}

				// The matrix is reapplied and the view redrawn after every event, including ones
				// no case handled.
				setImageMatrix(matrix);
				invalidate();
				return true;
			}

		});
	}

	/**
	 * Returns the first range, in array order, whose on-screen rectangle overlaps a 6x6 pixel
	 * square around the touch point.
	 */
	private TessEngine.ResultRange findRect(int touchX, int touchY) {
		if (_arr == null) {
			return null;
		}

		for (TessEngine.ResultRange e : _arr) {
			if (this.converRect(e.rc).intersect(touchX - 3, touchY - 3, touchX + 3, touchY + 3)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Joins the texts of the selected ranges with single spaces, with no space at either end.
	 */
	private String getSelectedResult() {
		StringBuffer buffer = new StringBuffer();

		for (TessEngine.ResultRange rr : _arr) {
			if (rr.extra != null && ((RangeExtra) rr.extra).selected) {
				buffer.append(rr.text);
				buffer.append(" ");
			}
		}

		return buffer.toString().trim();
	}

	/**
	 * Measures the text at a reference size of 48 and scales linearly. Example: a bounds height of
	 * 36 with a desired height of 18 gives 48 * 18 / 36 = 24. The paint is left at size 48
	 * afterwards.
	 */
	private static float getTextSizeForHight(Paint paint, float desiredHeight, String text) {

		// Get the bounds of the text, using our testTextSize.
		float testTextSize = 48f;
		paint.setTextSize(testTextSize);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		// Calculate the desired size as a proportion of our testTextSize.
		float desiredTextSize = testTextSize * desiredHeight / bounds.height();

		return desiredTextSize;
	}

	/**
	 * Same linear scaling as the height version, but based on the bounds width.
	 */
	private static float getTextSizeForWidth(Paint paint, float desiredWidth, String text) {

		// Get the bounds of the text, using our testTextSize.
		float testTextSize = 48f;
		paint.setTextSize(testTextSize);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		// Calculate the desired size as a proportion of our testTextSize.
		float desiredTextSize = testTextSize * desiredWidth / bounds.width();

		return desiredTextSize;
	}

	private static void setTextSizeForHight(Paint paint, float desiredHeight, String text) {
		paint.setTextSize(getTextSizeForHight(paint, desiredHeight, text));
	}

	private static void setTextSizeForWidth(Paint paint, float desiredWidth, String text) {
		paint.setTextSize(getTextSizeForWidth(paint, desiredWidth, text));
	}

	/**
	 * Adds a quadratic segment that ends at the midpoint between the previous point and the new
	 * one, using the previous point as the control point, which smooths the trace. Moves under 4
	 * pixels on both axes are ignored.
	 */
	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;

			circlePath.reset();
			circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
		}
	}

	/**
	 * Starts a new trace at the touch point; it has to run before touch_move so mX and mY hold a
	 * valid previous point.
	 */
	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	/**
	 * Both paths are reset right after the final line is added, so no trace survives a release.
	 */
	private void touch_up() {
		mPath.lineTo(mX, mY);
		circlePath.reset();
		mPath.reset();
	}

	public void setAsIsSelectionRectMode(boolean asIs_) {
		_asIsSelectionRect = asIs_;
	}

	public void setEnableSelection(boolean enable_) {
		_enableSelection = enable_;
	}

	public void setMaxZoom(float max) {
		maxScale = max;
	}

	public void setNeedCaption(boolean nc_) {
		_needCaption = nc_;
	}

	public void setResultListener(IResultListener _resultListener) {
		this._resultListener = _resultListener;
	}

	/**
	 * Sets the results and the image offsets.
	 */
	public void setResults(TessEngine.ResultRange[] arr_, Rect box_, boolean correct_, int dX, int dY) {
		setResults(arr_, box_, correct_);
		_dX = dX;
		_dY = dY;
	}

	/**
	 * A non-empty rectangle also makes getSelectionRect return the box unchanged.
	 */
	public void setSelectionRect(Rect rc) {
		this._box = rc;
		_asIsSelectionRect = !rc.isEmpty();
	}

	public void updateTranslation(String[] translations_) {
		arrTransText = translations_;
		invalidate();
	}

	/**
	 * In-progress corners are returned in view coordinates. Otherwise the box is taken back
	 * through the matrix by subtracting its translation and then dividing by its scale. Example:
	 * translation (100, 50) and scale 2 turn (300,250,500,450) into (100,100,200,200).
	 */
	public Rect getSelectionRect(boolean asIs) {
		if (asIs) {
			return _box;
		}

		if (-1 != _pointSel1.x && -1 != _pointSel2.x) {
			return new Rect((int) (_pointSel1.x < _pointSel2.x ? _pointSel1.x : _pointSel2.x),
					(int) (_pointSel1.y < _pointSel2.y ? _pointSel1.y : _pointSel2.y),
					(int) (_pointSel2.x < _pointSel1.x ? _pointSel1.x : _pointSel2.x),
					(int) (_pointSel2.y < _pointSel1.y ? _pointSel1.y : _pointSel2.y));
		}

		RectF rc = new RectF(_box.left, _box.top, _box.right, _box.bottom);

		Matrix tempMatrix = new Matrix();

		float[] a = new float[9];
		matrix.getValues(a);

		tempMatrix.postTranslate(-a[Matrix.MTRANS_X], -a[Matrix.MTRANS_Y]);
		tempMatrix.mapRect(rc);

		tempMatrix.reset();
		tempMatrix.setScale(1 / a[Matrix.MSCALE_X], 1 / a[Matrix.MSCALE_Y]);
		tempMatrix.mapRect(rc);

		return new Rect((int) rc.left, (int) rc.top, (int) rc.right, (int) rc.bottom);
	}

	/**
	 * Null results switch to the error state with an empty box. Otherwise the array is copied, the
	 * previous box is kept when box_ is null, and every range gets a fresh RangeExtra marked
	 * selected, which replaces any existing extra. correct_ sets resCorrected, so correctResRect
	 * will not rescale this set.
	 */
	public void setResults(TessEngine.ResultRange[] arr_, Rect box_, boolean correct_) {
		if (arr_ == null) {
			_arr = null;
			_box = new Rect();
			return;
		}

		_noBoxCorrection = false;
		_arr = arr_.clone();

		if (box_ != null) {
			_box = box_;
		}

		resCorrected = false;
		arrTransText = null;
		if (correct_) {
     		new RectF(_box.left, _box.top, _box.right, _box.bottom);
			resCorrected = true;
			_noBoxCorrection = false;
		}

		for (TessEngine.ResultRange rr : _arr) {
			RangeExtra e = new RangeExtra();
			rr.extra = e;
			e.selected = true;
		}

		invalidate();
	}

	
	/**
	 * Used when the view is inflated from XML; it matches the other constructor except for the
	 * path paint's colour and stroke width.
	 */
	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.focus_box_mask);
		frameColor = resources.getColor(R.color.focus_box_frame);
		cornerColor = resources.getColor(R.color.focus_box_corner);
		lowConfColor = resources.getColor(R.color.focus_box_low_conf);
		normalConfColor = resources.getColor(R.color.focus_box_normal_conf);

		mPaintPath = new Paint();
		mPaintPath.setAntiAlias(true);
		mPaintPath.setDither(true);
		mPaintPath.setColor(Color.WHITE);
		mPaintPath.setStyle(Paint.Style.STROKE);
		mPaintPath.setStrokeJoin(Paint.Join.ROUND);
		mPaintPath.setStrokeCap(Paint.Cap.ROUND);
		mPaintPath.setStrokeWidth(18);

		sharedConstructing(context);
	}
	/**
	 * Records the measured size and refits only when the size is nonzero and within the screen
	 * resolution, and the image is unzoomed. Example: a 1080x1920 view with a 2160x2880 image and
	 * _dY 0 gives scale min(0.5, 0.667) = 0.5, a 1080x1440 image area, a top offset of (1920 -
	 * 1440) / 2 = 240, and origHeight 1440.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Rescales image on rotation
		if (oldMeasuredHeight == viewWidth && oldMeasuredHeight == viewHeight || viewWidth == 0 || viewHeight == 0)
			return;

		Point pWH = FocusBoxUtils.getScreenResolution(getContext());

		if (viewWidth > pWH.x || viewHeight > pWH.y) {
			return;
		}

		oldMeasuredHeight = viewHeight;
		oldMeasuredWidth = viewWidth;

		if (saveScale == 1) {
			// Fit to screen.
			Drawable drawable = this.getDrawable();
			if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
				return;
			}

			int bmWidth = drawable.getIntrinsicWidth();
			int bmHeight = drawable.getIntrinsicHeight();

			Log.d("bmSize", "bmWidth: " + bmWidth + " bmHeight : " + bmHeight);

			float scaleX = (float) viewWidth / (float) bmWidth;
			float scaleY = (float) viewHeight / (float) bmHeight;
			float scale = Math.min(scaleX, scaleY);
			matrix.setScale(scale, scale);

			// Center the image
			float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight) - _dY;
			float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth) - _dX;
			redundantYSpace /= (float) 2;
			redundantXSpace /= (float) 2;

			matrix.postTranslate(redundantXSpace, redundantYSpace);

			origWidth = viewWidth - 2 * redundantXSpace;
			origHeight = viewHeight - 2 * redundantYSpace;
			setImageMatrix(matrix);
		}
		fixTrans();
		// Runs after the fit so converRect sees the current view size and drawable; resCorrected
		// keeps later measure passes from rescaling again.
		correctResRect();

	}

	/**
	 * Treats any later box as already in view coordinates and turns on the selection prompt
	 * caption.
	 */
	public void clearResults(boolean withRect_) {
		clearResults(withRect_, true);
		_needCaption = true;
	}
}
