/*
 * Draws a square dial of 30 ring segments running clockwise from the top, optional inner arcs for
 * page ranges, and a pointer to the reading stop page, and turns touches on the dial into part or
 * center taps. Touch handling and drawing share selectedPart and centerPressed. Touch events
 * change them through setSelectedPart and setCenterPressed, which redraw only on change, and
 * onDraw reads them to highlight a segment or fill the center circle. Parts take 12 degrees each,
 * and pages map to angles out of 604. On release the listener gets a zero-based part index or the
 * reading stop info.
 */
package com.dravevel.quran.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dravevel.quran.KhatamFragment;
import com.dravevel.quran.R;
import com.dravevel.quran.data.BookmarkList;
import com.dravevel.quran.data.HifzData;

import java.util.ArrayList;

public class QuranPartsView extends View {

	/**
	 * Fired on touch release; onClickPart receives a zero-based index from 0 to 29.
	 */
	public interface IPartsNavigatinListener {
		void onClickPart(int partIndex);

		void onClickActivePage(BookmarkList.ReadingStopInfo info);
	}

	IPartsNavigatinListener mListener;
	String readingStopTitle;
	/**
	 * One-based part under the finger; 0 means none.
	 */
	int selectedPart = 0;
	BookmarkList.ReadingStopInfo readingStopInfo = new BookmarkList.ReadingStopInfo();
	boolean isTouchDown = false;
	Paint khatamLabelPaint = new Paint();
	Paint ringPaint = new Paint();
	Paint hifzPaint = new Paint();
	Paint innerCirclePaint = new Paint();
	Paint ringTextPaint = new Paint();
	Paint selectedPartPaint = new Paint();
	Paint readingStopPageNumberPaint = new Paint();
	RectF partsRect = new RectF();
	RectF hifzRect = new RectF();
	ArrayList<HifzData.HifzRange> hifzData;
	boolean centerPressed = false;

	/**
	 * Translucent yellow (alpha 80) for the touched segment and the pressed center.
	 */
	static final int lightYellow= Color.argb(80, 255,255,0);

	public QuranPartsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPartsNavigationListener(IPartsNavigatinListener listener) {
		mListener = listener;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {


		// DOWN and MOVE break out of the switch so the hit test below runs for them; UP, CANCEL
		// and OUTSIDE return early.
		switch (event.getAction()){

			case MotionEvent.ACTION_DOWN:
				isTouchDown = true;
				break;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_UP:
				isTouchDown = false;
				if(mListener != null) {
					// A segment under the finger takes priority, so the center callback fires only
					// when no part is selected at release.
					if(selectedPart > 0){
						mListener.onClickPart(selectedPart-1);
					}
					else {
						if(centerPressed){
							mListener.onClickActivePage(readingStopInfo);
						}
					}
				}
				setCenterPressed(false);
				setSelectedPart(0);
				return true;

			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
				setCenterPressed(false);
				setSelectedPart(0);
				isTouchDown = false;
				return super.onTouchEvent(event);

			default:
				return super.onTouchEvent(event);
		}

		if(isTouchDown) {
			// Off the ring pointToPartIndex gives -1, so the argument becomes 0, which clears the
			// selection and makes setSelectedPart return false, leading to the center test.
			if(!setSelectedPart(pointToPartIndex(event.getX(), event.getY())+1)){
				int finalW = getMeasuredWidth();
				int finalH = getMeasuredHeight();
				if (finalW > finalH) {
					finalW = finalH;
				}

				// The center counts as hit within one eighth of the square's side from its middle.
				if(Math.hypot(event.getX() - finalW/2, event.getY() - finalW/2) < finalW/8){
					setCenterPressed(true);
				}
				else {
					setCenterPressed(false);
				}
			}
			return true;
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		final float d = getResources().getDisplayMetrics().density;

		// The Surface Dimension
        int width = canvas.getWidth();
        int height = canvas.getHeight();

		// The largest square that can fit in the view...
		if (width < height) {
            height = width;
        }
		else{
            width = height;
        }

		//The center of the view
		int cx=width/2, cy=height/2;

		//The diameter of the circle to fit in the view
		int r=width;

		//The width of the Quran Parts Ring
		float br = 0.2f*r;

		// Inset by half the 0.2r stroke so the ring fits the square; the stroke centerline sits at
		// 0.4r, so the ring spans 0.3r to 0.5r.
		partsRect.set(br/2, br/2, r-br/2, r - br/2);

		khatamLabelPaint.setTextSize(12*d);
		khatamLabelPaint.setColor(Color.GRAY);
		selectedPartPaint.setTextSize(40 * d);
		selectedPartPaint.setColor(Color.GRAY);

		//set specification for Quran parts fill
		ringTextPaint.setColor(Color.BLACK);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(br);

		//set specification for Hifz Section
		hifzPaint.setStyle(Paint.Style.STROKE);
		hifzPaint.setStrokeWidth(0.05f*r);
		innerCirclePaint.setStrokeWidth(2*d);

		if(centerPressed) {
			readingStopPageNumberPaint.setColor(Color.BLACK);
			innerCirclePaint.setStyle(Paint.Style.FILL);
			innerCirclePaint.setColor(lightYellow);
		}
		else {
			readingStopPageNumberPaint.setColor(Color.GRAY);
			innerCirclePaint.setStyle(Paint.Style.STROKE);
			innerCirclePaint.setColor(Color.LTGRAY);
		}

		readingStopPageNumberPaint.setStyle(Paint.Style.STROKE);
		readingStopPageNumberPaint.setStrokeWidth(2*d);
		readingStopPageNumberPaint.setTextSize(20*d);


		//draw the Quran parts ring
		for(int i =0; i < 30; i++) {
			int j = 30 - i ;
			if(i == (selectedPart-1) ) {
				ringPaint.setColor(lightYellow);
			}
			else {
				// Earlier parts are lighter: i=0 gives j=30 and (190,250,150), i=29 gives j=1 and
				// (45,105,5).
				ringPaint.setColor(Color.argb(150, 40+j*5, 100+j*5, 0+j*5));
			}
			// Each part owns 12 degrees from the top (-90); sweeping 11.5 leaves a half-degree
			// gap.
			canvas.drawArc(partsRect, 12 * i - 90, 11.5f, false, ringPaint);

			canvas.save();
			// Rotating to the segment's middle lets the number sit on the horizontal radius at
			// 0.4r, the ring centerline, and s*d/3 roughly centers it vertically.
			canvas.rotate(6+12 * i - 90, cx, cy);
			int partNumber = i + 1;
			String ps = String.valueOf(partNumber);
			int s = (partNumber == selectedPart) ? 40 : 14;
			ringTextPaint.setTextSize(s*d);
			float ts = ringTextPaint.measureText(ps);
			canvas.drawText(ps, cx + br/2 + 0.3f * r - ts /2, cy + s*d/3, ringTextPaint);
			canvas.restore();

		}

		//draw the Hifz Sections
		if(hifzData != null) {
			// Puts the 0.05r hifz stroke just inside the parts ring with a 2dp gap.
			float rx = br + 0.05f*r/2 + 2*d;
			hifzRect.set(rx, rx, r-rx, r - rx);
			for(HifzData.HifzRange hifzRange: hifzData){
				hifzPaint.setColor(hifzRange.getAgeColor(getContext()));
				// For example, startPageIndex 302 starts at 180 degrees (bottom), and 20 pages
				// sweep about 11.9 degrees.
				float sa1 = hifzRange.startPageIndex*360/604f;
				float sa2 = hifzRange.pagesCount*360/604f;
				canvas.drawArc(hifzRect, -90f + sa1, sa2, false, hifzPaint);
			}

		}

		canvas.drawCircle(cx, cy, 2*r/24f, innerCirclePaint);

		//draw the reading stop label
		canvas.save();
		// After this rotation, text and the pointer drawn along +x face the stop page.
		canvas.rotate(-90f + 360*readingStopInfo.pageIndex/604 , cx, cy);
		if(readingStopTitle != null) {
			canvas.drawText(readingStopTitle, cx+(2*r/24f)+5*d, cy-6*d, khatamLabelPaint);
			canvas.drawText(HifzData.daysInterval(getContext(), readingStopInfo.stopDate), cx+(2*r/24f)+5*d, cy+14*d, khatamLabelPaint);
		}


		//draw the reading stop pointer
		canvas.drawLine(cx + (2*r/24f),cy, cx + 0.3f*r,cy, readingStopPageNumberPaint);
		canvas.restore();
		// Adds 1 only when a stop date is set, so index 41 shows 42; otherwise the raw index is
		// shown.
		String bookmarkLabel = String.valueOf(readingStopInfo.pageIndex + (readingStopInfo.stopDate > 0  ? 1 : 0));
		float labelWidth = readingStopPageNumberPaint.measureText(bookmarkLabel);
		canvas.drawText(bookmarkLabel, cx - labelWidth/2f, cy + 7*d, readingStopPageNumberPaint);

		//draw the page label
		String pageLabel = getContext().getString(R.string.page);
		float w = khatamLabelPaint.measureText(pageLabel);
		canvas.drawText(pageLabel, cx -w/2, cy + 20*d, khatamLabelPaint);

		super.onDraw(canvas);
	}

	public int pointToPartIndex(float x, float y) {
		int finalW = getMeasuredWidth();
		int finalH = getMeasuredHeight();

		if( finalW < finalH) {
			finalH = finalW;
		}
		else{
			finalW = finalH;
		}


		int cx = finalW/2, cy = finalH/2;

		double d = Math.hypot(x-cx, y-cy);
		// Accepts only the band from side/3.5 (about 0.286) to side/2, close to the drawn ring's
		// 0.3r to 0.5r.
		if(( d < finalW/3.5)  || (d > finalW/2)) {
			return -1;
		}


		// atan2(dx, dy) measures from straight down; adding 180 gives 0 to 360 running
		// counterclockwise from the top, and 29 minus the 12-degree sector turns that clockwise.
		// For a point right of center, 90+180=270, 270/12=22, and 29-22=7, the part drawn at 0
		// degrees.
		double degree = Math.toDegrees(Math.atan2((x-cx), (y-cy)));
		degree += 180;
		Log.d(KhatamFragment.class.getName(), "Degree=" + String.valueOf(degree));
		return  29 - (int)degree / 12;

	}


	/**
	 * Selecting a real part clears the center press so only one is highlighted; returns whether
	 * any part is selected.
	 */
	boolean setSelectedPart(int part) {
		if(part != selectedPart) {
			selectedPart = part;
			if(selectedPart > 0) {
				centerPressed = false;
			}
			invalidate();
		}

		return (selectedPart > 0);
	}

	void setCenterPressed(boolean p) {
		if(centerPressed != p ){
			centerPressed = p;
			invalidate();
		}

	}

	public void setReadingStopInfo(BookmarkList.ReadingStopInfo info) {
		readingStopInfo = info;
		invalidate();
	}

	public void setHifzData(ArrayList<HifzData.HifzRange> ranges) {
		hifzData = ranges;
		invalidate();
	}

	/**
	 * Does not invalidate; the title shows on the next redraw.
	 */
	public void setReadingStopTitle(String title) {
		readingStopTitle = title;
	}

	public void setReadingStopTitle(int titleRes) {
		setReadingStopTitle(getContext().getString(titleRes));
	}

	public BookmarkList.ReadingStopInfo getReadingStopInfo() {
		return readingStopInfo;
	}



	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Spec modes are ignored; the smaller size is used for both sides so the view is square.
		int finalW = MeasureSpec.getSize(widthMeasureSpec);
		int finalH = MeasureSpec.getSize(heightMeasureSpec);

		if (finalW <finalH) {
			finalH = finalW;
		}
		else {
			finalW = finalH;
		}

		setMeasuredDimension(finalW, finalH);
	}
}
