package com.ixbera.foobar2000;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class DSPCrossfadeNSI extends NavStackItemLite {
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		final View theView = inflater.inflate(R.layout.dsp_crossfader, container, false);
		Utility.applyColorsToDialog(theView);
		{
			SeekBar bar = (SeekBar)theView.findViewById(R.id.slider);
			bar.setMax(198);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar arg0) {}
				
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {}
				
				@Override
				public void onProgressChanged(SeekBar arg0, int arg1,
						boolean byUser) {
					if (byUser) onSliderChange(theView, arg1);
				}
			});
		}
		{
			Button b = (Button)theView.findViewById(R.id.buttonReset);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onReset(theView);
				}
			});
		}
		reloadData(theView);
		return theView;
	}

	public static void start(Fb2kMenuContext context, long dsp) {
		DSPCrossfadeNSI nsi = new DSPCrossfadeNSI();
		nsi.mCallback = dsp;
		Utility.addRef(dsp);
		context.pushView(nsi);
	}

	@Override
	public void onDisposed() {
		super.onDisposed();
		Utility.release(mCallback);
		mCallback = 0;
		m_timer.shutdown();
	}
	
	private void onSliderChange(View theView, int sliderValue) {
		final int value = 200 + sliderValue * 100;
		m_timer.setOnce(0.2, new Runnable() {
			@Override
			public void run() {
				setValue(value);
			}
		});
		TextView txt = (TextView)theView.findViewById(R.id.label);
		txt.setText(value + " ms");
	}
	
	private void reloadData(View theView) {
		SeekBar bar = (SeekBar)theView.findViewById(R.id.slider);
		int value = getValue();
		bar.setProgress((value - 200) / 100);
		TextView txt = (TextView)theView.findViewById(R.id.label);
		txt.setText(value + " ms");
	}
	
	private void onReset(View theView) {
		m_timer.clear();
		reset();
		reloadData(theView);
	}
	
	private int getValue() {
		return getValueN(mCallback);
	}
	private void setValue(int v) {
		setValueN(mCallback, v);
	}
	private void reset() {		
		resetN(mCallback);
	}

	private native int getValueN(long dsp);
	private native void setValueN(long dsp, int value);
	private native void resetN(long dsp);

	private long mCallback = 0;
	
	private final Utility.Timer m_timer = new Utility.Timer();
}
