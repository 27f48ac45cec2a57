package com.ixbera.foobar2000;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class DSPCrossfeedNSI extends NavStackItemLite {
	
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		final View theView = inflater.inflate(R.layout.dsp_crossfeed, container, false);
		Utility.applyColorsToDialog(theView);
		((SeekBar)theView.findViewById(R.id.slider)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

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
		((Button)theView.findViewById(R.id.buttonReset)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onReset(theView);
			}
		});
		reloadData(theView);
		return theView;
	}
	
	public static void start(Fb2kMenuContext context, long dsp) {
		DSPCrossfeedNSI nsi = new DSPCrossfeedNSI();
		nsi.m_callback = dsp;
		Utility.addRef(dsp);
		context.pushView(nsi);
	}
	@Override
	public void onDisposed() {
		super.onDisposed();
		Utility.release(m_callback);
		m_callback = 0;
		m_timer.shutdown();
	}
	
	private void setLabelVal(View theView, int val) {
		try {
			((TextView)theView.findViewById(R.id.label)).setText(val + " / 100");
		} catch (Throwable t) {}
	}
	
	private void onSliderChange(View theView, int sliderValue) {
		final int value = 1 + sliderValue;
		m_timer.setOnce(0.2, new Runnable() {
			@Override
			public void run() {
				setValue(value);
			}
		});
		setLabelVal(theView, value);
	}
	
	private void reloadData(View theView) {
		final int value = getValue();
		((SeekBar)theView.findViewById(R.id.slider)).setProgress(value - 1);
		setLabelVal(theView, value);
	}
	
	private void onReset(View theView) {
		m_timer.clear();
		reset();
		reloadData(theView);
	}
	
	private int getValue() {
		return getValueN(m_callback);
	}
	private void setValue(int v) {
		setValueN(m_callback, v);
	}
	private void reset() {		
		resetN(m_callback);
	}
	

	private native int getValueN(long dsp);
	private native void setValueN(long dsp, int value);
	private native void resetN(long dsp);
	
	private long m_callback = 0;
	private final Utility.Timer m_timer = new Utility.Timer();

}
