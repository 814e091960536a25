// Stand-in for the chart library's LineChart: keeps its data and draws each data set as a polyline.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.i;

import b.c.a.a.f.b.d;

public class LineChart extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private i data;
    private b.c.a.a.c.c description = new b.c.a.a.c.c();
    private final b.c.a.a.c.f legend = new b.c.a.a.c.f();
    private final b.c.a.a.c.i xAxis = new b.c.a.a.c.i();
    private final b.c.a.a.c.j axisLeft = new b.c.a.a.c.j();
    private final b.c.a.a.c.j axisRight = new b.c.a.a.c.j();
    private b.c.a.a.h.d listener;
    private float visibleXRange;
    private float viewX;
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

    public void setData(i data) {
        this.data = data;
        invalidate();
    }

    public i getData() {
        return data;
    }

    public b.c.a.a.c.c getDescription() {
        return description;
    }

    public void setDescription(b.c.a.a.c.c description) {
        this.description = description;
    }

    public b.c.a.a.c.f getLegend() {
        return legend;
    }

    public b.c.a.a.c.i getXAxis() {
        return xAxis;
    }

    public b.c.a.a.c.j getAxisLeft() {
        return axisLeft;
    }

    public b.c.a.a.c.j getAxisRight() {
        return axisRight;
    }

    public void setOnChartValueSelectedListener(b.c.a.a.h.d listener) {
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

    public void l() {
        invalidate();
    }

    public void a(float x) {
        viewX = x;
        invalidate();
    }

    private float range() {
        float full = data == null ? 0 : data.f() - data.e();
        return visibleXRange > 0 && visibleXRange < full ? visibleXRange : Math.max(full, 1);
    }

    // Left edge of the visible x range: the moved-to x, kept inside the data.
    private float left() {
        if (data == null)
            return 0;
        return Math.max(data.e(), Math.min(viewX, data.f() - range()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        if (data != null) {
            float left = left(), range = range();
            float yMin = axisLeft.i(), ySpan = Math.max(axisLeft.h() - yMin, 1e-6F);
            for (int s = 0; s < data.c(); s++) {
                d set = data.a(s);
                Path path = new Path();
                boolean started = false;
                for (int n = 0; n < set.t(); n++) {
                    Entry e = set.e(n);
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
                linePaint.setColor(set.p());
                canvas.drawPath(path, linePaint);
            }
        }
        if (description != null && description.f() && description.h() != null) {
            textPaint.setColor(description.g());
            canvas.drawText(description.h(), w - textPaint.measureText(description.h()) - 8, h - 8, textPaint);
        }
    }
}
