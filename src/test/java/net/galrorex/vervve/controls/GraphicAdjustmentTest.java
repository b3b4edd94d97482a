/*
 * Tests the curve model of GraphicAdjustment on one graph with the points (10,20) and (90,80).
 * Horizontal shifts wrap, vertical shifts clamp, inserts keep x order, and a dragged point stays
 * selected.
 */
package net.galrorex.vervve.controls;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GraphicAdjustmentTest {

    private GraphicAdjustment view;
    private GraphicAdjustment.Graph graph;

    @Before
    public void setUp() {
        view = new GraphicAdjustment(RuntimeEnvironment.getApplication());
        view.addGraph(0xFFFFFFFF);
        view.adjustGraph(0, new PointF[]{new PointF(10, 20), new PointF(90, 80)});
        graph = view.getGraphs().get(0);
    }

    private void assertPoints(float... xy) {
        ArrayList<PointF> points = graph.GetPoints();
        assertEquals(xy.length / 2, points.size());
        for (int i = 0; i < points.size(); i++) {
            assertEquals(xy[2 * i], points.get(i).x, 0.001f);
            assertEquals(xy[2 * i + 1], points.get(i).y, 0.001f);
        }
    }

    @Test
    public void moveHWrapsPastMidnightAndKeepsXOrder() {
        // 90+20=110 wraps to 10 and 10+20=30, so after sorting the points are (10,80) and (30,20);
        // then 10-40 wraps to 70 and 30-40 wraps to 90.
        graph.moveH(20);
        assertPoints(10, 80, 30, 20);
        graph.moveH(-40);
        assertPoints(70, 80, 90, 20);
    }

    @Test
    public void moveVClamps() {
        // 20+30=50 and 80+30=110, which clamps to 100; then 50-70 clamps to 0 and 100-70=30.
        graph.moveV(30);
        assertPoints(10, 50, 90, 100);
        graph.moveV(-70);
        assertPoints(10, 0, 90, 30);
    }

    @Test
    public void insertPointPerKeepsXOrderAndSkipsPointsOutside() {
        graph.InsertPointPer(new PointF(50, 40));
        graph.InsertPointPer(new PointF(5, 10));
        // x 101 is beyond 100 and is not inserted, while x 5 goes before the first point.
        graph.InsertPointPer(new PointF(101, 10));
        assertPoints(5, 10, 10, 20, 50, 40, 90, 80);
    }

    @Test
    public void adjustGraphIgnoresAnEmptyArrayAndAnUnknownGraph() {
        view.adjustGraph(0, new PointF[0]);
        view.adjustGraph(1, new PointF[]{new PointF(1, 1)});
        assertPoints(10, 20, 90, 80);
    }

    @Test
    public void aDragPastTwoNeighboursInOneMoveKeepsMovingTheDraggedPoint() {
        graph.InsertPointPer(new PointF(30, 40));
        graph.InsertPointPer(new PointF(50, 60));
        // Point 0 is (10,20); the first move carries it past both inserted points at 30 and 50,
        // and the second move must still move that same point.
        graph.curPoint = 0;
        graph.moveSelectedTo(new PointF(60, 10));
        graph.moveSelectedTo(new PointF(70, 10));
        assertPoints(30, 40, 50, 60, 70, 10, 90, 80);
    }
}
