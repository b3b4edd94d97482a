/*
 * Shows and edits a moon-light setting on a connected device over the BTC link: a day of a 28-day
 * cycle, a peak intensity and a daily time window. onStart reads the per-device flags, the day and
 * the intensity on a background thread. It then redraws the curve and the sliders, and opens a
 * device check-box dialog that leads into a channel list dialog; both write their choices back.
 * The sliders update local state while dragging and write one command when the touch ends. The
 * time window is edited through two chained time pickers and is re-read from the device
 * afterwards; background results are posted through mActivity.
 */
package net.galrorex.vervve.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import net.galrorex.vervve.R;
import net.galrorex.vervve.bluetooth.BTC;
import net.galrorex.vervve.bluetooth.ResponseListener;
import net.galrorex.vervve.controls.GraphicAdjustment;
import net.galrorex.vervve.helper.Globlas;
import net.galrorex.vervve.helper.H;

public class MoonFragment
		extends Fragment
		implements VervveFragmentInterface
{
	/**
	 * The activity this screen was last attached to. Background work posts through it, because
	 * getActivity() is null once the screen has been left.
	 */
	private Activity mActivity;

	/**
	 * Intensity runs from 0 to this value, and the slider progress maps onto it one to one.
	 */
	private final static int INTENSE_MAX = 100;
	/**
	 * Number of days on the cycle axis; mMoonDay stays in 1 to 28 for slider progress 0 to 100.
	 */
	private final static int DAY_MAX = 28;

	/**
	 * Defaults drawn by initComponents until the device values arrive: intensity 50 and day 3.
	 */
	private int mMoonIntense = 50;
	private int mMoonDay = 3;
	/**
	 * Window start and end in minutes of the day; the end default, 24*60-1 = 1439, is 23:59.
	 */
	private int mMoonWndStart = 0;
	private int mMoonWndEnd = 24 * 60 - 1;
	private GraphicAdjustment mMoonAdjustment;
	private SeekBar mSbDay;
	private SeekBar mSbIntense;
	private Button  mTimeFrameButton;

	/**
	 * One flag per device, null until getValues allocates it on the background thread;
	 * showDeviceDialog reads it, so it must only run after that read.
	 */
	private boolean[] checkedItems = null;

	private SeekBar.OnSeekBarChangeListener sbDayListener = new
			SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// setProgress calls from assignDay also land here with fromUser false; skipping them
			// keeps the redraw from feeding back into mMoonDay.
			if (fromUser)
			{
				// Maps progress 0..100 onto days 1..28: progress 50 gives round(50*27/100) =
				// round(13.5) = 14, plus 1 = day 15.
				mMoonDay = Math.round((float)progress*(DAY_MAX-1)/ 100) + 1;
				assignDay();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{ }

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// Writing only when the touch ends sends one command per drag instead of one per
			// progress step.
			BTC.writeRw(H.byteArrayToHexString(H.intArrayToByteArray(new int[]{8, 0, mMoonDay})));
		}
	};

	private SeekBar.OnSeekBarChangeListener sbIntenseListener = new
			SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser)
			{
				// Since INTENSE_MAX is 100 the value equals the progress, e.g. progress 37 gives
				// intensity 37.
				mMoonIntense = Math.round((float)progress * INTENSE_MAX / 100);
				assignIntense();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{ }

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// Sent once on release, carrying the last value set during the drag.
			BTC.writeRw(H.byteArrayToHexString(H.intArrayToByteArray(new int[]{9, 0, mMoonIntense})));
		}
	};

	private View.OnClickListener btnTimeFrameListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			setMoonWnd();
		}
	};

	public MoonFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onEnter()
	{

	}

	@Override
	public void onLeave()
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.fragment_moon, container, false);
		initComponents(layout);
		return layout;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Device values are reread each time the screen starts, replacing the defaults drawn by
		// initComponents.
		getValues();
	}

	private void getValues()
	{
		// The spinner is stopped on the UI thread after the try block, so it ends on both the
		// success and the failure path.
		Globlas.startProgress(getActivity());
		AsyncTask.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The device dialog opens only once every device has been read, since its OK
					// writes all of them.
					checkedItems = new boolean[Globlas.cntDevices()];
					int n = checkedItems.length;
					for (int i = 0; i < n; i++)
					{
						// Response byte 1 equal to 1 marks device i as checked; any other value
						// leaves it unchecked.
						byte[] data = BTC.rw(0x87, i);
						checkedItems[i] = data[1] == 1;
					}
					byte[] data = BTC.rw(0x88, 0);
					mMoonDay = H.byteToInt(data[1]);
					data = BTC.rw(0x89, 0);
					mMoonIntense = H.byteToInt(data[1]);

					// Views may only be touched on the UI thread, so the results are applied
					// through mActivity.
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							assignDay();
							assignIntense();
							// The dialog needs an attached fragment for getActivity(); if the
							// screen was left while reading, the curve is still redrawn but no
							// dialog opens.
							if (isAdded())
								showDeviceDialog();
						}
					});
				}

				catch (Exception ex)
				{
					// A failed read only logs the message; fields keep whatever was read before
					// the failure.
					H.d(ex.getMessage());
				}

				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Globlas.stopProgress();
					}
				});

			}
		});
	}

	private void showDeviceDialog()
	{
		int n = checkedItems.length;
		CharSequence[] items = new CharSequence[n];
		for(int i = 0; i < n; i++)
		{
			// Device 0 is labelled "Master #0", the others "Slave #1", "Slave #2" and so on.
			items[i] = (i==0 ? "Master" : "Slave") + " #" + i;
		}

		DialogInterface.OnClickListener okClicked = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				int n = checkedItems.length;
				// OK sends one command per device carrying its index and 1 or 0 from checkedItems,
				// then moves on to the channel choice.
				for (int i = 0; i < n; i++)
				{
					BTC.writeRw(
							H.byteArrayToHexString(
									H.intArrayToByteArray(new int[]{
											7,
											i,
											checkedItems[i] ? 1 : 0}))
					);
				}
				selectChannelDialog();
			}
		};

		H.showCheckBoxDialog(getActivity(),
				items,
				checkedItems,
				okClicked);
	}

	private void selectChannelDialog()
	{
		ArrayList<String> list = new ArrayList<>();

		for (int i = 0; i < Globlas.cntChannels(); i++)
		{
			// List position i is channel i, so the chosen position is what the click handler
			// sends.
			list.add(Globlas.getChannel(i).getName());
		}

		H.showListDialog(getActivity(), list, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The chosen channel index goes to every device, from 0 to cntDevices()-1.
				int n = Globlas.cntDevices();
				for (int i = 0; i < n; i++)
				{
					BTC.writeRw(
							H.byteArrayToHexString(
									H.intArrayToByteArray(new int[]{0x13, i, which}))
					);
				}
			}
		});
	}

	private void initComponents(View layout)
	{
		mMoonAdjustment = layout.findViewById(R.id.moonAdjustment);
		mMoonAdjustment.editable = false;
		mMoonAdjustment.mLabelsX = new String[DAY_MAX];
		for (int i = 0; i < DAY_MAX; i++)
		{
			// Axis labels read "1" to "28", one per cycle day; a fixed locale keeps the number
			// format independent of the phone's language.
			mMoonAdjustment.mLabelsX[i] = String.format(Locale.ENGLISH,"%d", i + 1);
		}
		// Adds the curve that assignIntense later fills with points.
		mMoonAdjustment.addGraph(Color.YELLOW);

		mSbDay = layout.findViewById(R.id.sbMoonDay);
		mSbDay.setOnSeekBarChangeListener(sbDayListener);

		mSbIntense = layout.findViewById(R.id.sbMoonIntense);
		mSbIntense.setOnSeekBarChangeListener(sbIntenseListener);

		mTimeFrameButton = layout.findViewById(R.id.btnMoonTimeframe);
		mTimeFrameButton.setOnClickListener(btnTimeFrameListener);

		// The window label is requested at view creation; the intensity and day views are drawn
		// here from the defaults and redrawn once getValues finishes.
		readMoonWndAsync();
		assignIntense();
		assignDay();
	}

	private void setMoonWnd()
	{
		Calendar calendar = Calendar.getInstance();
		// The start picker opens at the current window start, converted from minutes to hour and
		// minute.
		calendar.setTime(H.dateFromMinutes(mMoonWndStart));

		int initHrFrom = calendar.get(Calendar.HOUR_OF_DAY);
		int initMiFrom = calendar.get(Calendar.MINUTE);

		final Activity mainActivity = getActivity();
		// One flag per picker, so each onTimeSet acts once; a repeated call neither opens a second
		// end picker nor writes the window twice. An array is used because anonymous classes can
		// only capture effectively final locals.
		final boolean[] isSet = {false, false};
		TimePickerDialog tpdFrom = new TimePickerDialog(mainActivity,
				new TimePickerDialog.OnTimeSetListener()
				{
					@Override
					public void onTimeSet(TimePicker view, final int hrFrom, final int miFrom)
					{
						if (!isSet[0])
						{
							isSet[0] = true;

							calendar.setTime(H.dateFromMinutes(mMoonWndEnd));
							int initHrTo = calendar.get(Calendar.HOUR_OF_DAY);
							int initMiTo = calendar.get(Calendar.MINUTE);
							// The end picker opens only after a start time is chosen, preset to
							// the current end.
							TimePickerDialog tpdTo = new TimePickerDialog(
									mainActivity,
									new TimePickerDialog.OnTimeSetListener()
									{
										@Override
										public void onTimeSet(TimePicker view, final int hrTo, final int miTo)
										{
											if (!isSet[1])
											{
												isSet[1] = true;

												// Both times go through intFromTime and are then
												// split into two bytes each.
												byte[] frBy = H.hiloByteFromInt(H.intFromTime(hrFrom, miFrom));
												byte[] toBy = H.hiloByteFromInt(H.intFromTime(hrTo, miTo));

												// After the leading 0x0a, 0x00, each time's two
												// bytes are sent in the reverse of the order
												// hiloByteFromInt returns them.
												BTC.writeRw(H.byteArrayToHexString(
														new byte[]{0x0a, 0x00,
																frBy[1], frBy[0], toBy[1], toBy[0]}));

												// Re-reading makes the button show what the device
												// holds rather than what was picked.
												readMoonWndAsync();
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

	private void readMoonWndAsync()
	{
		BTC.rwAsync("8A00", new ResponseListener()
		{
			@Override
			public void received(byte[] data)
			{
				// Response bytes 1 and 2 give the start and bytes 3 and 4 the end, each pair
				// passed to intWithTwoByte with the higher index first.
				mMoonWndStart = H.intWithTwoByte(data[2], data[1]);
				mMoonWndEnd = H.intWithTwoByte(data[4], data[3]);

				final String btnMoonWndVal = H.timeFromInt(mMoonWndStart) + " - " + H.timeFromInt(mMoonWndEnd);

				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mTimeFrameButton.setText(btnMoonWndVal);
					}
				});
			}
		});
	}

	private void assignIntense()
	{
		// The three points put zero at both ends and the chosen intensity, as a fraction of
		// INTENSE_MAX, at the middle.
		PointF pointA = new PointF(0, 0);
		PointF pointB = new PointF(0.5f, (float)mMoonIntense/INTENSE_MAX);
		PointF pointC = new PointF(1, 0);

		// Solving the parabola through A, B and C with A at the origin gives quadCoef = -4h,
		// linearCoef = 4h and constCoef = 0, so y = 4h·x·(1-x); for intensity 50 (h = 0.5) the
		// peak at x = 0.5 is 0.5.
		float quadCoef = (float)(((pointB.y - pointA.y) * (pointA.x - pointC.x)
				+ (pointC.y - pointA.y) * (pointB.x - pointA.x)) /
				((pointA.x - pointC.x) * (Math.pow(pointB.x, 2) - Math.pow(pointA.x, 2))
						+ (pointB.x - pointA.x) * (Math.pow(pointC.x, 2) - Math.pow(pointA.x, 2))));
		float linearCoef = (float)((pointB.y - pointA.y - quadCoef * (Math.pow(pointB.x, 2) -
				Math.pow(pointA.x, 2))) / (pointB.x - pointA.x));
		float constCoef = (float)(pointA.y - quadCoef * Math.pow(pointA.x, 2) - pointA.x * linearCoef);


		// 21 samples place x at steps of 0.05 from 0 to 1; x and y are both scaled by 100 for the
		// graph.
		int n = 21;
		PointF[] pts = new PointF[n];
		for (int i = 0; i<n; i++)
		{
			float x = (float)i / (n - 1);
			float y = (float)(quadCoef * Math.pow(x, 2) + linearCoef * x + constCoef);
			pts[i] = new PointF(x * 100, y * 100);
		}
		mMoonAdjustment.adjustGraph(0, pts);
		// Keeps the slider in line with values read from the device; progress equals the intensity
		// since both scales are 100.
		mSbIntense.setProgress(Math.round((float)mMoonIntense*INTENSE_MAX/100));
	}

	private void assignDay()
	{
		// Day 1 maps to 0 and day 28 to 1; day 15 gives 14/27 ≈ 0.519 and slider progress 52, so a
		// drag to 50 shows as 52 after the redraw.
		float marker = (float)(mMoonDay-1) / (DAY_MAX-1);
		mMoonAdjustment.setMarker(marker);
		mSbDay.setProgress(Math.round(marker*100));
	}


	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The cast requires the host context to be an Activity.
		mActivity = (Activity) context;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}
}
