package com.ixbera.foobar2000;

import android.widget.SeekBar;
import android.widget.TextView;

public class DSPYaMamaDialog extends NavStackItemLite implements SeekBar.OnSeekBarChangeListener {

	public static void start(Fb2kMenuContext context, long arg) {
		context.pushView(new DSPYaMamaDialog(arg));
	}
	
	TextView label() {
		return (TextView)this.mRootView.findViewById(R.id.label);
	}
	
	void setLabel(String val) {
		label().setText(val);
	}
	
	@Override
	protected void onViewCreated() {
		Utility.applyColorsToDialog(mRootView);
		
		{
			SeekBar bar = (SeekBar)mRootView.findViewById(R.id.slider);
			bar.setMax(sliderMax);
			bar.setOnSeekBarChangeListener(this);
			int ratio = 100;
			{
				String n = m_context.get("ratio");
				if (n != null) try {
					ratio = Integer.parseInt(n);
				} catch (Throwable t) {}
			}
			bar.setProgress((int)Math.rint((Math.log(ratio / 100.0) / Math.log(4.0) + 1.0) / 2.0 * sliderMax));
			setLabel(Integer.toString(ratio) + "%");
		}
	}

	@Override
	protected int getViewResource() { return R.layout.dsp_yamama;}
	
	private DSPYaMamaDialog(long context) {
		m_context = new KeyValueIO(context);
	}


	@Override
	public void onDisposed() {
		super.onDisposed();
		m_timer.shutdown();
		m_context.commit();
		m_context.dismiss(true);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		float w = (float)progress / sliderMax;
		String val = Integer.toString((int)Math.rint(100 * Math.pow(4.0, 2 * w - 1.0f)));
		setLabel(val + "%");
		if (fromUser) {
			m_context.put("ratio", val);
			m_timer.setOnce(0.2, new Runnable() {
				@Override
				public void run() {
					m_context.commit();
				}});
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	private final KeyValueIO m_context;
	private final Utility.Timer m_timer = new Utility.Timer();
	private static final int sliderMax = 100;
}
