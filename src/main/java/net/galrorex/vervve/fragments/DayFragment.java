/*
 * Edits one light curve per channel as draggable points and moves those curves between the app and
 * the connected device. onStart asks which device to address and stores either an index or 0xff
 * for all devices in mDevice. The popup menu then loads a preset, picks the curve to edit,
 * uploads, downloads or switches preview on. Each transfer runs in AsyncTask.execute behind a
 * progress indicator, and results and the final stopProgress are posted back through mActivity.
 * Points are held as percentages on both axes and scaled to the device's ranges on each transfer,
 * and Globlas.graphs keeps the curves between instances of this screen.
 */
package net.galrorex.vervve.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;

import java.util.ArrayList;

import net.galrorex.vervve.R;
import net.galrorex.vervve.bluetooth.BTC;
import net.galrorex.vervve.controls.GraphicAdjustment;
import net.galrorex.vervve.helper.Globlas;
import net.galrorex.vervve.helper.H;

public class DayFragment extends Fragment implements VervveFragmentInterface {
    /**
     * The activity this screen was last attached to. Background work posts through it, because
     * getActivity() is null once the screen has been left.
     */
    private Activity mActivity;

    /**
     * Target device index from the selection dialog; 0xff means all devices, which upload loops
     * over and download reads from device 0.
     */
    private int mDevice = 0xff;
    /**
     * Set by the preview menu entry, so onLeave sends the closing command only when preview was
     * switched on.
     */
    private boolean isPreview = false;  //preview is activiert
    private GraphicAdjustment mDayAdjustment;
    private Button mBtnMenu;

    public DayFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onEnter() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the device choice is asked again each time the screen becomes
        // visible.
        selectDevice();
    }

    private void selectDevice() {

        // Entry 0 is the all choice, so dialog position 1 is device 0; the click handler undoes
        // this shift.
        ArrayList<String> choice = new ArrayList<>();
        choice.add("--all--");

        H.d("selectDevice devices " + Globlas.cntDevices());
        for (int i = 0; i < Globlas.cntDevices(); i++) {
            H.d("device i=" + i);
            choice.add((i == 0 ? "Master" : "Slave") + "#" + i);
        }
        H.showListDialog(getActivity(), choice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: which 0 gives 0xff, and which 2 gives device 1.
                mDevice = which > 0 ? which - 1 : 0xff;
            }
        });
    }

    @Override
    public void onLeave() {
        if (isPreview) {
            // Sends the command paired with the preview entry's 120001, then clears the flag so a
            // second leave sends nothing.
            BTC.writeRw("120000");
            isPreview = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_day, container, false);
        initComponents(layout);
        return layout;
    }

    private void initComponents(View layout) {
        mDayAdjustment = layout.findViewById(R.id.dayAdjustment);

        float density = layout.getResources().getDisplayMetrics().density;

        // Draggable points are sized 40 dp, converted to pixels with the screen density.
        mDayAdjustment.setPointSize(H.dpAsPixels(density, 40));

        // Graph index i belongs to channel i; preset loading, upload, download and the channel
        // dialog all rely on this order.
        for (int i = 0; i < Globlas.cntChannels(); i++)
            mDayAdjustment.addGraph(Globlas.getChannel(i).getColor());

        // Graphs from an earlier instance of this screen are copied onto the new ones by index, so
        // edits survive re-creation of the view.
        if (Globlas.graphs != null)
            for (int i = 0; i < Globlas.graphs.size(); i++) {
                ArrayList<PointF> pts = Globlas.graphs.get(i).GetPoints();
                mDayAdjustment.adjustGraph(i, pts.toArray(new PointF[pts.size()]));
            }

        // From here Globlas.graphs refers to this view's graphs, so later edits are what the next
        // instance restores.
        Globlas.graphs = mDayAdjustment.getGraphs();
        mBtnMenu = layout.findViewById(R.id.btnDayMenu);
        mBtnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), mBtnMenu);
                popupMenu.getMenuInflater().inflate(R.menu.popup_day, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.dayPreset:
                                presets();
                                break;

                            case R.id.dayChannel:
                                selectChannelDialog();
                                break;

                            case R.id.dayUpload:
                                upload();
                                break;

                            case R.id.dayDownload:
                                download();
                                break;

                            case R.id.dayPreview:
                                BTC.writeRw("120001");
                                isPreview = true;
                                break;
                        }
                        // Returning false leaves the event unconsumed; the chosen action has
                        // already run.
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
    }

    private void presets() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < Globlas.cntPresets(); i++) {
            list.add(Globlas.getPreset(i).getName());
        }
        // The clicked list index is the preset number sent to the device.
        H.showListDialog(getActivity(), list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // Progress is stopped on the UI thread after the download, whether it succeeded or
                // threw.
                Globlas.startProgress(getActivity());
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            downloadPreset(which);
                        } catch (Exception ex) {
                            H.d(ex.getMessage());
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Globlas.stopProgress();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Loads the preset channel by channel and posts each curve to the UI thread as soon as it is
     * read, so curves before a failing channel are already shown.
     */
    private void downloadPreset(int preset) throws InterruptedException {
        final int cnt = Globlas.cntChannels();
        for (int chn = 0; chn < cnt; chn++) {
            final ArrayList<PointF> pts = downloadPresetChannel(preset, chn);
            // Copy of the loop counter, because the posted Runnable can only capture a final
            // value.
            final int j = chn;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDayAdjustment.adjustGraph(j, pts.toArray(new PointF[pts.size()]));
                }
            });
        }
    }

    private ArrayList<PointF> downloadPresetChannel(int preset, int channel) throws InterruptedException {
        ArrayList<PointF> pts = new ArrayList<>();

        // Byte 1 of the 0xa0 reply is the point count; each point is then fetched by its own 0xa1
        // request.
        byte[] data = BTC.rw(0xa0, 0, preset, channel);
        int cnt = H.byteToInt(data[1]);
        for (int p = 0; p < cnt; p++) {
            pts.add(downloadPresetPoint(preset, channel, p));
        }
        return pts;
    }

    private PointF downloadPresetPoint(int preset, int channel, int point) throws InterruptedException {
        byte[] data = BTC.rw(0xa1, 0, preset, channel, point);
        int offset = H.intWithTwoByte(data[2], data[1]);
        int intense = H.byteToInt(data[3]);

        // Scales device ranges to percent: offset 0..1439 and intensity 0..255 both map to 0..100,
        // so offset 720 gives x about 50.03 and intensity 128 gives y about 50.2.
        return new PointF(offset / 1439f * 100f, intense / 255f * 100f);
    }

    private void upload() {
        Globlas.startProgress(getActivity());
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    uploadDevices();
                } catch (Exception ex) {
                    H.d(ex.getMessage());
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Globlas.stopProgress();
                    }
                });
            }
        });
    }

    /**
     * With the all choice every device index from 0 to cntDevices()-1 gets every channel;
     * otherwise only the chosen device is written.
     */
    private void uploadDevices() throws InterruptedException {
        if (mDevice == 0xff) {
            int cnt = Globlas.cntDevices();
            for (int i = 0; i < cnt; i++) {
                uploadChannels(i);
            }
        } else {
            uploadChannels(mDevice);
        }
    }

    private void uploadChannels(int device) throws InterruptedException {
        int cnt = Globlas.cntChannels();

        for (int i = 0; i < cnt; i++) {
            uploadChannel(device, i);
        }
    }

    //command write one channel
    private void uploadChannel(int device, int channel) throws InterruptedException {
        ArrayList<PointF> points = mDayAdjustment.getValues(channel);
        int cntpoints = points.size();

        // The 0x0e command announces the point count before the points follow one by one with
        // their index i.
        BTC.rw(0x0e, device, channel, cntpoints);
        for (int i = 0; i < cntpoints; i++) {
            PointF p = points.get(i);

            // Inverse of the download scaling: x 50 gives round(719.5) = 720, and y 100 gives 255.
            int offset = Math.round((p.x / 100f) * 1439f);
            int intense = Math.round((p.y / 100f) * 255f);

            uploadPoint(device, channel, i, offset, intense);
        }
    }

    private void uploadPoint(int device, int channel, int point, int offset, int intense) throws InterruptedException {
        // Offsets run up to 1439, more than one byte holds, so the value is split into two bytes
        // before sending.
        byte[] offsethilo = H.hiloByteFromInt(offset);
        BTC.rw(0x0f, device, channel, point, offsethilo[1], offsethilo[0], intense);
    }

    private void download() {
        Globlas.startProgress(getActivity());
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // All requests run off the UI thread; only applying the curves and stopping
                // progress happen on it.
                final ArrayList<PointF[]> chn = downloadSync();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty list after an error leaves every curve unchanged.
                        for (int i = 0; i < chn.size(); i++)
                            mDayAdjustment.adjustGraph(i, chn.get(i));

                        Globlas.stopProgress();
                    }
                });
            }
        });
    }

    private ArrayList<PointF[]> downloadSync() {
        // With the all choice the curves are read from device 0.
        int d = mDevice == 0xff ? 0 : mDevice;
        ArrayList<PointF[]> chn = new ArrayList<PointF[]>();
        try {
            int cnchn = Globlas.cntChannels();

            //channels
            for (int c = 0; c < cnchn; c++) {
                int cnt, offset;
                //get count punkte
                byte[] data = BTC.rw(0x8e, d, c);
                // Byte 1 of the 0x8e reply is the point count for channel c.
                cnt = H.byteToInt(data[1]);

                //allocate points
                PointF[] pts = new PointF[cnt];

                // cnt comes from an unsigned byte, so there are at most 255 points per channel.
                for (int j = 0; j < cnt; j++) {
                    data = BTC.rw(0x8f, d, c, j);
                    offset = H.intWithTwoByte(data[2], data[1]);
                    int intense = H.byteToInt(data[3]);

                    // Same scaling as downloadPresetPoint: offset 1439 gives x 100 and intensity
                    // 255 gives y 100.
                    pts[j] = new PointF(offset / 1439f * 100f, intense / 255f * 100f);
                }
                chn.add(pts);
            }
        } catch (Exception ex) {
            // Any failure discards the channels read so far, so the UI gets either every channel
            // or none.
            chn.clear();
            H.d(ex.getMessage());
        }
        return chn;
    }

    private void selectChannelDialog() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < Globlas.cntChannels(); i++) {
            list.add(Globlas.getChannel(i).getName());
        }
        H.showListDialog(getActivity(), list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the channel index, equal to the graph index because graphs were added
                // in channel order.
                mDayAdjustment.setCurGraph(which);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for posting results from background threads.
        mActivity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
