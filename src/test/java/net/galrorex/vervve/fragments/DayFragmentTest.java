/*
 * Drives the Day screen against the simulated controller: picking a device, loading a preset,
 * uploading and downloading curves, choosing a channel, preview, touch editing and leaving during
 * an upload. Results are read from the curves view and from the rw commands the controller logged,
 * counted from a recorded log size onward.
 */
package net.galrorex.vervve.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.PopupMenu;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import net.galrorex.vervve.R;
import net.galrorex.vervve.activities.MainActivity;
import net.galrorex.vervve.controls.GraphicAdjustment;
import net.galrorex.vervve.stubs.LightController;
import net.galrorex.vervve.stubs.Start;

@RunWith(RobolectricTestRunner.class)
public class DayFragmentTest {

    private LightController controller;
    private MainActivity main;
    private GraphicAdjustment curves;
    /**
     * Event time for synthetic touches; each touch adds 100 ms, so times keep rising.
     */
    private long time = 1000;

    private void open(int deviceItem) throws Exception {
        controller = new LightController(Start.factoryData());
        main = Screens.open(controller, R.id.btnDay);
        // The device list puts the all-devices entry first; open(1) picks Master#0 and open(2)
        // picks Slave#1.
        assertEquals(Arrays.asList("--all--", "Master#0", "Slave#1"), Screens.items());
        Screens.pick(deviceItem);
        curves = main.findViewById(R.id.dayAdjustment);
    }

    private void tap(int item) {
        main.findViewById(R.id.btnDayMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * Like tap, but it also settles, so the screen's reaction is finished before the checks.
     */
    private void menu(int item) throws Exception {
        tap(item);
        Start.settle();
    }

    private void assertCurve(int graph, float... xy) {
        List<PointF> points = curves.getValues(graph);
        assertEquals(xy.length / 2, points.size());
        for (int i = 0; i < points.size(); i++) {
            assertEquals(xy[2 * i], points.get(i).x, 0.01f);
            assertEquals(xy[2 * i + 1], points.get(i).y, 0.01f);
        }
    }

    @Test
    public void presetUploadAndDownloadMoveTheCurvesOfTheChosenDevice() throws Exception {
        open(2);
        // One graph per channel, each drawn in its channel's colour.
        assertEquals(3, curves.getGraphCount());
        assertEquals(Color.BLUE, curves.getGraphs().get(1).GetColor());

        menu(R.id.dayPreset);
        assertEquals("Sunny", Screens.items().get(0));
        Screens.pick(0);
        assertCurve(0, 25.017f, 0, 50.035f, 100, 75.052f, 0);
        assertCurve(1, 0, 12.549f, 100, 12.549f);

        int from = controller.rwLog.size();
        menu(R.id.dayUpload);
        assertEquals(Arrays.asList("0E010003", "0F010000680100", "0F010001D002FF", "0F010002380400",
                "0E010102", "0F010100000020", "0F0101019F0520"),
                Screens.since(controller.rwLog, from).subList(0, 7));

        // Flattens the local curve, so the download below has to bring back the uploaded values.
        curves.getGraphs().get(0).moveV(-100);
        from = controller.rwLog.size();
        menu(R.id.dayDownload);
        assertEquals("8E0100", controller.rwLog.get(from));
        assertCurve(0, 25.017f, 0, 50.035f, 100, 75.052f, 0);
    }

    @Test
    public void allDevicesUploadsToEveryDeviceAndDownloadsFromTheMaster() throws Exception {
        open(0);
        int from = controller.rwLog.size();
        menu(R.id.dayUpload);
        List<String> sent = Screens.since(controller.rwLog, from);
        // With all devices picked, the upload writes to each device in turn, eighteen writes in
        // all.
        assertEquals(18, sent.size());
        assertEquals("0E000002", sent.get(0));
        assertEquals("0F000000000080", sent.get(1));
        assertEquals("0F0000019F0580", sent.get(2));
        assertEquals("0E010202", sent.get(15));

        from = controller.rwLog.size();
        menu(R.id.dayDownload);
        // With all devices picked, the download reads from the master only.
        assertEquals(Arrays.asList("8E0000", "8F000000", "8F000001", "8E0001"),
                Screens.since(controller.rwLog, from).subList(0, 4));
    }

    @Test
    public void channelPicksTheCurveAndPreviewIsSwitchedOffOnLeaving() throws Exception {
        open(1);
        menu(R.id.dayChannel);
        assertEquals(Arrays.asList("White", "Blue", "Red"), Screens.items());
        Screens.pick(2);
        assertEquals(2, curves.getCurGraph());

        menu(R.id.dayPreview);
        assertEquals("120001", last());
        main.findViewById(R.id.btnInfo).performClick();
        // Leaving after preview sends the write that ends it.
        assertEquals("120000", last());
        int sent = controller.rwLog.size();
        Start.settle();
        main.findViewById(R.id.btnDay).performClick();
        Start.settle();
        main.findViewById(R.id.btnInfo).performClick();
        // A later visit without preview must not send that write again on leaving.
        assertFalse(Screens.since(controller.rwLog, sent).contains("120000"));
    }

    private String last() {
        return controller.rwLog.get(controller.rwLog.size() - 1);
    }

    private void touch(int action, PointF at) {
        time += 100;
        MotionEvent event = MotionEvent.obtain(time, time, action, at.x, at.y, 0);
        curves.dispatchTouchEvent(event);
        event.recycle();
    }

    private PointF pixel(float x, float y) {
        // The plot starts 50 px from the left and bottom edges; see GraphicAdjustment.drawAxis.
        int w = curves.getWidth(), h = curves.getHeight();
        // Maps curve units 0..100 to pixels: on a 400 px wide view the plot spans
        // (400/50-2)*50=300 px, so x 50 lands at 50+150=200; y 0 sits 50 px above the bottom edge
        // and y 100 sits 50 px below the top.
        return new PointF(50 + (w / 50 - 2) * 50 * x / 100, h - 50 - (h - 100) * y / 100);
    }

    @Test
    public void touchDragsAPointOrTheCurveAndDoubleTapAddsOrRemovesAPoint() throws Exception {
        open(1);
        curves.draw(new Canvas(Bitmap.createBitmap(curves.getWidth(), curves.getHeight(), Bitmap.Config.ARGB_8888)));

        touch(MotionEvent.ACTION_DOWN, pixel(0, 50));
        touch(MotionEvent.ACTION_MOVE, pixel(20, 80));
        touch(MotionEvent.ACTION_UP, pixel(20, 80));
        // Pressing the point at (0,50) drags it to (20,80); the point at (100,50) stays where it
        // is.
        assertCurve(0, 20, 80, 100, 50);

        touch(MotionEvent.ACTION_DOWN, pixel(60, 20));
        touch(MotionEvent.ACTION_MOVE, new PointF(pixel(60, 20).x + curves.getWidth() / 10f, pixel(60, 20).y));
        touch(MotionEvent.ACTION_UP, pixel(70, 20));
        // A press away from any point moves the whole curve; the result matches a shift of 10
        // units, from x 60 to 70, so 20 goes to 30 and 100 wraps to 10.
        assertCurve(0, 10, 50, 30, 80);

        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, pixel(50, 40));
            touch(MotionEvent.ACTION_UP, pixel(50, 40));
        }
        // Two quick taps on empty space add a point there.
        assertCurve(0, 10, 50, 30, 80, 50, 40);

        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, pixel(30, 80));
            touch(MotionEvent.ACTION_UP, pixel(30, 80));
        }
        // Two quick taps on an existing point remove it.
        assertCurve(0, 10, 50, 50, 40);
    }

    @Test
    public void leavingDuringAnUploadStillStopsTheProgress() throws Exception {
        open(1);
        controller.hold();
        tap(R.id.dayUpload);
        // Leaves while the held upload still waits for replies; its progress dialog must be
        // closed.
        assertFalse(Screens.leave(main, controller).isShowing());
    }
}
