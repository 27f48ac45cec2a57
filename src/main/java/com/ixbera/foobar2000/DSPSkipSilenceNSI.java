package com.ixbera.foobar2000;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class DSPSkipSilenceNSI extends NavStackItemLite {
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		final View theView = inflater.inflate(R.layout.dsp_skipsilence, container, false);
		Utility.applyColorsToDialog(theView);
		
		SeekBar seek1 = (SeekBar)theView.findViewById(R.id.sliderDuration);
		SeekBar seek2 = (SeekBar)theView.findViewById(R.id.sliderThreshold);
		seek1.setMax(19800 / 100);
		seek1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1,
					boolean byUser) {
				if (byUser) onMinDurationChange(theView, arg1);
			}
		});

		seek2.setMax(80);
		seek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1,
					boolean byUser) {
				if (byUser) onThresholdChange(theView, arg1);
			}
			
		});
		final CompoundButton cbL = (CompoundButton)theView.findViewById(R.id.switchLeaveInitial);
		cbL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onLeaveInitialChange(cbL.isChecked());
			}
		});
		
		
		((Button)theView.findViewById(R.id.buttonReset)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resetData(theView);
			}
		});
		
		loadData(theView);
		
		return theView;
	}

	public static void start(Fb2kMenuContext context, long dsp) {
		DSPSkipSilenceNSI nsi = new DSPSkipSilenceNSI();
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
	
	private void resetData(View theView) {
		m_timer.clear();
		m_setMinDurationValid = false;
		m_setThresholdValid = false;
		resetData();
		loadData(theView);
	}
	
	private void loadData(View theView) {
		SeekBar seekDuration = (SeekBar)theView.findViewById(R.id.sliderDuration);
		SeekBar seekThreshold = (SeekBar)theView.findViewById(R.id.sliderThreshold);
		CompoundButton cbLeaveInitial = (CompoundButton)theView.findViewById(R.id.switchLeaveInitial);
		
		{
			final int val = getMinDuration();
			seekDuration.setProgress((val - 200) / 100);
			((TextView)theView.findViewById(R.id.labelDuration)).setText(val + " ms");
		}
		{
			final int val = getThreshold();
			seekThreshold.setProgress(val + 100);
			((TextView)theView.findViewById(R.id.labelThreshold)).setText(val + " dB");
		}
		
		cbLeaveInitial.setChecked(getLeaveInitial());
	}
	
	private void onMinDurationChange(View theView, int progress) {
		final int val = 200 + progress * 100;
		m_setMinDurationVal = val;
		m_setMinDurationValid = true;
		onHavePending();
		((TextView)theView.findViewById(R.id.labelDuration)).setText(val + " ms");
	}
	private void onThresholdChange(View theView, int progress) {
		final int val = -100 + progress;
		m_setThresholdVal = val;
		m_setThresholdValid = true;
		onHavePending();
		((TextView)theView.findViewById(R.id.labelThreshold)).setText(val + " dB");
	}
	
	private void onHavePending() {
		m_timer.setOnce(0.2, new Runnable() {
			@Override
			public void run() {
				flushPending();
			}
		});
	}
	
	private void flushPending() {
		if (m_setMinDurationValid) {
			setMinDuration(m_setMinDurationVal);
			m_setMinDurationValid = false;
		}
		if (m_setThresholdValid) {
			setThreshold(m_setThresholdVal);
			m_setThresholdValid = false;
		}
	}
	
	private void onLeaveInitialChange(boolean value) {
		setLeaveInitial(value);
	}

	private native void resetData();
	private native int getMinDuration();
	private native void setMinDuration(int v);
	private native int getThreshold();
	private native void setThreshold(int v);
	private native boolean getLeaveInitial(); 
	private native void setLeaveInitial(boolean v);

	
	private long getNativeObj() {return mCallback;}
	private long mCallback = 0;
	
	private boolean m_setMinDurationValid = false, m_setThresholdValid = false;
	private int m_setMinDurationVal = 0, m_setThresholdVal = 0;
	
	private Utility.Timer m_timer = new Utility.Timer();
}
