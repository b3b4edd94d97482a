/*
 * Lets the user drive the device live: four buttons send fixed commands, and one seek bar per
 * channel sets that channel's intensity on the selected device. Seek bar moves are coalesced,
 * because setNextCmd keeps only the newest command and fireNextCmd sends it once no earlier
 * command is waiting for its reply. Each reply then sends whatever command arrived in the
 * meantime. onStart asks for the device, and choosing one resets all its channels to zero in the
 * background; onLeave sends the closing command.
 */
package net.galrorex.vervve.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.galrorex.vervve.R;
import net.galrorex.vervve.bluetooth.BTC;
import net.galrorex.vervve.bluetooth.ResponseListener;
import net.galrorex.vervve.helper.Globlas;
import net.galrorex.vervve.helper.H;

public class LiveFragment extends Fragment implements VervveFragmentInterface {
    /**
     * The activity this screen was last attached to. Background work posts through it, because
     * getActivity() is null once the screen has been left.
     */
    private Activity mActivity;

    /**
     * True while a sent intensity command awaits its reply; newer commands then only replace
     * mNextCmd.
     */
    private boolean mLocked = false;
    /**
     * Newest unsent command as hex; the empty string means nothing is pending.
     */
    private String mNextCmd = "";
    private int device = 0xff; //all

    public LiveFragment() {
    }

    /**
     * Clears mNextCmd before sending so each command goes out once; the reply handler unlocks and
     * sends any command stored meanwhile. Example: moves to 10, 20 and 30 while one command waits
     * send only the 30 command when the reply arrives.
     */
    private void fireNextCmd() {
        if (!mNextCmd.equals("")) {
            mLocked = true;
            final String nc = mNextCmd;
            mNextCmd = "";

            BTC.writeTestWithResponse(nc, new ResponseListener() {
                @Override
                public void received(byte[] data) {
                    mLocked = false;
                    fireNextCmd();
                }
            });
        }
    }

    //command oder merken
    private void setNextCmd(int channel, int intense) {
        // Command 0xa with device (0xff for all), channel and intensity; a later move overwrites
        // an earlier unsent one.
        byte[] data = new byte[]{0xa, (byte)device,(byte)channel, (byte)intense};
        mNextCmd = H.byteArrayToHexString(data);

//nur onnehmen, wenn berts frei ist
        if (!mLocked) {
            // When locked, the reply handler of the pending command sends this one instead.
            fireNextCmd();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void createLayout(View layout) {
        //Button
        final Button btnLeft = layout.findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTC.writeTest("0105");
            }
        });

        final Button btnRight = layout.findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTC.writeTest("0106");
            }
        });

        final Button btnPress = layout.findViewById(R.id.btnPress);
        btnPress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTC.writeTest("0108");
            }
        });

        final Button btnLong = layout.findViewById(R.id.btnLong);
        btnLong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTC.writeTest("0109");
            }
        });

//SEEKBAR
//channels
        final LinearLayout linLayLive = layout.findViewById(R.id.linLayLive);
        float density = layout.getResources().getDisplayMetrics().density;

        // One label and seek bar per channel name, the loop index being the channel number sent
        // with each move.
        String[] channels = Globlas.getChannels();

        for (int i = 0; i < channels.length; i++) {
            //create TextView and SeekBar
            final int chnnum = i;
            TextView tvChannel = new TextView(layout.getContext());
            tvChannel.setText(channels[chnnum]);
            tvChannel.setPadding(0, 0, 0, H.dpAsPixels(density, 8));

            final SeekBar sbChannel = new SeekBar(layout.getContext());
            sbChannel.setPadding(H.dpAsPixels(density, 16), 0, H.dpAsPixels(density, 16), H.dpAsPixels(density, 16));
            sbChannel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The seek bar's default range 0..100 is scaled to 0..255, so 50 gives
                    // round(127.5) = 128.
                    int pg =  Math.round((sbChannel.getProgress() / 100f) * 255f);

                    setNextCmd(chnnum,pg);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            //add Views
            linLayLive.addView(tvChannel, linLayLive.getChildCount() - 1);
            // Inserting at childCount-1 keeps the layout's last child at the end, with each label
            // above its seek bar in channel order.
            linLayLive.addView(sbChannel, linLayLive.getChildCount() - 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        final View layout = inflater.inflate(R.layout.fragment_live, container, false);

        createLayout(layout);
        return layout;
    }

    @Override
    public void onEnter() {
    }

    @Override
    public void onLeave() {
        //preview aus
        BTC.writeRw("120000");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for posting from the background reset task.
        mActivity = (Activity) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the device is chosen again each time the screen becomes visible.
        selectDevice();
    }

    private void selectDevice(){

        ArrayList<String> choice = new ArrayList<>();
        choice.add("--all--");

        for (int i = 0; i < Globlas.cntDevices(); i++) {
            choice.add((i == 0 ? "Master" : "Slave") + "#" + i);
        }

        H.showListDialog(getActivity(), choice, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same mapping as the day screen: which 0 gives 0xff, and which 1 gives device 1-1
                // = 0.
                device = which > 0 ? which - 1 : 0xff;
                resetChannels();
            }
        });
    }

    private void resetChannels() {
//set waiting for start
        Globlas.startProgress(getActivity());

        // Progress is stopped on the UI thread even when a request throws.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //preview toggle
                    BTC.rw("120002");

                    // Sets every channel of the chosen device, or of all devices with 0xff, to
                    // intensity 0.
                    int cnt = Globlas.cntChannels();
                    for(int i = 0; i < cnt; i++)
                        BTC.test(0x0a, device, i, 0);
                } catch (Exception ex) {
                    H.d(ex.getMessage());
                }

                //finish stop waiting
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Globlas.stopProgress();
                    }
                });
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
