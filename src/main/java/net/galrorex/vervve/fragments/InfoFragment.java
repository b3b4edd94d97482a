/*
 * Shows device information (clock, serial number, firmware text and number of slaves) and lets the
 * user set the device clock. onStart runs getValues, which requests the clock asynchronously. On a
 * background thread it first does the one-time load of channel names, colors, preset names and the
 * device name, then reads the device list, serial and firmware. These reads fill the Globlas lists
 * that the other screens use to build their dialogs, seek bars and graphs. Results are posted to
 * the UI through the activity saved in onAttach, and the progress indicator is stopped on success
 * and on error.
 */
package net.galrorex.vervve.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.galrorex.vervve.R;
import net.galrorex.vervve.bluetooth.BTC;
import net.galrorex.vervve.bluetooth.ResponseListener;
import net.galrorex.vervve.helper.Globlas;
import net.galrorex.vervve.helper.H;
import net.galrorex.vervve.logic.Channel;
import net.galrorex.vervve.logic.Device;
import net.galrorex.vervve.logic.Preset;

public class InfoFragment extends Fragment implements VervveFragmentInterface {
    /**
     * The activity this screen was last attached to. Background work posts through it, because
     * getActivity() is null once the screen has been left.
     */
    private Activity activity;

    /**
     * Static, so the one-time load survives re-creation of the fragment. It is set only when the
     * channel and preset names were all read, so a failed load is tried again on the next start.
     */
    public static boolean isInitialized = false;

    private TextView tvSlaves, tvFirmware, tvSerial;
    private Button btnRtc;
    /**
     * Last clock value read from or sent to the device; null until the first reply arrives.
     */
    private Date dRtc;

    public InfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onEnter() {
    }

    @Override
    public void onResume() {
        // The clock is requested again on every resume; onStart also requests it through
        // getValues.
        refreshRtcBtnAsync();
        super.onResume();
    }

    /**
     * Does nothing until a clock reply has set dRtc, which the pickers start from.
     */
    private void setRtc() {
        if (dRtc == null)
            return;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dRtc);

        //timepicker
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        //datepicker
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        //from here on asynchroner aufruf
        //= mainactivity
        final Activity mainActivity = getActivity();
        //result flags: [0] = Zeit ist fertig, [1] = Datum fertig
        final boolean[] isset = new boolean[]{false, false};

        // The date dialog opens only from the time callback, so time is chosen first; the flags
        // keep a repeated callback from either dialog from sending a second command.
        TimePickerDialog tpd = new TimePickerDialog(mainActivity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, final int hourOfDay, final int minute) {
                if (!isset[0]) {
                    isset[0] = true;

                    DatePickerDialog dpd = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                            if (!isset[1]) {
                                isset[1] = true;

                                //rtc_time kommando createn
                                int[] data = new int[]{0x11, 0, 0, minute, hourOfDay, 0, dayOfMonth, monthOfYear + 1, year - 2000};
                                // The payload carries minute, hour, day, 1-based month and year
                                // minus 2000, so Calendar's picker month 0 is sent as 1.
                                String cmd = H.byteArrayToHexString(H.intArrayToByteArray(data));

                                //send
                                BTC.writeRw(cmd);
                                // The shown clock is updated from the picked values without
                                // waiting for a reply.
                                calendar.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);
                                dRtc = calendar.getTime();

                                updateRtcBtn();
                            }
                        }
                    }, year, month, day);
                    dpd.show();
                }
            }
        }, hour, minute, true);
        tpd.show();
    }

    private void initComponents(View layout) {
        btnRtc = layout.findViewById(R.id.btnDateTime);
        btnRtc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRtc();
            }
        });

        //masks
        tvSlaves = layout.findViewById(R.id.tvSlaves);
        tvSerial = layout.findViewById(R.id.tvSerialNo);
        tvFirmware = layout.findViewById(R.id.tvFirmware);
    }

    /**
     * Progress starts here and is stopped by whichever branch of the background task finishes.
     */
    private void getValues() {
//set waiting for start
        Globlas.startProgress(getActivity());

        //rtc
        refreshRtcBtnAsync();

        //other devices
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                //init
                if (!isInitialized) {
                    //channel- und preset-namen
                    readInitInformations();

                    //name des vervve
                    reqName();
                }

                // readInitInformations catches its own errors, so this try covers only the device,
                // serial and firmware reads; a failure there leaves the text fields unchanged.
                try {
                    //devices
                    readDevices();

                    //snr
                    byte[] bdata = BTC.rw("9C00");
                    // The serial reply is converted to one number and shown in hex.
                    final String tvSerialText = H.longToHex(H.byteArrayToLong(bdata));

                    //fw
                    final String tvFirmwareText = H.byteArrayToString(BTC.rw("9500"));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvSerial.setText(tvSerialText);
                            tvFirmware.setText(tvFirmwareText);
                            // cntDevices includes the master added in readDevices, so one is
                            // subtracted to count slaves; Locale.ENGLISH keeps ASCII digits.
                            tvSlaves.setText(String.format(Locale.ENGLISH, "%d", Globlas.cntDevices() - 1));
                            Globlas.stopProgress();
                        }
                    });
                } catch (Exception ex) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Globlas.stopProgress();
                        }
                    });
                }
            }
        });
    }

//name dann darüber fragen
    private String reqName() {
        // Fetches the device name and stores it under the current device id.
        String res = Globlas.reqName();
        Globlas.putNameForDevice(activity, res, Globlas.deviceId);
        return res;
    }

    private void refreshRtcBtnAsync() {

        BTC.rwAsync("9100", new ResponseListener() {
            @Override
            public void received(final byte[] data) {
                final int[] idata = H.byteArrayToIntArray(data);
                // The UI work is posted through the saved activity, which stays set even after
                // getActivity() returns null.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Calendar cal = Calendar.getInstance();
                        // Reply element 7 is the year minus 2000, 6 the 1-based month, 5 the day,
                        // 3 the hour and 2 the minute, the reverse of the layout setRtc sends.
                        cal.set(idata[7] + 2000, idata[6] - 1, idata[5], idata[3], idata[2]);
                        dRtc = cal.getTime();
                        updateRtcBtn();
                    }
                });
            }
        });
    }

    private void updateRtcBtn() {
        btnRtc.setText(stringFromRtc());
    }

    private String stringFromRtc() {
        return stringFromDate(dRtc);
    }

    private String stringFromDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Produces yyyy-MM-dd HH:mm with 24-hour hours and English digits.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(date);
    }

    @Override
    public void onLeave() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_info, container, false);
        initComponents(layout);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        getValues();
    }

    private void readDevices() throws InterruptedException {
        // Byte 1 of the reply counts the devices besides the master.
        byte[] data = BTC.rw("9000"); //read 0 device

        //clear old devicees
        Globlas.clrDevices();
        // The master is added first as entry 0, so the list ends with cnt+1 entries and index 0 is
        // the one the device dialogs label Master#0.
        Globlas.addDevice(new Device());

        int cnt = H.byteToInt(data[1]);

//insert new ones
        for (int i = 0; i < cnt; i++) {
            Globlas.addDevice(new Device());
        }
    }

//channels und presets name list
    private void readInitInformations() {
//sind noch nicht initialisiert, deshalb local machen
        Globlas.clrChannels();
        // Clearing first means a retry after a failed load does not duplicate entries, and the
        // device list still holds the master if channel reading fails.
        Globlas.clrDevices();
        Globlas.addDevice(new Device());
        Globlas.clrPresets();
        try {
            // read channel names
            byte[] data = BTC.rw("9700");   //überprüfen - ob count channels stimmt
            // Byte 1 of the 0x97 reply is the channel count; each channel then needs a 0x96 name
            // request and a 0x99 color request with its index.
            int cnt = H.byteToInt(data[1]);

            for (int i = 0; i < cnt; i++) {
                //get name & color
                String name = H.byteArrayToString(BTC.rw(H.byteArrayToHexString(new byte[]{(byte) 0x96, 0, (byte) i})));
                data = BTC.rw(H.byteArrayToHexString(new byte[]{(byte) 0x99, 0, (byte) i}));
                // Reply bytes 1 to 3 are red, green and blue; alpha is fixed at 255.
                int c = Color.argb(255, H.byteToInt(data[1]), H.byteToInt(data[2]), H.byteToInt(data[3]));

                Channel chn = new Channel(name, c);
                Globlas.addChannel(chn);
            }

            // Exactly six preset names are requested, indexes 0 to 5, without asking the device
            // for a count.
            for (int i = 0; i < 6; i++) {
                //get preset name
                String name = H.byteArrayToString(BTC.rw(H.byteArrayToHexString(new byte[]{(byte) 0x9f, 0, (byte) i})));
//create and add
                Preset prs = new Preset(name);
                Globlas.addPreset(prs);
            }
            // Reached only when every read above succeeded.
            isInitialized = true;
        } catch (Exception ex) {
            // An error stops the load partway; the channels and presets read so far stay in the
            // list until the next start reads them again.
            H.d(ex.getMessage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for posting from background threads and the response callback.
        activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
