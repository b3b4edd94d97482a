/*
 * Lets the user view and change a device's cloud and lightning simulation settings over Bluetooth
 * through the BTC helper. Each time the screen starts, getValues shows a progress indicator, reads
 * four settings on a background thread and the lightning time window through an asynchronous read,
 * then posts back to the UI thread to set checkboxes, sliders and labels. Sliders run from 0 to
 * 1000 and are scaled to each setting's range. A value is written to the device only when the user
 * lets go of a slider, toggles a checkbox, or finishes picking both window times. The int fields
 * hold the last known values and are shared by the background reads, the listeners and the UI
 * refresh.
 */
package net.galrorex.vervve.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

import net.galrorex.vervve.R;
import net.galrorex.vervve.bluetooth.BTC;
import net.galrorex.vervve.bluetooth.ResponseListener;
import net.galrorex.vervve.helper.Globlas;
import net.galrorex.vervve.helper.H;

public class WeatherFragment extends Fragment implements VervveFragmentInterface {
    /**
     * The activity this screen was last attached to. Background work posts through it, because
     * getActivity() is null once the screen has been left.
     */
    private Activity activity;

    /**
     * Upper ends of the four settings. Each slider's 0..1000 progress is scaled onto 0..max of its
     * setting, and updateSliderValues scales back the other way.
     */
    private static final int CLOUD_DIMMING_MAX = 100;
    private static final int BOLTS_PER_HOUR_MAX = 180;
    private static final int CLOUD_DURATION_MAX = 999;
    private static final int CLOUDS_PER_DAY_MAX = 255;
    private CheckBox cbCloudSim;
    private SeekBar sbCloudsPerDay;
    private TextView tvCloudsPerDay;
    private SeekBar sbCloudDuration;
    private TextView tvCloudDuration;
    private SeekBar sbCloudIntense;
    private TextView tvCloudIntense;
    /**
     * Last values read from or sent to the device. The background read in getValues writes them,
     * and they reach the views only after it posts to the UI thread.
     */
    private int cloudsPerDay;
    private int cloudDuration;
    private int cloudDimming;
    private CheckBox cbBoltSim;
    private SeekBar sbBoltsPerHour;
    private TextView tvBoltsPerHour;
    private Button btnBoltWnd;
    private int boltsPerHour;
    /**
     * Start and end of the lightning window, in the units H.dateFromMinutes takes. These defaults
     * stand until readBoltWndAsync replaces them from the device reply.
     */
    private int boltWndStart = 0;
    private int boltWndEnd = 1439;
    /**
     * Counts remembered when a simulation checkbox is unchecked, so that checking it again
     * restores them.
     */
    private int boltsPerHourLast, cloudsPerDayLast;
    /**
     * Unchecking stores the current count and sends 0. Checking restores the stored count, or 1 if
     * none was stored. Example: with 40 clouds, unchecking gives 0 and keeps 40, and checking
     * again gives 40. The sliders are moved to match before the new count is written.
     */
    private CompoundButton.OnCheckedChangeListener mCheckCloudSim = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                cloudsPerDay = cloudsPerDayLast > 0 ? cloudsPerDayLast : 1;
            } else {
                cloudsPerDayLast = cloudsPerDay;
                cloudsPerDay = 0;
            }
            updateSliderValues();
            // Same frame the clouds-per-day slider sends on release, so both paths leave the
            // device in the same state.
            BTC.writeRw(H.byteArrayToHexString(new byte[]{0x05, 0x00, (byte) cloudsPerDay}));
        }
    };
    /**
     * Works like mCheckCloudSim, but for the lightning count.
     */
    private CompoundButton.OnCheckedChangeListener mCheckBoltSim = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                boltsPerHour = boltsPerHourLast > 0 ? boltsPerHourLast : 1;
            } else {
                boltsPerHourLast = boltsPerHour;
                boltsPerHour = 0;
            }
            updateSliderValues();
            // The cast keeps the low 8 bits, so a count up to 180 fits one byte; 180 goes out as
            // 0xB4.
            BTC.writeRw(H.byteArrayToHexString(new byte[]{0x01, 0x00, (byte) boltsPerHour}));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Left empty; the device is read in onStart instead.
     */
    public void onEnter() {

    }

    public void onLeave() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_weather, container, false);
        initComponents(layout);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen re-reads the device instead of showing
        // old field values.
        getValues();

    }

    @Override
    public void onStop() {
        H.d("cloudsim stop");

        // Detaching the cloud listener stops a later check change from writing to the device.
        // getValues attaches it again after the next successful read.
        cbCloudSim.setOnCheckedChangeListener(null);
        super.onStop();
    }

    /**
     * Checkbox listeners are removed around setChecked because setChecked would fire them. That
     * would write to the device and overwrite the counts just read. A count of 0 shows as
     * unchecked.
     */
    private void setUIValues() {
        boolean cbCloudSimVal = cloudsPerDay != 0;
        boolean cbBoltSimVal = boltsPerHour != 0;
        cbCloudSim.setOnCheckedChangeListener(null);
        cbCloudSim.setChecked(cbCloudSimVal);
        cbCloudSim.setOnCheckedChangeListener(mCheckCloudSim);
        cbBoltSim.setOnCheckedChangeListener(null);
        cbBoltSim.setChecked(cbBoltSimVal);
        cbBoltSim.setOnCheckedChangeListener(mCheckBoltSim);

        updateSliderValues();
    }

    private void updateSliderLabels() {
        tvCloudsPerDay.setText(String.format(Locale.ENGLISH, "%3d", cloudsPerDay));
        tvCloudDuration.setText(String.format(Locale.ENGLISH, "%3d", cloudDuration));
        tvCloudIntense.setText(String.format(Locale.ENGLISH, "%3d%%", cloudDimming));
        tvBoltsPerHour.setText(String.format(Locale.ENGLISH, "%3d", boltsPerHour));
    }

    /**
     * Converts each field to slider progress by dividing by max/1000. When the progress changes,
     * setProgress fires onProgressChanged, which recomputes the field from the progress, so each
     * value must survive the round trip. Example: 128 clouds gives progress 501 after truncation,
     * and 255 * 0.501 rounds back to 128.
     */
    private void updateSliderValues() {
        int sbCloudsPerDayVal = (int) (cloudsPerDay / (CLOUDS_PER_DAY_MAX / 1000f));
        // Rounded, not cut: a step is 0.999, so cutting would turn a duration of 600 into 599.
        int sbCloudDurationVal = Math.round(cloudDuration / (CLOUD_DURATION_MAX / 1000f));
        int sbCloudIntenseVal = (int) (cloudDimming / (CLOUD_DIMMING_MAX / 1000f));
        int sbBoltsPerHourVal = (int) (boltsPerHour / (BOLTS_PER_HOUR_MAX / 1000f));
        sbCloudsPerDay.setProgress(sbCloudsPerDayVal);
        sbCloudDuration.setProgress(sbCloudDurationVal);
        sbCloudIntense.setProgress(sbCloudIntenseVal);
        sbBoltsPerHour.setProgress(sbBoltsPerHourVal);
        updateSliderLabels();
    }

    /**
     * Reads the lightning window asynchronously. Reply bytes 2 and 1 form the start, and bytes 4
     * and 3 form the end. The button text is set through the stored activity's runOnUiThread,
     * because the callback is not assumed to be on the UI thread.
     */
    private void readBoltWndAsync() {
        BTC.rwAsync("8200", new ResponseListener() {
            @Override
            public void received(byte[] data) {
                boltWndStart = H.intWithTwoByte(data[2], data[1]);
                boltWndEnd = H.intWithTwoByte(data[4], data[3]);
                final String btnBoltWndVal = H.timeFromInt(boltWndStart) + " - " + H.timeFromInt(boltWndEnd);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnBoltWnd.setText(btnBoltWndVal);
                    }
                });
            }
        });
    }

    /**
     * Shows the progress indicator and starts the window read. It then reads clouds per day, cloud
     * duration, dimming and bolts per hour one after another on a background thread. All four
     * fields are written before the UI update is posted, so the UI thread applies them together.
     */
    private void getValues() {
        Globlas.startProgress(getActivity());
        readBoltWndAsync();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = BTC.rw("8500");
                    // Masking reads the byte as unsigned, giving 0..255 rather than -128..127.
                    cloudsPerDay = data[1] & 0x000000ff;
                    data = BTC.rw("8400");
                    cloudDuration = H.intWithTwoByte(data[2], data[1]);
                    data = BTC.rw("8300");
                    cloudDimming = H.byteToInt(data[1]);
                    data = BTC.rw("8100");
                    boltsPerHour = H.byteToInt(data[1]);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setUIValues();
                            H.d("cloudsim start");
                            cbCloudSim.setOnCheckedChangeListener(mCheckCloudSim);
                            Globlas.stopProgress();
                        }
                    });
                } catch (Exception e) {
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

    /**
     * Finds the views and wires their listeners. Every slider has range 0..1000. While dragging,
     * only the field and its label change; the device is written once, on release.
     */
    private void initComponents(View layout) {
        H.d("initComponents");
        cbCloudSim = layout.findViewById(R.id.cbCloudEnabled);
        sbCloudsPerDay = layout.findViewById(R.id.sbColudsPerDay);
        sbCloudsPerDay.setMax(1000);
        sbCloudsPerDay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float val = progress / 1000f;
                // Progress 0..1000 maps onto 0..CLOUDS_PER_DAY_MAX. Example: progress 500 gives
                // round(127.5), which is 128.
                cloudsPerDay = Math.round(CLOUDS_PER_DAY_MAX * val);
                updateSliderLabels();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // After writing, the checkbox follows the count with its listener off. A drag to 0
                // therefore unchecks it without sending a second write.
                BTC.writeRw(H.byteArrayToHexString(new byte[]{0x05, 0x00, (byte) cloudsPerDay}));
                cbCloudSim.setOnCheckedChangeListener(null);
                cbCloudSim.setChecked(cloudsPerDay > 0);
                cbCloudSim.setOnCheckedChangeListener(mCheckCloudSim);
            }
        });
        tvCloudsPerDay = layout.findViewById(R.id.tvCloudsPerDay);
        sbCloudDuration = layout.findViewById(R.id.sbCloudDuration);
        sbCloudDuration.setMax(1000);
        sbCloudDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float val = progress / 1000f;
                cloudDuration = Math.round(CLOUD_DURATION_MAX * val);
                updateSliderLabels();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The duration needs two bytes. H.hiloByteFromInt splits it, and the frame carries
                // element 1 before element 0.
                byte[] hilo = H.hiloByteFromInt(cloudDuration);
                BTC.writeRw(H.byteArrayToHexString(new byte[]{0x04, 0x00, hilo[1], hilo[0]}));
            }
        });
        tvCloudDuration = layout.findViewById(R.id.tvCloudDuration);
        sbCloudIntense = layout.findViewById(R.id.sbIntensity);
        sbCloudIntense.setMax(1000);
        sbCloudIntense.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float val = progress / 1000f;
                cloudDimming = Math.round(CLOUD_DIMMING_MAX * val);
                updateSliderLabels();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BTC.writeRw(H.byteArrayToHexString(new byte[]{0x03, 0x00, (byte) cloudDimming}));
            }
        });
        tvCloudIntense = layout.findViewById(R.id.tvIntensity);
        Button btnCloudTest = layout.findViewById(R.id.btnCloudTest);
        btnCloudTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a fixed test command through BTC.writeTest; no field or view changes.
                BTC.writeTest("0C00");
            }
        });
        cbBoltSim = layout.findViewById(R.id.cbBoltsEnabled);
        sbBoltsPerHour = layout.findViewById(R.id.sbBoltsPerHour);
        sbBoltsPerHour.setMax(1000);
        // Same pattern as clouds per day, scaled to BOLTS_PER_HOUR_MAX. Example: progress 500
        // gives round(180 * 0.5), which is 90.
        sbBoltsPerHour.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float val = progress / 1000f;
                boltsPerHour = Math.round(BOLTS_PER_HOUR_MAX * val);
                updateSliderLabels();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BTC.writeRw(H.byteArrayToHexString(new byte[]{0x01, 0x00, (byte) boltsPerHour}));
                cbBoltSim.setOnCheckedChangeListener(null);
                cbBoltSim.setChecked(boltsPerHour > 0);
                cbBoltSim.setOnCheckedChangeListener(mCheckBoltSim);
            }
        });
        tvBoltsPerHour = layout.findViewById(R.id.tvBoltsPerHour);
        btnBoltWnd = layout.findViewById(R.id.btnBoltTimeWindow);
        btnBoltWnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBoltWnd();
            }
        });
        Button btnBoltTest = layout.findViewById(R.id.btnBoltTest);
        btnBoltTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BTC.writeTest("0B00");
            }
        });

    }

    /**
     * Asks for the window with two 24-hour time pickers in turn, each starting at the current
     * value. The end picker is created only after a start time is set, so cancelling the first
     * picker writes nothing. The isSet flags let each stage act at most once per call, even if
     * onTimeSet runs again. After writing, the window is read back so the button shows what the
     * device holds.
     */
    private void setBoltWnd() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(H.dateFromMinutes(boltWndStart));
        int initHrFrom = calendar.get(Calendar.HOUR_OF_DAY);
        int initMiFrom = calendar.get(Calendar.MINUTE);
        final Activity mainActivity = getActivity();
        final boolean[] isSet = {false, false};

        //noinspection ConstantConditions
        final TimePickerDialog tpdFrom = new TimePickerDialog(mainActivity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, final int hrFrom, final int miFrom) {
                if (!(isSet[0])) {
                    isSet[0] = true;
                    // The same calendar is reused for the end time, which is safe because the
                    // start hour and minute were already copied into locals.
                    calendar.setTime(H.dateFromMinutes(boltWndEnd));
                    int initHrTo = calendar.get(Calendar.HOUR_OF_DAY);
                    int initMiTo = calendar.get(Calendar.MINUTE);
                    final TimePickerDialog tpdTo = new TimePickerDialog(mainActivity, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hrTo, int miTo) {
                            if (!(isSet[1])) {
                                isSet[1] = true;
                                // Each time goes out as two bytes via H.intFromTime and
                                // H.hiloByteFromInt, element 1 before element 0, in the same order
                                // as the duration write.
                                byte[] frBy = H.hiloByteFromInt(H.intFromTime(hrFrom, miFrom));
                                byte[] toBy = H.hiloByteFromInt(H.intFromTime(hrTo, miTo));
                                BTC.writeRw(H.byteArrayToHexString(new byte[]{0x02, 0x00, frBy[1],
                                        frBy[0], toBy[1], toBy[0]}));
                                readBoltWndAsync();
                            }
                        }
                    }, initHrTo, initMiTo, true);
                    tpdTo.setTitle(R.string.end);
                    tpdTo.show();
                }
            }
        }, initHrFrom, initMiFrom, true);
        tpdFrom.setTitle(R.string.begin);
        tpdFrom.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Saved here rather than read from getActivity() later. The cast throws ClassCastException
        // if the context is not an Activity.
        activity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
