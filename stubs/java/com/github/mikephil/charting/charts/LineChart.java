// Stand-in for the chart library's LineChart: keeps its data and draws each data set as a polyline.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private OnChartValueSelectedListener listener;
    private float visibleXRange;
    private float viewX;
    /**
     * These flags are only stored and the view handles no touches, so dragging, scaling and pinch
     * zoom never happen and the value listener is never called, unlike the library.
     */
    private boolean touchEnabled, dragEnabled, scaleEnabled, drawGridBackground, pinchZoom;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRange = range;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void moveViewToX(float x) {
        viewX = x;
        invalidate();
    }

    private float range() {
        float full = data == null ? 0 : data.getXMax() - data.getXMin();
        return visibleXRange > 0 && visibleXRange < full ? visibleXRange : Math.max(full, 1);
    }

    // Left edge of the visible x range: the moved-to x, kept inside the data.
    private float left() {
        if (data == null)
            return 0;
        return Math.max(data.getXMin(), Math.min(viewX, data.getXMax() - range()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        if (data != null) {
            float left = left(), range = range();
            // The y scale comes only from the left axis' set bounds (0 to 100 unless set), whereas
            // the library fits the axis to the data when no bounds are given; data sets tied to
            // the right axis are scaled by the left one too.
            float yMin = axisLeft.getAxisMinimum(), ySpan = Math.max(axisLeft.getAxisMaximum() - yMin, 1e-6F);
            for (int s = 0; s < data.getDataSetCount(); s++) {
                IDataSet set = data.getDataSetByIndex(s);
                Path path = new Path();
                boolean started = false;
                for (int n = 0; n < set.getEntryCount(); n++) {
                    Entry e = set.getEntryForIndex(n);
                    if (e.getX() < left || e.getX() > left + range)
                        continue;
                    float px = (e.getX() - left) / range * w;
                    float py = h - (e.getY() - yMin) / ySpan * h;
                    if (started) {
                        path.lineTo(px, py);
                    } else {
                        path.moveTo(px, py);
                        started = true;
                    }
                }
                // Only each line is drawn here, with no axes, grid, legend, circles or value
                // labels as the library draws.
                linePaint.setColor(set.getColor());
                canvas.drawPath(path, linePaint);
            }
        }
        if (description != null && description.isEnabled() && description.getText() != null) {
            textPaint.setColor(description.getTextColor());
            canvas.drawText(description.getText(), w - textPaint.measureText(description.getText()) - 8, h - 8, textPaint);
        }
    }
}
