/*
 * Shows a connected device's name and two on/off settings, and writes changes back over the BTC
 * link. onStart reads the name, the endless flag and the demo state on a background thread, then
 * applies them on the UI thread with loading set so the check-box listeners stay silent. onResume
 * refreshes only the demo state. Renaming goes through an input dialog that splits the text into
 * two fixed-size commands and then reads the name back; background work posts through the stored
 * activity.
 */
package net.galrorex.vervve.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;

import net.galrorex.vervve.R;
import net.galrorex.vervve.bluetooth.BTC;
import net.galrorex.vervve.bluetooth.ResponseListener;
import net.galrorex.vervve.helper.Globlas;
import net.galrorex.vervve.helper.H;

public class SettingsFragment
		extends Fragment
		implements VervveFragmentInterface
{
	/**
	 * The activity this screen was last attached to. Background work posts through it, because
	 * getActivity() is null once the screen has been left.
	 */
	private Activity activity;

	private Button btnName;
	private CheckBox cbDemo;
	private CheckBox cbEndless;
	/**
	 * True while the boxes are set from device values, so their listeners write nothing back.
	 */
	private boolean loading = false;

	public SettingsFragment()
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
		View layout = inflater.inflate(R.layout.fragment_settings, container, false);
		initComponents(layout);
		return layout;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		getValues();
	}

	private void getValues()
	{
		// The spinner is stopped after the try/catch, so it ends on both the success and the
		// failure path.
		Globlas.startProgress(getActivity());
		AsyncTask.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final String name = reqName();
					byte[] data = BTC.rw("8600");
					// Response byte 1 equal to 1 means endless; for the demo read, only the value
					// 3 counts as running.
					final boolean endless = data[1] == 1;
					data = BTC.rw("9200");
					final boolean isDemoRunning = data[1] == 3;

					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							btnName.setText(name);
							// setChecked fires the change listeners, so loading is raised around
							// both calls and nothing is written back.
							loading = true;
							cbEndless.setChecked(endless);
							cbDemo.setChecked(isDemoRunning);
							loading = false;
						}
					});
				}

				catch (Exception ex)
				{
					// A failed read leaves the views as they were and only logs the message.
					H.d(ex.getMessage());
				}

				activity.runOnUiThread(new Runnable()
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

	private String reqName()
	{
		// Each name read is also saved under the current Globlas.deviceId before it is returned.
		String res = Globlas.reqName();
		Globlas.putNameForDevice(activity, res, Globlas.deviceId);
		return res;
	}

	private void refreshDemoAsync()
	{

		// Runs from onResume each time the screen comes back, refreshing only the demo box.
		BTC.rwAsync("9200", new ResponseListener()
		{
			@Override
			public void received(final byte[] data)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						loading = true;
						// Same rule as getValues: only the value 3 checks the box, and loading
						// keeps the listener from writing.
						cbDemo.setChecked(data[1] == 3);
						loading = false;
					}
				});
			}
		});

	}

	private void refreshNameAsync()
	{
		AsyncTask.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The name read runs on a background thread; on failure it is only logged and
					// the button keeps its text.
					final String name = reqName();
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							btnName.setText(name);
						}
					});
				}

				catch (Exception ex)
				{
					H.d("refreshNameAsync Exception: " + ex.getMessage());
				}
			}
		});
	}

	private void initComponents(View layout)
	{
		btnName = layout.findViewById(R.id.btnName);
		btnName.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showInputDialog();
			}
		});

		cbDemo = layout.findViewById(R.id.cbRunning);
		cbDemo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Skips writing while device values are being applied.
				if (loading)
					return;
				if (isChecked)
				{
					BTC.writeRw("120003");
				}
				else
				{
					BTC.writeRw("120000");
				}
			}
		});

		cbEndless = layout.findViewById(R.id.cbEndless);
		cbEndless.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (loading)
					return;
				if (isChecked)
				{
					BTC.writeRw("060001");
				}
				else
				{
					BTC.writeRw("060000");
				}
			}
		});
	}

	private void writeName(String name)
	{
		// Two 14-byte commands, each a lead byte, a zero and 12 name bytes; unused bytes stay
		// zero.
		byte[] cmd1 = {11,0,0,0,0,0,0,0,0,0,0,0,0,0};
		byte[] cmd2 = {12,0,0,0,0,0,0,0,0,0,0,0,0,0};
		int n = name.length();
		// At most 24 characters are sent: characters 0-11 go to cmd1 bytes 2-13 and 12-23 to cmd2;
		// e.g. "Tank" fills cmd1 bytes 2-5 and leaves cmd2 zero after its lead byte. The byte cast
		// keeps only the low 8 bits of each char.
		for (int i = 0; i < n && i < 24; i++)
		{
			if(i<12)
			{
				cmd1[i+2] = (byte)name.charAt(i);
			}
			else
			{
				cmd2[i-12+2] = (byte)name.charAt(i);
			}
		}
		// Both halves are always sent, so a short name overwrites an earlier second half with
		// zeros.
		BTC.writeRw(H.byteArrayToHexString(cmd1));
		BTC.writeRw(H.byteArrayToHexString(cmd2));
	}

	private void showInputDialog()
	{
		AlertDialog.Builder ab=new AlertDialog.Builder(getActivity());
		ab.setTitle(R.string.input);
		ab.setMessage(R.string.enter_name);

		final EditText input = new EditText(getActivity());
		input.setSingleLine();
		// The field is prefilled with the name currently shown on the button.
		input.setText(btnName.getText());
		// The field sits in a FrameLayout so its 20 dp side margins take effect; the margins are
		// skipped when the fragment has no view.
		FrameLayout container = new FrameLayout(getActivity());
		FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		View thisView = getView();
		if(thisView != null)
		{
			float density = thisView.getResources().getDisplayMetrics().density;
			params.leftMargin = H.dpAsPixels(density, 20);
			params.rightMargin = H.dpAsPixels(density, 20);
		}
		input.setLayoutParams(params);
		container.addView(input);
		ab.setView(container);
		ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String newName = input.getText().toString();
				writeName(newName);
				// The name is read back after writing so the button shows what the device stores.
				refreshNameAsync();
			}
		});
		ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		AlertDialog d = ab.create();
		d.show();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		activity = (Activity) context;
	}

	@Override
	public void onResume()
	{
		refreshDemoAsync();
		super.onResume();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}
}
