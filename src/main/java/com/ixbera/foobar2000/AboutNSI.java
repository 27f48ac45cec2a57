package com.ixbera.foobar2000;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

public final class AboutNSI extends NavStackItemLite
{
	/**
	 * Taps since the last toggle; it lives on this instance, so the count starts over each time
	 * the screen is opened anew.
	 */
	private int tapCount = 0;

	@Override
	protected Adapter headerItems()
	{
		return headerBuilder("About foobar2000").build();
	}
		
	public static void start(Fb2kMenuContext context)
	{
		context.pushView(new AboutNSI());
	}

	public static native String versionInfoString();
	public static native String buildInfoString();
	public static native String copyright();
	public static native String linksString();
	public static native String ffmpegInfoString();

	@Override
	protected int getViewResource() { return R.layout.about; }

	@Override
	protected void onViewCreated() {
		Utility.applyColorsToDialog( mRootView );

		((TextView)mRootView.findViewById(R.id.version)).setText( versionInfoString() );
		((TextView)mRootView.findViewById(R.id.buildInfo)).setText( buildInfoString() );
		((TextView)mRootView.findViewById(R.id.copyright)).setText( copyright() );
		((TextView)mRootView.findViewById(R.id.versionBuild)).setText( "build #1137" );

		String ffmpegVer = ffmpegInfoString();
		// An empty FFmpeg string is shown as is, leaving the view blank rather than a bare "FFmpeg
		// version: " label.
		if ( ffmpegVer.length() > 0 ) {
			ffmpegVer = "FFmpeg version: " + ffmpegVer;
		}
		((TextView)mRootView.findViewById(R.id.ffmpegversion)).setText( ffmpegVer );


		{
			TextView linkView = mRootView.findViewById( R.id.links );
			linkView.setClickable(true);
			// LinkMovementMethod makes the anchors parsed from linksString respond to taps;
			// without it they render but do nothing.
			linkView.setMovementMethod(LinkMovementMethod.getInstance());
			linkView.setText(Html.fromHtml(linksString()));
		}

        {
            ImageView logo = mRootView.findViewById(R.id.logo);
            logo.setClickable(true);
            // Seven taps on the logo toggle debug mode
            logo.setOnClickListener( v-> {
                // Resetting to zero makes taps 7, 14, 21 each toggle once.
                if ( ++tapCount == 7 ) {
                    tapCount = 0;
                    Utility.toggleDebugMode();
                }
            } );
        }
	}
}
