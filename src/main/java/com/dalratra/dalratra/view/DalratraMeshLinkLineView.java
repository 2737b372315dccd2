/*
 * Draws a mesh network as nodes spaced evenly on a circle, with dashed lines between linked nodes
 * and a disc in the background colour over the centre of each node that has link data. setLinkData
 * stores three things and then recomputes positions and requests a redraw: the node names, a map
 * from each name to an array of per-target values indexed like the names, and an array of per-node
 * gateway values. onLayout records the size inside the padding and recomputes positions as well,
 * so data set before the first layout is placed again once the real size is known. onDraw visits
 * each node pair once and picks the normal or warning paint from the pair's value and the two
 * gateway values.
 */
package com.dalratra.dalratra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.laki.wifi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class DalratraMeshLinkLineView extends View {
    /**
     * Size inside the padding, set in onLayout; it is zero until the first layout pass.
     */
    private int contentWidth;
    private int contentHeight;
    private Paint normalPaint;
    private Paint warningPaint;
    private Paint nodePaint;

    /**
     * Node centres, indexed like names; updateLayout rebuilds both arrays whenever the names or
     * the size change.
     */
    private float[] nodeX;
    private float[] nodeY;

    private Path linePath;
    /**
     * Keyed by node name; links[j] in a value is that node's entry for the node at names index j.
     */
    private final HashMap<String, int[]> relations;
    private ArrayList<String> names;
    /**
     * One value per node index; onDraw reads it only for lines below the strong threshold.
     */
    private int[] gatewayLinks;


    /**
     * Constructor used when inflating the view from XML, with a default style of 0.
     *
     * @param context The Context the view is running in.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public DalratraMeshLinkLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates the view with the given default style attribute.
     *
     * @param context  The Context the view is running in.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view.
     */
    public DalratraMeshLinkLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
        names = new ArrayList<>();
        relations = new HashMap<>();
    }

    /**
     * Clears the canvas and fills it with the theme background.
     */
    public final void clearCanvas(Canvas canvas){
        // CLEAR erases every pixel to transparent, then drawColor paints the theme colour over the
        // whole canvas.
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(p);
        canvas.drawColor(ContextCompat.getColor(getContext(), R.color.bg_theme));
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * The names list is kept by reference, while the relation entries are copied into this view's
     * own map. Positions are recomputed here from the last layout size, so the invalidate below
     * redraws with positions for the new names.
     */
    public final void setLinkData(ArrayList<String> names, Map<String, int[]> relations, int[] linkWithGateway) {
        this.names = names;
        gatewayLinks = linkWithGateway;
        HashMap<String, int[]> r = this.relations;
        r.clear();
        // putAll copies the entries, but the int arrays inside them are still shared with the
        // caller's map.
        this.relations.putAll(relations);
        this.updateLayout();
        this.invalidate();
    }

    private void initPaints() {
        // Both line paints are 3 px dashed strokes (8 px on, 6 px off) that differ only in colour.
        this.normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Paint p = this.normalPaint;
        p.setColor(ContextCompat.getColor(getContext(), R.color.green_light));
        p = this.normalPaint;
        p.setStyle(Paint.Style.STROKE);
        p = this.normalPaint;
        p.setStrokeWidth(3.0F);
        p = this.normalPaint;
        p.setPathEffect(new DashPathEffect(new float[]{8.0F, 6.0F}, 0.0F));

        this.warningPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        p = this.warningPaint;
        p.setColor(ContextCompat.getColor(getContext(), R.color.orange_light));
        p = this.warningPaint;
        p.setStyle(Paint.Style.STROKE);
        p = this.warningPaint;
        p.setStrokeWidth(3.0F);
        p = this.warningPaint;
        p.setPathEffect(new DashPathEffect(new float[]{8.0F, 6.0F}, 0.0F));

        // Filled with the background colour, so the discs drawn in onDraw hide the line ends at
        // each node.
        this.nodePaint = new Paint();

        p = this.nodePaint;
        p.setAntiAlias(true);
        p = this.nodePaint;
        p.setColor(ContextCompat.getColor(getContext(), R.color.bg_theme));
        p = this.nodePaint;
        p.setStyle(Paint.Style.FILL);

        this.linePath = new Path();
    }

    private float cosDegrees(int degrees) {
        // The input is whole degrees, so the float angles from computeNodePositions are truncated
        // before the conversion to radians.
        return (float)Math.cos((double)degrees * Math.PI / (double)180);
    }

    private float sinDegrees(int degrees) {
        return (float)Math.sin((double)degrees * Math.PI / (double)180);
    }

    private void updateLayout() {
        ArrayList<String> ids = this.names;
        // A null list and an empty list also take this branch and get one centred position.
        if (ids == null || ids.size() <= 1) {
            // A single node sits in the centre of the content area
            this.nodeX = new float[1];
            this.nodeY = new float[1];
            float[] coords = this.nodeX;
            coords[0] = (float)(this.contentWidth / 2 + this.getPaddingLeft());
            coords = this.nodeY;
            coords[0] = (float)(this.contentHeight / 2 + this.getPaddingTop());
        } else {
            ArrayList<String> nodeNames = this.names;
            int nodeCount = nodeNames.size();
            // this.contentWidth already excludes the padding, so both paddings are subtracted
            // again here; e.g. width 600 with 20 px each side gives content 560 and orbitRadius
            // (560 − 40) / 2 = 260.
            int contentWidth = this.contentWidth - this.getPaddingLeft() - this.getPaddingRight();
            int orbitRadius = contentWidth / 2;
            this.computeNodePositions(nodeCount, orbitRadius);
        }
    }

    /**
     * Places the nodes on a circle around the centre, the first one at the top.
     */
    private void computeNodePositions(int nodeCount, int orbitRadius) {
        if (nodeCount < 0) {
            return;
        }
        this.nodeX = new float[nodeCount];
        this.nodeY = new float[nodeCount];
        if (nodeCount > 0) {
            int index = 0;

            do {
                int position = index++;
                // Angles step down from 270°, which points straight up because screen y grows
                // downward. 360 / nodeCount is integer division, so 4 nodes get 270, 180, 90 and
                // 0, while 7 nodes get a step of 51 and the last node sits at −36°.
                float angle = (float)(270 - 360 / nodeCount * position);
                float orbit = (float)orbitRadius;
                float offsetX = this.cosDegrees((int)angle) * orbit;
                // Offsets are measured from the centre of the padded content area, and the radius
                // depends only on the width.
                offsetX += (float)(this.contentWidth / 2 + this.getPaddingLeft());
                float offsetY = this.sinDegrees((int)angle) * orbit;
                offsetY += (float)(this.contentHeight / 2 + this.getPaddingTop());
                float[] coords = this.nodeX;
                coords[position] = offsetX;
                coords = this.nodeY;
                coords[position] = offsetY;
            } while(index < nodeCount);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Positions are recomputed here, so data given to setLinkData while the sizes were still
        // zero gets real coordinates.
        this.contentWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        this.contentHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        this.updateLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored, so the view takes the full size it is offered, even under
        // wrap_content.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        clearCanvas(canvas);

        try {
            ArrayList<String> nodeNames = this.names;
            int lastIndex = nodeNames.size() - 1;
            if (lastIndex >= 0) {
                int next = 0;

                int current;
                do {
                    current = next++;
                    HashMap<String, int[]> relationMap = this.relations;
                    // A node is handled only while the relation map has more entries than the
                    // current index, so a map with fewer entries than names leaves the later nodes
                    // undrawn.
                    if (relationMap != null && relationMap.size() > current) {
                        ArrayList<String> currentNames = this.names;
                        int[] links = relationMap.get(currentNames.get(current));
                        // A node whose array is null or has a single entry draws neither lines nor
                        // a disc.
                        if (links != null && links.length > 1) {
                            int linkCount = links.length;
                            // Targets start at current + 1, so each pair is drawn once; e.g. with
                            // 3 nodes, node 0 draws to 1 and 2, node 1 draws to 2, and node 2
                            // draws nothing.
                            if (next < linkCount) {
                                int nextTarget = next;

                                do {
                                    int target = nextTarget++;
                                    int rssi = links[target];
                                    // Strong links use the normal paint; weaker ones use the warning paint
                                    // unless both nodes have a non-negative gateway link.
                                    // Integer.MIN_VALUE means no link is drawn.
                                    if (rssi >= -65) {
                                        // One Path is reused for every line, so it is reset before
                                        // each segment is added.
                                        Path path = this.linePath;
                                        path.reset();
                                        path = this.linePath;
                                        float[] coords = this.nodeX;
                                        float x = coords[current];
                                        coords = this.nodeY;
                                        path.moveTo(x, coords[current]);
                                        path = this.linePath;
                                        coords = this.nodeX;
                                        x = coords[target];
                                        coords = this.nodeY;
                                        path.lineTo(x, coords[target]);
                                        path = this.linePath;
                                        Paint linePaint = this.normalPaint;
                                        canvas.drawPath(path, linePaint);
                                    } else if (rssi != Integer.MIN_VALUE) {
                                        int[] gateway = this.gatewayLinks;
                                        if (gateway[current] < 0 || gateway[target] < 0) {
                                            Path path = this.linePath;
                                            path.reset();
                                            path = this.linePath;
                                            float[] coords = this.nodeX;
                                            float x = coords[current];
                                            coords = this.nodeY;
                                            path.moveTo(x, coords[current]);
                                            path = this.linePath;
                                            coords = this.nodeX;
                                            x = coords[target];
                                            coords = this.nodeY;
                                            path.lineTo(x, coords[target]);
                                            path = this.linePath;
                                            Paint linePaint = this.warningPaint;
                                            canvas.drawPath(path, linePaint);
                                        }
                                    }
                                } while(nextTarget < linkCount);
                            }

                            // The disc radius is this dimension plus half the icon's intrinsic
                            // width; the icon is loaded only to read that width and is never drawn
                            // here.
                            int radius = this.getResources().getDimensionPixelOffset(R.dimen.drawable_padding_ten);

                            // Index 0 is measured with the gateway icon and every other index with
                            // the node icon. Every line touching node i is drawn in an iteration
                            // up to i, so each disc lands on top of its node's line ends.
                            if (current != 0) {
                                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_node_bee_large_normal);
                                int drawableIntrinsicWidth = drawable == null ? 0 : drawable.getIntrinsicWidth();
                                float x = nodeX[current];
                                float y = nodeY[current];
                                float circleRadius = (float) (radius + drawableIntrinsicWidth / 2);
                                Paint fillPaint = nodePaint;
                                canvas.drawCircle(x, y, circleRadius, fillPaint);
                            } else {
                                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_gateway_m2_large_normal);
                                int drawableIntrinsicWidth = drawable == null ? 0 : drawable.getIntrinsicWidth();
                                float x = nodeX[current];
                                float y = nodeY[current];
                                float circleRadius = (float) (radius + drawableIntrinsicWidth / 2);
                                Paint fillPaint = nodePaint;
                                canvas.drawCircle(x, y, circleRadius, fillPaint);
                            }
                        }
                    }
                } while(current != lastIndex);
            }

        } catch (IndexOutOfBoundsException e) {
            // An index past the end of names, nodeX, nodeY, gatewayLinks or a link array stops
            // drawing for the rest of this frame and prints the trace.
            e.printStackTrace();
        }
    }
}
