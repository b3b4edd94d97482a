/*
 * A touch-editable chart view draws one or more curves whose points live in a 0–100 by 0–100
 * percentage space, with x labelled by mLabelsX and y in 10% steps. Each Graph owns a point list
 * kept sorted by x, and the outermost segments wrap across the left and right edges so a curve
 * reads as a repeating cycle. onDraw recomputes the plot-area sizes xWidth and yWidth from the
 * view size, and getPointPosition and getPercentage map between percentages and pixels with those
 * same fields, so touch mapping uses the sizes from the last draw. Touches on the current graph
 * drag a hit point or shift the whole curve, and a double tap inserts or removes a point.
 */
package net.galrorex.vervve.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import net.galrorex.vervve.helper.H;

public class GraphicAdjustment extends View {

	/**
	 * When false, touches are consumed without effect and drawGraphs draws every curve alike,
	 * without point handles.
	 */
	public boolean editable = true;

	/**
	 * Fraction of the plot width where drawMarker draws a vertical line; any value outside 0..1,
	 * including the initial -1, hides it.
	 */
	private float marker = -1;
	public Bitmap logo = null;

	/**
	 * Pixel margin left of and below the plot area; it is also the step that the plot size is
	 * rounded to.
	 */
	private int gridSize;
	/**
	 * Plot-area width and height in pixels, rewritten on each draw and read by getPointPosition
	 * and getPercentage.
	 */
	private float xWidth, yWidth;
	private Paint pLineBack, pLineFront, pFont, pFontLarge;

	/**
	 * Labels spread evenly across the x axis; the number of entries sets the number of vertical
	 * grid lines.
	 */
	public String[] mLabelsX = { "00:00", "03:00", "06:00", "09:00", "12:00",
			"15:00", "18:00", "21:00", "23:59" };

	private static final boolean ANTIALIAS = true;
	/**
	 * Right pixel edge of the plot and pixel distance from the view bottom to the plot top, which
	 * getPercentage uses to clamp touches to 100%.
	 */
	private float maxWidth;
	private float maxHeight;

	private float pointSize;

	/**
	 * Previous touch position, used to turn ACTION_MOVE events into deltas when no point is
	 * selected.
	 */
	private float lastX = -1;
	private float lastY = -1;

	/**
	 * Index into graphs of the curve that touches edit and that is drawn last and on top.
	 */
	private int curGraph;
	private ArrayList<Graph> graphs;

	private GestureDetector gestureDetector;

	/**
	 * One curve: its points, in percent, are kept ordered by x, and curPoint is the index of the
	 * dragged point, or -1 when none is selected.
	 */
	public class Graph {
		private ArrayList<PointF> points;
		private int color;

		/**
		 * A new curve starts as a flat line at 50% spanning the full x range.
		 */
		public Graph(int color) {
			this.color = color;
			points = new ArrayList<PointF>();

			// standard 2-Point line
			points.add(new PointF(0, 50));
			points.add(new PointF(100, 50));
		}

		/**
		 * Shifts every point by n percent in x and wraps it back into 0..100, so a point pushed
		 * past one edge comes back in from the other; for example, 95 moved by 10 becomes 5. The
		 * list is then re-sorted because wrapping changes the order.
		 */
		public void moveH(float n) {
			int pCnt = points.size();
			for (int i = 0; i < pCnt; i++) {
				PointF pnt = points.get(i);
				// Move horizontal
				pnt.x += n;
				// Each wrap loop is capped at 100 passes, which bounds the work for a very large
				// n.
				int cnt = 0;
				while (pnt.x < 0) {
					if (cnt++ >= 100)
						break;
					pnt.x += 100;
				}
				cnt = 0;
				while (pnt.x > 100) {
					if (cnt++ >= 100)
						break;
					pnt.x -= 100;
				}

			}
			sort();
		}

		/**
		 * Shifts every point by n percent in y and clamps it to 0..100 instead of wrapping, so
		 * points pressed against an edge flatten there.
		 */
		public void moveV(float n) {
			int pCnt = points.size();
			for (int i = 0; i < pCnt; i++) {
				PointF pnt = points.get(i);
				// Move vertical
				pnt.y += n;
				if (pnt.y > 100)
					pnt.y = 100;
				else if (pnt.y < 0)
					pnt.y = 0;
			}
		}

		/**
		 * Moves the point at curPoint to pos after clamping both coordinates to 0..100; curPoint
		 * must be a valid index when this is called.
		 */
		public void moveSelectedTo(PointF pos) {
			PointF cp = points.get(curPoint);
			cp.x = (pos.x < 0) ? 0 : (pos.x > 100) ? 100 : pos.x;
			cp.y = (pos.y < 0) ? 0 : (pos.y > 100) ? 100 : pos.y;
			
			// Passing a neighbour re-sorts the points. curPoint then follows the dragged point to
			// its new index, however many neighbours it passed in one move.
			if ((curPoint > 0 && points.get(curPoint).x < points.get(curPoint - 1).x)
					|| (curPoint < points.size()-1 && points.get(curPoint).x > points.get(curPoint + 1).x)) {
				sort();
				curPoint = points.indexOf(cp);
			}
		}

		/**
		 * Orders by x only; points with equal x keep their relative order, since Collections.sort
		 * is stable.
		 */
		private void sort() {
			Collections.sort(points, new Comparator<PointF>() {
				@Override
				public int compare(PointF lhs, PointF rhs) {
					return (lhs.x > rhs.x) ? 1 : (lhs.x < rhs.x ? -1 : 0);
				}
			});
		}

		/**
		 * Returns the live list, so changes made through it act directly on the curve.
		 */
		public ArrayList<PointF> GetPoints() {
			return points;
		}

		public int curPoint = -1;

		/**
		 * Ignores points outside 0..100, then inserts after the last point whose x is not greater
		 * than p.x. If every point lies to the right, repIndex stays 0 and the point goes in at
		 * index 1, which the following sort puts right.
		 */
		public void InsertPointPer(PointF p) {

			if (p.x < 0 || p.x > 100 || p.y < 0 || p.y > 100)
				return;

			int repIndex = 0;
			for (int i = 0; i < graphs.get(curGraph).GetPoints().size(); i++) {
				if (graphs.get(curGraph).GetPoints().get(i).x > p.x)
					break;
				else
					repIndex = i;
			}
			graphs.get(curGraph).GetPoints().add(repIndex + 1, p);

			sort();
		}

		public void RemovePoint(int i) {
			points.remove(i);
		}

		/**
		 * Keeps the array's order as given; drawLines joins points in list order and the wrap
		 * segments assume the first and last points are the x extremes.
		 */
		public void newPointlist(PointF[] pointsArray) {
			points.clear();
			points.addAll(Arrays.asList(pointsArray));
		}

		public int GetColor() {
			return color;
		}
	}

	public GraphicAdjustment(Context context) {
		super(context);
		init();
	}

	public GraphicAdjustment(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GraphicAdjustment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Expects a fraction 0..1 of the plot width, not a percentage.
	 */
	public void setMarker(float marker) {
		this.marker = marker;
		invalidate();
	}

	public void setPointSize(float newPointSize) {
		pointSize = newPointSize;
		invalidate();
	}

	/**
	 * graphs starts empty, so nothing is drawn and touches return false until addGraph or
	 * setGraphs supplies a curve.
	 */
	private void init() {
		initGraphs();

		gridSize = 50;
		xWidth = yWidth = 50;
		pointSize = 40;

		curGraph = 0;

		pLineBack = new Paint();
		pLineBack.setAntiAlias(ANTIALIAS);
		pLineBack.setColor(0xFF888888);
		pLineBack.setStrokeWidth(0);

		pLineFront = new Paint();
		pLineFront.setAntiAlias(ANTIALIAS);
		pLineFront.setColor(Color.WHITE);
		pLineFront.setStrokeWidth(2);

		pFont = new Paint();
		pFont.setAntiAlias(ANTIALIAS);
		pFont.setColor(Color.WHITE);
		
		pFontLarge = new Paint();
		pFontLarge.setAntiAlias(ANTIALIAS);
		pFontLarge.setColor(Color.WHITE);
		pFontLarge.setTextSize(20);

		// double tap inserts a point, or removes the selected one
		gestureDetector = new GestureDetector(getContext(),
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {

						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						H.d("curGraph: " + curGraph);
						// onTouchEvent runs the ACTION_DOWN hit test before it hands the event to
						// the detector, so on the second tap curPoint already tells whether the
						// tap landed on a point. A miss inserts a point there; a hit removes that
						// point.
						if (graphs.get(curGraph).curPoint == -1) {
							PointF pPer = getPercentage(new PointF(
									e.getX(), e.getY()));
							graphs.get(curGraph).InsertPointPer(pPer);
							invalidate();
						} else {
							// The last remaining point is never removed, since drawLines reads the
							// first and last entries.
							if (graphs.get(curGraph).points.size() > 1) {
								graphs.get(curGraph).RemovePoint(
										graphs.get(curGraph).curPoint);
								graphs.get(curGraph).curPoint = -1;
								invalidate();
							}
						}
						return true;
					}
				});
	}

	private void initGraphs() {
		graphs = new ArrayList<Graph>();
	}

	public void addGraph(int color) {
		graphs.add(new Graph(color));
		invalidate();
	}

	public ArrayList<Graph> getGraphs() {
		return graphs;
	}

	/**
	 * Replaces the list but leaves curGraph unchanged, so the new list must have an entry at that
	 * index.
	 */
	public void setGraphs(ArrayList<Graph> graphs) {
		this.graphs = graphs;
		invalidate();
	}

	public int getGraphCount() {
		return graphs.size();
	}

	public int getCurGraph() {
		return curGraph;
	}

	/**
	 * Out-of-range indexes are ignored and the current graph stays as it was.
	 */
	public void setCurGraph(int cur) {
		if (cur < 0 || cur >= graphs.size())
			return;
		curGraph = cur;
		invalidate();
	}

	/**
	 * The DOWN and UP branches keep the selection state, MOVE either drags or shifts, and every
	 * event then goes to the gesture detector, whose result is returned.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!editable)
			return true;
		
		// With no curves there is nothing to index at curGraph, so the touch is declined.
		if (graphs.size() == 0)
			return false;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = event.getX();
			lastY = event.getY();
			PointF mPos = new PointF(event.getX(), event.getY());
			// Hit test: the first point, in list order, whose pointSize square contains the touch
			// becomes selected.
			for (int i = 0; i < graphs.get(curGraph).GetPoints().size(); i++) {
				RectF pointRect = getPointRect(i, graphs.get(curGraph)
						.GetPoints());
				if (pointRect.contains(mPos.x, mPos.y)) {
					graphs.get(curGraph).curPoint = i;
					break;
				}
			}

		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {

			// Lifting or cancelling drops the selection, so the next move shifts the whole curve
			// unless a new point is hit.
			graphs.get(curGraph).curPoint = -1;

			invalidate();
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {

			PointF mPos = new PointF(event.getX(), event.getY());
			PointF nPoi = getPercentage(mPos);

			if (graphs.get(curGraph).curPoint != -1) {
				graphs.get(curGraph).moveSelectedTo(
						new PointF(nPoi.x, nPoi.y));
			} else {
				// The delta is scaled by the full view size, not the plot area, so the curve moves
				// a little slower than the finger. y is inverted because screen y grows downward
				// while percent grows upward.
				float mvX = (event.getX() - lastX) / getWidth() * 100.0f;
				float mvY = (lastY - event.getY()) / getHeight() * 100.0f;

				moveCurrent(mvX, mvY);
			}

			lastX = event.getX();
			lastY = event.getY();

			invalidate();
		}

		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * The order matters: the grid pass computes the plot sizes that the marker, curves, labels and
	 * finger label use, and the finger label goes last so it sits above everything.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		drawGridValues(canvas);

		drawLogo(canvas);
		drawMarker(canvas);
		drawAxis(canvas);

		if (graphs.size() > 0)
			drawGraphs(canvas);

		drawBorder(canvas);
		
		drawLabels(canvas);
		
		if (graphs.size() > 0 && graphs.get(curGraph).curPoint != -1)
			drawFingerTopLabel(canvas);

		super.onDraw(canvas);
	}

	/**
	 * With a 520×420 view, integer division gives 10 and 8 cells, so xWidth becomes 450 and yWidth
	 * becomes 400 minus (50 minus 20), or 370. These become maxWidth and maxHeight. The plot area
	 * is then 400 by 320 pixels, running from x 50 to 450 and from y 50 to 370.
	 */
	private void drawGridValues(Canvas canvas) {

		int w = this.getWidth();
		int h = this.getHeight();

		xWidth = (float) ((Math.floor(w / gridSize) - 1) * gridSize);
		yWidth = (float) (Math.floor(h / gridSize) * gridSize);
		yWidth -= gridSize - (h - yWidth);

		maxWidth = xWidth;
		maxHeight = yWidth;

		xWidth -= gridSize;
		yWidth -= h - (yWidth);

		// X-Axis Grid
		{
			String[] xValues = mLabelsX;
			float xStart = gridSize;
			float yStart = getHeight() - gridSize;
			// Vertical lines start at i = 1, because the y axis itself marks the first label's
			// position.
			float xStep = xWidth / (xValues.length - 1);
			for (int i = 1; i < xValues.length; i++) {
				canvas.drawLine(xStart + i * xStep, yStart - yWidth, xStart + i
						* xStep, yStart, pLineBack);
			}
		}

		// Y-Axis Grid
		{
			int ySteps = 10;
			float yStep = yWidth / ySteps;

			float xStart = gridSize;
			float yStart = getHeight() - gridSize;

			for (int i = 1; i <= ySteps; i++) {
				canvas.drawLine(xStart, yStart - i * yStep, xStart + xWidth,
						yStart - i * yStep, pLineBack);

			}
		}
	}

	private void drawLogo(Canvas canvas) {
		if (logo == null)
			return;
		
		float dist = 30;
		// On non-tablet displays the logo is drawn at half size, 30 pixels in from the top-right
		// corner.
		float scaleFactor = H.isTablet(getContext().getResources().getDisplayMetrics()) ? 1.0f : 0.5f;
		Matrix mtxResize = new Matrix();
		mtxResize.postScale(scaleFactor, scaleFactor);
		Bitmap logoResize = Bitmap.createBitmap(logo,0,0,logo.getWidth(),logo.getHeight(),mtxResize,false);
		canvas.drawBitmap(logoResize, getWidth() - logoResize.getWidth() - dist, 0 + dist, pLineFront);
	}
	
	private void drawMarker(Canvas canvas) {
		if (marker < 0 || marker > 1)
			return;

		Paint pMarker = new Paint(pLineBack);
		pMarker.setColor(Color.GREEN);
		pMarker.setStrokeWidth(3);

		int h = this.getHeight();

		float xStart = gridSize;
		float x = xStart + xWidth * marker;
		// yWidth is reset here to the unreduced height, so the line runs from the x axis to the
		// plot top at h minus yWidth; drawAxis then computes the plot sizes again.
		yWidth = (float) (Math.floor(h / gridSize) * gridSize);
		yWidth -= gridSize - (h - yWidth);
		canvas.drawLine(x, h - gridSize, x, h - yWidth, pMarker);
	}

	private void drawFingerTopLabel(Canvas canvas) {
		Paint p = pFontLarge;
		
		PointF curPointPer = graphs.get(curGraph).GetPoints().get(graphs.get(curGraph).curPoint);
		PointF curPointPos = getPointPosition(curPointPer);
		// x percent maps onto a 24-hour day at 14.4 minutes per percent; for example, x = 50 gives
		// 720 minutes, hour 12, minute 0, shown as 12:00 followed by the rounded y percent.
		int time = (int) Math.round(curPointPer.x * 14.4); // 24*60 minutes = 100%
		int hour = Math.round(time / 60);
		int min = time - Math.round(time / 60) * 60;
		DecimalFormat df = new DecimalFormat("##00");
		String label = df.format(hour) + ":" + df.format(min) + " -> " + Math.round(curPointPer.y) +"%";
		
		float x = curPointPos.x - p.measureText(label) / 2.0f;
		// The label is centred 60 pixels above the point but kept right of the left margin and
		// below the top of the view.
		if (x < gridSize)
			x = gridSize;
		float y = curPointPos.y - 60;
		if (y < 0 + p.getTextSize())
			y = p.getTextSize();
		
		canvas.drawText(label, x, y, p);
	}
	
	private void drawLabels(Canvas canvas) {
		Paint p = pFont;

		final int h = this.getHeight();
		final String[] xValues = mLabelsX;
		// Every x label is shifted left by half the width of the first label, which centres labels
		// of equal width under their grid lines.
		float xStart = gridSize - p.measureText(xValues[0]) / 2.0f;
		float yStart = h - gridSize + p.getTextSize() * 1.5f;
		float xStep = xWidth / (xValues.length - 1);
		for (int i = 0; i < xValues.length; i++) {
			canvas.drawText(xValues[i], xStart + i * xStep,
					yStart, p);
		}
		// Y
		{
			int ySteps = 10;
			float yStep = yWidth / ySteps;

			xStart = gridSize - p.getTextSize() / 2.0f;
			yStart = h - gridSize + p.getTextSize() / 2.0f;
			// pFont is shared with the x labels, so alignment is switched back to LEFT after the y
			// labels.
			p.setTextAlign(Align.RIGHT);
			for (int i = 1; i <= ySteps; i++) {
				canvas.drawText(i * 10 + "%", xStart, yStart - i
						* yStep, p);
			}
			p.setTextAlign(Align.LEFT);
		}
	}
	
	/**
	 * Repeats the size computation of drawGridValues, so the plot sizes are consistent again after
	 * drawMarker changed yWidth.
	 */
	private void drawAxis(Canvas canvas) {

		int w = this.getWidth();
		int h = this.getHeight();

		xWidth = (float) ((Math.floor(w / gridSize) - 1) * gridSize);
		yWidth = (float) (Math.floor(h / gridSize) * gridSize);
		yWidth -= gridSize - (h - yWidth);

		// X-Axis
		{
			canvas.drawLine(gridSize, h - gridSize, xWidth, h - gridSize,
					pLineFront);
		}

		// Y-Axis
		{
			canvas.drawLine(gridSize, h - gridSize, gridSize, h - yWidth,
					pLineFront);
		}

		maxWidth = xWidth;
		maxHeight = yWidth;

		xWidth -= gridSize;
		yWidth -= h - (yWidth);
	}

	/**
	 * Other curves are drawn first and thin; when editable, the current curve is drawn last,
	 * thicker and with point handles, so it stays on top.
	 */
	private void drawGraphs(Canvas canvas) {
		for (int i = 0; i < graphs.size(); i++) {
			if (i == curGraph && editable)
				continue;
			drawLines(graphs.get(i).GetPoints(), graphs.get(i).GetColor(),
					false, canvas);
		}

		if (!editable) return;
		
		Graph cur = graphs.get(curGraph);
		drawLines(cur.GetPoints(), cur.GetColor(), true, canvas);
		drawPoints(cur.GetPoints(), cur.GetColor(), canvas);
	}

	/**
	 * Returns the point at x = xc on the straight line through A and B; A and B must differ in x.
	 */
	private PointF onLine(PointF A, PointF B, float xc) {
		return new PointF(xc, A.y + ((xc - A.x) / (B.x - A.x)) * (B.y - A.y));
	}

	private void drawLines(ArrayList<PointF> _points, int color, boolean front,
			Canvas canvas) {

		Paint p = new Paint(pLineFront);
		p.setColor(color);
		if (front)
			p.setStrokeWidth(p.getStrokeWidth() + 2);

		// Wrap segment: the last point is shifted left by 100 and the line from it to the first
		// point is cut at x = 0. With points (20,40) and (80,60), the shifted point is (-20,60)
		// and the cut is at y 50.
		if (_points.get(0).x > 0) {
			PointF A = _points.get(0);
			PointF B = _points.get(_points.size() - 1);
			B = new PointF(B.x - 100, B.y);
			B = onLine(B, A, 0);
			A = getPointPosition(A);
			B = getPointPosition(B);
			canvas.drawLine(A.x, A.y, B.x, B.y, p);
		}

		// The same on the right: the first point is shifted right by 100 and the line is cut at x
		// = 100. For the same points this also gives y 50, so both edges meet at the same height.
		if (_points.get(_points.size() - 1).x < 100) {
			PointF A = _points.get(_points.size() - 1);
			PointF B = _points.get(0);
			B = new PointF(B.x + 100, B.y);
			B = onLine(A, B, 100);
			A = getPointPosition(A);
			B = getPointPosition(B);
			canvas.drawLine(A.x, A.y, B.x, B.y, p);
		}

		for (int i = 0; i < _points.size(); i++) {
			PointF a = getPointPosition(_points.get(i));
			if (i + 1 < _points.size()) {
				PointF b = getPointPosition(_points.get(i + 1));
				canvas.drawLine(a.x, a.y, b.x, b.y, p);
			}
		}
	}

	/**
	 * Handles use radius pSize/4, or pSize/2 for the selected point, which is also drawn blue.
	 */
	private void drawPoints(ArrayList<PointF> _points, int color, Canvas canvas) {

		float pSize = editable ? pointSize : pointSize / 2;

		Paint p = new Paint(pLineFront);
		p.setColor(Color.WHITE);

		Paint pCur = new Paint(pLineFront);
		pCur.setColor(Color.BLUE);

		for (int i = 0; i < _points.size(); i++) {
			PointF a = getPointPosition(_points.get(i));
			boolean curPoint = i == graphs.get(curGraph).curPoint;
			float rad = pSize / (curPoint ? 2 : 4);
			canvas.drawCircle(a.x, a.y, rad, curPoint ? pCur : p);
		}

	}

	/**
	 * For example, with a 400×320 plot area in a 420-pixel-high view, the point (50,50) maps to
	 * pixel (250,210).
	 */
	private PointF getPointPosition(PointF point) {
		float x = gridSize + xWidth * (point.x / 100.0f);
		float y = (getHeight() - gridSize) - yWidth * (point.y / 100.0f);
		return new PointF(x, y);
	}

	/**
	 * The hit area is a square of side pointSize centred on the point, twice the radius of a
	 * selected handle.
	 */
	private RectF getPointRect(int i, ArrayList<PointF> points) {
		RectF rect = new RectF();

		if (points.isEmpty() && i < 0 && i >= points.size())
			return rect;

		PointF pos = getPointPosition(points.get(i));

		rect = new RectF(pos.x - pointSize / 2, pos.y - pointSize / 2, pos.x
				+ pointSize / 2, pos.y + pointSize / 2);

		return rect;
	}

	/**
	 * Touches at or left of the margin keep x at 0, and touches at or below the bottom margin keep
	 * y at 0, since a new PointF starts at zero. In the 520×420 example, y pixel 210 gives 100 −
	 * (160/320)·100 = 50%.
	 */
	private PointF getPercentage(PointF p) {
		PointF perPoint = new PointF();

		final int h = this.getHeight();

		// Touches right of maxWidth clamp to 100.
		if (p.x > gridSize) {
			if (p.x > maxWidth)
				perPoint.x = 100;
			else
				perPoint.x = ((p.x - gridSize) / xWidth) * 100.0f;

			if (perPoint.x < 0)
				perPoint.x = 0;
		}

		// Touches above the plot top, at h minus maxHeight, clamp to 100.
		if (p.y < h - gridSize) {
			if (p.y < h - maxHeight)
				perPoint.y = 100;
			else {
				float topSpace = h - maxHeight;
				perPoint.y = 100 - (((p.y - topSpace) / yWidth) * 100.0f);
			}

			if (perPoint.y < 0)
				perPoint.y = 0;
		}

		return perPoint;
	}

	private void drawBorder(Canvas canvas) {
		int w = this.getWidth() - 1;
		int h = this.getHeight() - 1;
		
		// top
		canvas.drawLine(0, 0, w, 0, pLineBack);
		// left
		canvas.drawLine(0, 0, 0, h, pLineBack);
		// right
		canvas.drawLine(w, 0, w, h, pLineBack);
		// bottom
		canvas.drawLine(0, h, w, h, pLineBack);
	}

	/**
	 * Returns the live point list of that curve, so edits through it change the chart without an
	 * invalidate.
	 */
	public ArrayList<PointF> getValues(int iGraph) {
		return graphs.get(iGraph).points;
	}

	/**
	 * Invalid indexes and empty arrays are ignored, which keeps the non-empty list that drawLines
	 * needs.
	 */
	public void adjustGraph(int iGraph, PointF[] points) {
		if (iGraph < 0 || iGraph >= graphs.size())
			return;
		if (points.length < 1)
			return;

		graphs.get(iGraph).newPointlist(points);
		invalidate();
	}

	/**
	 * Zero deltas skip the call, so a purely vertical drag does not re-sort the points through
	 * moveH.
	 */
	private void moveCurrent(float x, float y) {

		if (x != 0)
			graphs.get(curGraph).moveH(x);
		if (y != 0)
			graphs.get(curGraph).moveV(y);
	}

}
