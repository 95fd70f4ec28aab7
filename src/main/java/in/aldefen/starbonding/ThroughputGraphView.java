/*
 * Custom view that draws a fixed snapshot of throughput samples in kbps as a line over a five-line
 * grid. The line is scaled so the largest sample touches the top, with a peak label underneath; an
 * empty series shows a waiting message instead.
 */
package in.aldefen.starbonding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Locale;

final class ThroughputGraphView extends View {
    private final long[] samples;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ThroughputGraphView(final Context context, final long[] samples) {
        this(context, samples, "Total upload throughput graph for the last 120 seconds");
    }

    ThroughputGraphView(final Context context, final long[] samples, final String contentDescription) {
        super(context);
        // Cloning keeps later changes to the caller's array out of the drawing, and null becomes
        // an empty series.
        this.samples = samples == null ? new long[0] : samples.clone();
        setContentDescription(contentDescription);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        final float density = getResources().getDisplayMetrics().density;
        final float left = 12 * density;
        final float top = left;
        final float right = getWidth() - 12 * density;
        // The larger bottom margin leaves room for the peak label, drawn 4 dp above the bottom
        // edge.
        final float bottom = getHeight() - 18 * density;
        paint.setStrokeWidth(density);
        paint.setColor(Color.rgb(222, 226, 232));
        for (int row = 0; row <= 4; row++) {
            final float y = top + (bottom - top) * row / 4;
            canvas.drawLine(left, y, right, y, paint);
        }
        if (samples.length == 0) {
            paint.setColor(Color.rgb(82, 96, 117));
            paint.setTextSize(14 * density);
            canvas.drawText("Waiting for measured samples", left, (top + bottom) / 2, paint);
            return;
        }
        // Starting at 1 avoids dividing by zero, so an all-zero series draws flat along the
        // bottom.
        long peakKbps = 1;
        for (final long sample : samples) peakKbps = Math.max(peakKbps, sample);
        paint.setColor(Color.rgb(164, 34, 94));
        paint.setStrokeWidth(2 * density);
        float previousX = left;
        float previousY = bottom - (bottom - top) * samples[0] / peakKbps;
        for (int index = 1; index < samples.length; index++) {
            // Spacing assumes 120 samples, so index 119 lands on the right edge and a 60-sample
            // series spans about the left half.
            final float x = left + (right - left) * index / 119;
            final float y = bottom - (bottom - top) * samples[index] / peakKbps;
            canvas.drawLine(previousX, previousY, x, y, paint);
            previousX = x;
            previousY = y;
        }
        paint.setColor(Color.rgb(82, 96, 117));
        paint.setTextSize(11 * density);
        // Below 10 the peak shows in whole kbps (peak 7 kbps); otherwise in Mbps, so 2500 shows as
        // peak 2.50 Mbps.
        final String peak = peakKbps < 10 ? "peak " + peakKbps + " kbps" :
            String.format(Locale.US, "peak %.2f Mbps", peakKbps / 1000.0);
        canvas.drawText(peak, left, getHeight() - 4 * density, paint);
    }
}
