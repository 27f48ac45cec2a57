/*
 * Collects static helpers that connect the Java UI and platform services with native methods,
 * which handle formatting, config values, images, timers and completion notifications. Native
 * objects travel through this code as long handles, and opaque reply objects travel as Object. The
 * context-menu object and the folder-picker notify are taken with addRef when stored and given
 * back with release when replaced or finished. Many helpers depend on fillGlobalContext having run
 * first, because anyContext returns null until then. readThemeColors loads colours into static
 * fields, and the applyColors methods then apply them to views.
 */
package com.ixbera.foobar2000;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.nio.file.DirectoryNotEmptyException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.function.Consumer;

public final class Utility {
	/**
	 * Lag in seconds. dsp_slider_lag_ms holds the matching 200 ms as a separate value that can be
	 * reassigned.
	 */
	public static final double dsp_slider_lag = 0.2;
	public static int dsp_slider_lag_ms = 200;
	// list scroll positions are encoded as item index * exactScrollFactor + pixel offset
	public static final int exactScrollFactor = 65536;
	/**
	 * From API 30 on, intent availability queries are skipped and the feature is assumed present;
	 * canSaveAs and defUseSystemFolderPicker read this flag.
	 */
	public static final boolean suppressIntentChecks = android.os.Build.VERSION.SDK_INT >= 30;

	/**
	 * Reuses an existing tools root on the main navigation stack by popping back to it; a new one
	 * is created natively only when none is found.
	 */
	public static void showToolsRoot(Fb2kMenuContext p_context) {
	    final BrowseNSI root = BrowseNSI.findToolsRoot();
	    if (root != null) {
	        NavStack.StackMain.popToItem(root);
	    } else {
	        spawnToolsRoot(p_context);
	    }
    }


	/**
	 * Formats only the %title% field of one indexed track through the native formatter.
	 */
	public static String formatTrackTitle(long p_track, int p_index) {
		return formatTrackInfoWithIndex(p_track, p_index, "%title%");
	}

	/**
	 * Handle of the object the open context menu acts on, or 0 when none. It is held with addRef
	 * until flushContextMenu releases it.
	 */
	private static long g_contextMenuObj = 0;
	static void flushContextMenu() {
        if (g_contextMenuObj != 0) {
            release(g_contextMenuObj);
            g_contextMenuObj = 0;
        }
    }
    interface ContextMenuHook {
        boolean HookAction(String p_action);
    }
	/**
	 * The native array alternates label and action, so index w is a label and w+1 its action. Any
	 * previously held menu object is released first, and a 0 object leaves none held.
	 */
	static void prepareContextMenu(ContextMenu menu, long p_obj, String p_name, Fb2kMenuContext p_context, ContextMenuHook p_hook) {
        flushContextMenu();
        if (p_obj == 0) return;
        g_contextMenuObj = p_obj;
        addRef(p_obj);
        final String[] menuItems = makeBrowseContextMenu( p_obj, p_name, p_context);
        for(int w = 0; w < menuItems.length; w += 2) {
            final String label = menuItems[w];
            final String action = menuItems[w+1];
            // A hook returning true consumes the click. A click from an older menu whose object
            // has since been replaced by a newer prepareContextMenu call is ignored, because p_obj
            // no longer matches the stored object.
            menu.add(label).setOnMenuItemClickListener( (i)->{
                if (p_hook != null && p_hook.HookAction(action)) return true;
                if (p_obj != g_contextMenuObj) return true;
                execBrowseContextMenu( p_obj, p_name, action, p_context );
                // The held object is released after the action runs, so it is not kept beyond the
                // menu's use.
                flushContextMenu();
                return true;
            } );
        }
    }

    /**
     * Runs the native entry p_entry on a new Java thread; a priority below 1 means inheriting the
     * caller's priority. Any failure to create or start the thread ends the process with exit code
     * -1.
     */
    public static void startThread(long p_entry, int p_prio) {
		try {
			Thread t = new Thread( ()->{ threadEntryProc(p_entry); } );
			t.setPriority(p_prio < 1 ? Thread.currentThread().getPriority() : p_prio);
			t.start();
		} catch (Throwable t) {
			java.lang.System.exit(-1);
		}
	}
	public static native String profilePath();
	public static native String profileMusicPath();
	public static native String formatTrackInfo(long p_track, int p_time, String p_spec);
	public static native int trackCount(long p_track);
	public static native long trackDurationMS(long p_track, int p_index);
	public static native String formatTrackInfoWithIndex(long p_track, int p_index, String p_spec);
	public static native long loadStockImage(String p_which, int p_width, int p_height);
	public static native String pathToDisplayShort(String p_path);
	public static native String[] makeBrowseContextMenu(long p_items, String place, Fb2kMenuContext p_context);
	public static native void execBrowseContextMenu(long p_items, String place, String command, Fb2kMenuContext p_context );
	public static native void callCompletionNotify(long p_ref, int status);
	public static native void callStringReceiver(long p_ref, String status);
	public static native void startPickItem(Fb2kMenuContext parent, PickItemListener listener, String title, PickerItem[]items, int index);
	public static native void inWorkerThread(Runnable r);
	public static native void inCpuWorkerThread(Runnable r);
	public static native void addRef(long obj);
	public static native void consoleOutput(String msg);
	public static native void spawnToolsRoot(Fb2kMenuContext p_context);
	public static native String formatDecibels(float value);
	public static native String menuCommandDelete();
	public static native String menuCommandRename();
	public static native void openPicViewer(Object p_context, long p_obj);

	public static native int FTPDefaultPort();
	public static native void FTPOpenHelp();
	public static native String FTPaddress();
	public static native String FTPaddress2();
	public static native boolean FTPisRunning();
	public static native void FTPtoggle(boolean enable, String param);

    /**
     * Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
     * subscribing; both charging and full count as AC power. A missing status extra gives -1 and
     * thus false. Any exception, including a null intent, is logged and yields false.
     */
    public static boolean isOnACPower() {
	    try {
            final IntentFilter ifilt = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent battStatus = anyContext().registerReceiver(null, ifilt);
            final int status = battStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        } catch(Exception e) {
	        consoleOutput("Could not check if the device is on AC power: " + e.getMessage());
	        return false;
        }
    }

	public static native String pathToDisplay(String p);
	public static native boolean canShowCurrentCover(String p);
	public static native void showCurrentCover(String p);
    /**
     * Application context stored by the first fillGlobalContext call; later calls keep the first
     * value. Helpers that call anyContext before then get null and fail.
     */
    static private Context g_globalContext = null;
    static void fillGlobalContext(ContextWrapper p_context) {
        if (g_globalContext == null) g_globalContext = p_context.getApplicationContext();
    }
    static Context anyContext() {return g_globalContext;}
	public static native long loadImageBLOB(byte[] p_blob, int p_width, int p_height);

	/**
	 * Sizes the buffer with available() and reads once; the bytes are returned only when that
	 * single read fills the whole buffer, otherwise null. Exceptions go to BugCheck, which is
	 * empty, so the caller just sees null.
	 */
	public static byte[] readRawResource(int id) {
	    InputStream stream = null;
	    byte[] brr = null;
	    try {
	        stream = anyContext().getResources().openRawResource(id);
	        final int expectedSize = stream.available();
	        final byte []buffer = new byte[expectedSize];
            if (stream.read(buffer) == expectedSize) brr = buffer;
        } catch(Exception e) {
	        BugCheck();
        }
        // Closing sits outside the try so it runs after both the success path and the exception
        // path.
        if (stream != null) try {stream.close();} catch(Exception e) { BugCheck(); }
	    return brr;
    }

    /**
     * Maps stock image names to drawable resource IDs; unknown names give 0, which
     * loadStockImageBlob treats as no resource.
     */
    public static int stockImageDrawableID(String p_which) {
	    switch (p_which) {
	        case "tunefusion": return R.drawable.tunefusion;
	        case "album_art_stub": return R.drawable.album_art_stub;
	        case "aliencat": return R.drawable.aliencat_512;
	        default: return 0;
        }
    }

    /**
     * Returns the raw bytes for a known stock image name, or null for an unknown name or a failed
     * read.
     */
    private static byte[] loadStockImageBlob(String p_which) {
	    try {
            final int id = stockImageDrawableID(p_which);
            if (id != 0) {
               return readRawResource(id);
            }
        } catch(Exception e) {
	        BugCheck();
        }
        return null;
    }

    public static byte[] readBlackSkin() {return readRawResource(R.raw.black);}
    public static byte[] readWhiteSkin() {return readRawResource(R.raw.white);}

    /**
     * Passes the view's layout params width and height straight through as the requested size.
     * These may be the negative MATCH_PARENT or WRAP_CONTENT constants rather than pixels.
     */
    public static Bitmap loadStockBitmapForView(String p_which, View p_view) {
		final ViewGroup.LayoutParams params = p_view.getLayoutParams();
		return loadStockBitmap(p_which, params.width, params.height);
	}

	/**
	 * Loads a native image object, turns it into a Bitmap through cloneBitmap, and then releases
	 * the native object once the Bitmap has been obtained.
	 */
	public static Bitmap loadStockBitmap(String p_which, int p_width, int p_height) { 
		final long obj = loadStockImage(p_which, p_width, p_height);
		final Bitmap b = cloneBitmap(obj);
		release(obj);
		return b;
	}


	public static int themeResourceID() {
	    return isThemeBlack() ? R.style.AppThemeBlack : R.style.AppThemeWhite;
    }
    /**
     * Colours are re-read into the static fields before the activity and header builder are told
     * of the change, so both see the new values.
     */
    public static void applyTheme() {
	    readThemeColors();
        MainActivity.onThemeChanged();
        HeaderBuilder.onThemeChanged();
    }
    /**
     * Black is the default theme only on TV devices.
     */
    public static boolean isDefaultThemeBlack() {
	    return isAndroidTV();
    }

    /**
     * Colours cached by readThemeColors as ARGB ints. They stay 0, transparent black, until it
     * first runs.
     */
    public static int themeTextColor = 0, themeBackgroundColor = 0, themeHighlightColor = 0, themeGrayColor = 0, themeDisabledColor = 0;
    public static int themeGroupHeaderBackgroundColor = 0;
    public static ColorStateList themeTextColors = null;
    /**
     * When true, the applyColors methods leave views to the platform theme instead of using the
     * cached colours.
     */
    public static boolean preferSystemColors = true;
    /**
     * Native colours pack red in the low byte, green in the next and blue in the third, the
     * reverse of Android's layout. For example, raw 255 gives r=255, g=0, b=0, pure red, and
     * Color.rgb makes it fully opaque.
     */
    private static int importColor(int raw) {
        final int r = raw%256, g = (raw/256)%256, b = (raw/65536)%256;
        return Color.rgb(r,g,b);
    }
    /**
     * The enabled state maps to one colour, and -state_enabled matches any view that is not
     * enabled and maps it to the disabled colour.
     */
    private static ColorStateList makeTextColors(int whenEnabled, int whenDisabled) {
        final int states [][] = {
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
        };
        final int colors [] = {
                whenEnabled,
                whenDisabled
        };
        return new ColorStateList( states, colors );
    }
    public static void readThemeColors() {
        themeTextColor = importColor(readColorText());
        themeBackgroundColor = importColor(readColorBackground());
        themeHighlightColor = importColor(readColorHighlight());
        themeGrayColor = importColor(readColorGray());
        themeDisabledColor = importColor(readColorDisabled());
        themeGroupHeaderBackgroundColor = importColor(readColorGroupHeaderBackground());
        final String sysTheme = readColorSysTheme();
        // A null system-theme value from native counts as not preferring system colours.
        preferSystemColors = sysTheme != null && sysTheme.equals( isThemeBlack() ? "black" : "white" );
        // Built last because it combines the text and disabled colours read above.
        themeTextColors = makeTextColors(themeTextColor, themeDisabledColor);
    }
    /**
     * With system colours preferred, section header rows get a flat gray: shade 32 on black
     * themes, 224 on white. Otherwise they get the group header colour and themed text. Every
     * other row has its children coloured.
     */
    public static void applyColorsToRow(View row) {
	    if (row.getId() == R.id.item_sectionheader) {
            if ( preferSystemColors ) {
                int shade = isThemeBlack() ? 32 : 224;
                row.setBackgroundColor(Color.rgb(shade,shade,shade));
            } else {
                row.setBackgroundColor(themeGroupHeaderBackgroundColor);
                final TextView textView = row.findViewById(R.id.textView);
                textView.setTextColor(themeTextColor);
            }
        } else {
	        applyColorsToChildren(row);
        }
    }
    /**
     * Colours only direct children; nested LinearLayouts recurse through applyColorsToControl, but
     * other nested groups are left unchanged.
     */
    public static void applyColorsToChildren(View control) {
        if (control instanceof ViewGroup) {
            final ViewGroup tree = (ViewGroup)control;
            for(int w = 0, t = tree.getChildCount(); w < t; ++ w) {
                applyColorsToControl( tree.getChildAt(w) );
            }
        }
    }
    public static void applyColorsToDialog(View control) {
        if ( !preferSystemColors) control.setBackgroundColor( themeBackgroundColor );
        applyColorsToChildren(control);
    }
    /**
     * Button is tested before TextView because Button extends TextView; in the other order,
     * buttons would get the themed text colours.
     */
    public static void applyColorsToControl(View control) {
	    if (control instanceof LinearLayout) {
	        applyColorsToChildren(control);
        } else if (control instanceof Button) {
            // leave it for system theme to handle
        } else if (control instanceof TextView) {
            // With system colours preferred, text views keep their platform colours.
            if (!preferSystemColors) ((TextView)control).setTextColor( themeTextColors );
        }
    }

    /**
     * Created lazily on the first enable and then reused. Synchronizing on the class keeps
     * concurrent toggles from creating two locks or interleaving acquire and release.
     */
    private static WifiManager.MulticastLock g_multicastLock;
    public static void toggleMulticastLock(boolean enable) {
        synchronized (Utility.class) {
            try {
                consoleOutput("Toggling multicast lock: " + (enable ? "ON" : "OFF"));
                if (g_multicastLock == null) {
                    // Disabling before any lock exists does nothing.
                    if (!enable) return;
                    WifiManager wifi = (WifiManager) anyContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    g_multicastLock = wifi.createMulticastLock("foobar2000");
                }
                // Acquire or release happens only when the held state differs, so repeated calls
                // with the same flag never stack acquisitions on the reference-counted lock.
                if (g_multicastLock.isHeld() != enable) {
                    if (enable) g_multicastLock.acquire();
                    else g_multicastLock.release();
                }
            } catch (Throwable e) {
                consoleOutput("Multicast log toggling failed: " + e.getMessage());
            }
        }
    }

    /**
     * The TV check runs once under once_isAndroidTV, and later calls reuse its result.
     */
    private static boolean cache_isAndroidTV = false;
    private static final OnceLock once_isAndroidTV = new OnceLock();
	/**
	 * Either the television or the leanback feature marks a TV. Any failure, such as no context
	 * yet, reports not TV.
	 */
	private static boolean isAndroidTV_internal() {
		try {
			PackageManager pm = anyContext().getPackageManager();
			if (pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) return true;
			if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true;
		} catch (Throwable e) {}
		return false;
	}
	static boolean isAndroidTV() {
	    once_isAndroidTV.run( ()->{ cache_isAndroidTV = isAndroidTV_internal(); } );
	    return cache_isAndroidTV;
    }
	static boolean havePointingInput() {
		// Touch screen or mouse; a d-pad-only TV has neither.
		PackageManager pm = anyContext().getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) || pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH);
	}

    public static native boolean isThemeBlack();

	private static native int readColorText();
	private static native int readColorBackground();
	private static native String readColorSysTheme();
	private static native int readColorHighlight();
	private static native int readColorGray();
	private static native int readColorDisabled();
	private static native int readColorGroupHeaderBackground();

	public static native String fb2kPathFromTreeUri(String uri);
	public static native String fb2kNativePathFromTreeUri(String uri);


	public interface LoadImageReply {
		void OnImage(long imgObj);
	}
	public interface LoadBitmapReply {
		void OnBitmap(Bitmap bmp);
	}


	/**
	 * The Runnable is handed to native code as a plain object. The returned handle is what
	 * Timer.clear releases.
	 */
	public static long registerTimer(double span, Runnable what) { return registerTimerN(span, what); }
	public static native long registerTimerN(double span, Object window);
	/**
	 * Any exception from renaming the thread is swallowed.
	 */
	public static void setCurrentThreadDescription(String param) {
		try {
			Thread.currentThread().setName(param);
		} catch(Exception e) {
			
		}
	}
	/**
	 * Returns the first IPv4 address on a non-loopback, multicast-capable interface that is not
	 * link-local. A 169.254.x.x address is kept only as a fallback, and the last one seen wins. An
	 * exception ends the scan and returns whatever fallback was found, possibly null.
	 */
	static String deviceIPAddress() {
	    String guess = null;
	    try {
            Enumeration<NetworkInterface> ee = NetworkInterface.getNetworkInterfaces();
            while(ee.hasMoreElements()) {
                NetworkInterface ni = ee.nextElement();
                if (ni.isLoopback()) continue;
				if (! ni.supportsMulticast()) continue;
				Enumeration<InetAddress> ij = ni.getInetAddresses();
                while(ij.hasMoreElements()) {
                    InetAddress address = ij.nextElement();
                    if ( address instanceof Inet4Address ) { // ipv4 only
                        if (!address.isLoopbackAddress() && !address.isAnyLocalAddress()) {
                            String result = address.getHostAddress();
                            if (!result.startsWith("169.254.")) return result;
                            else guess = result;
                        }
                    }
                }
            }
        } catch(Exception e) {}
	    return guess;
    }

	static void playbackScreenModeChanged() { MainActivity.playbackScreenModeChanged(); }
	static void keepDisplayUpAlwaysChanged() {MainActivity.keepDisplayUpAlwaysChanged();}
	/**
	 * Splits on spaces outside double quotes and strips every quote from each piece; runs of
	 * spaces give no empty entries. For example, a "b c"  d yields a, b c and d. An unmatched
	 * quote makes the rest of the string a single piece.
	 */
	public static String[] split_arguments(String p_arg) {
		LinkedList<String> list = new LinkedList<>();
		int w = 0, start = 0;
		boolean quoted = false;
		for(; w < p_arg.length(); ++w) {
			final char c = p_arg.charAt(w);
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && c == ' ') {
				if (w > start) list.add(p_arg.substring(start, w).replace("\"", ""));
				start = w + 1;
			}
		}
		if (w > start) list.add(p_arg.substring(start).replace("\"", ""));
		return list.toArray(new String[list.size()]);
	}
	/**
	 * Pushes a DSP settings view onto the given menu context; window must be an Fb2kMenuContext,
	 * or the cast throws.
	 */
	public static void ConfigureDSP(Object window, long config, String title, String initData) {
		((Fb2kMenuContext) window).pushView(new DSPGenericDialog(config, title, initData));
	}
	/**
	 * The receiver runs only when OK is pressed; Cancel just dismisses the dialog.
	 */
	public static void EditTextPopup(Context context, String title, String initText, int inputType, Consumer<String> receiver) {
		final EditText input = new EditText(context);
		input.setInputType(inputType);
		input.setText(initText);
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setView(input);
		alert.setPositiveButton("OK", (dialog, whichButton)->{
			receiver.accept(input.getText().toString());
		}).setNegativeButton("Cancel", null);
		alert.show();
	}
	/**
	 * Clipboard failures, including having no global context yet, are ignored.
	 */
	public static void SetClipboardString(String p_what) {
		try {
			ClipboardManager clip = (ClipboardManager) anyContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clip.setPrimaryClip(ClipData.newPlainText("foobar2000 console", p_what));
		} catch(Exception e) {
			
		}
	}
	/**
	 * Casts the opaque reply object back to LoadImageReply and hands it the image handle.
	 */
	private static void DeliverImageAsync(Object replyObj, long image) { ((LoadImageReply)replyObj).OnImage(image); }
	public static void LoadImageAsync(String whichImage, int width, int height, LoadImageReply reply) { LoadImageAsyncNative(whichImage, width, height, reply); }
	private static native void LoadImageAsyncNative(String which, int width, int height, Object replyObj);
	/**
	 * A 0 image means failure and is reported at once as a null Bitmap. Otherwise addRef is
	 * balanced by the release on the worker thread after the Bitmap is extracted, and the Bitmap
	 * is delivered on the main thread.
	 */
	public static void LoadBitmapAsync(String whichImage, int width, int height, final LoadBitmapReply reply) {
		LoadImageAsync(whichImage, width, height, (image) ->{
			if (image == 0) {
				reply.OnBitmap(null); return;
			}
			addRef(image);
			inWorkerThread( ()->{
				final Bitmap b = detachBitmap(image); release(image);
				inMainThread( ()->{ reply.OnBitmap(b); } );
			});
		} );
	}
	public static void LoadImageToView(ImageView view, String path)  {
	    final ViewGroup.LayoutParams params = view.getLayoutParams();
	    LoadBitmapAsync( path, params.width, params.height, (bitmap)->{
	        view.setImageBitmap(bitmap);
        });
    }
	/**
	 * The layout size is read on the calling thread and decoding runs on a worker. A null Bitmap
	 * means the receiver is never called; success is delivered on the main thread.
	 */
	public static void LoadStockImageForView(View view, String which, Consumer<Bitmap> receiver) {
	    final ViewGroup.LayoutParams params = view.getLayoutParams();
	    inWorkerThread( ()->{
	        final Bitmap b = loadStockBitmap(which, params.width, params.height);
	        if (b == null) return;
	        inMainThread( ()->{ receiver.accept(b); } );
        });
    }
	public static void LoadStockImageToView(ImageView view, String which) {
	    LoadStockImageForView(view, which, view::setImageBitmap);
    }
    /**
     * Tries detachBitmap first; if that yields nothing, it takes getBitmap and returns a mutable
     * copy in the same config. A 0 handle, or no bitmap from either call, gives null.
     */
    public static Bitmap cloneBitmap(long lto) { 
    	if (lto == 0) return null;
    	final Bitmap candidate = detachBitmap(lto);
    	if (candidate != null) return candidate;
    	final Bitmap primary = getBitmap(lto);
    	if (primary == null) return primary;
    	return primary.copy( primary.getConfig(), true);
    }
    /**
     * Sends the full stack trace text to the console output.
     */
    public static void printException(Exception e) {
    	StringWriter sw = new StringWriter();
    	e.printStackTrace(new PrintWriter(sw));
    	consoleOutput(sw.toString());
    }
    public static native Bitmap getBitmap(long obj);
	public static native Bitmap detachBitmap(long obj);
	public static native void toggleDebugMode();
	public static native void release(long obj);
	public static native void releaseLater(long obj, float seconds);
	public static native long addConfigNotify(String name, Runnable Proc);

	public static native String getConfigString(String name, String defaultValue);
	public static native void setConfigString(String name, String value);

	public static native int getConfigInt(String name, int defaultValue);
	public static native void setConfigInt(String name, int value);
	/**
	 * Three-state read: the -1 default marks an unset value and gives null, as does any negative
	 * stored value. Positive reads true and zero false.
	 */
	public static Boolean getConfigBool(String p_name) {
		final int val = getConfigInt(p_name, -1);
		if (val < 0) return null;
		return val > 0;
	}
	/**
	 * Any nonzero stored value reads true, so negative values count as true here, unlike the
	 * one-argument form.
	 */
	public static boolean getConfigBool(String name, boolean defaultValue) {
		return getConfigInt(name, defaultValue ? 1 : 0) != 0;
	}
	public static void setConfigBool(String name, boolean value) {
		setConfigInt(name, value ? 1 : 0);
	}
	static void setRethrowFileNotFound(long p_notify) {
		setRethrow(p_notify, "file not found");
	}
	/**
	 * Maps known exception types to fixed messages for the native notify. The SDK check
	 * short-circuits before instanceof on API levels below 26, where that exception class is
	 * absent. Other exceptions whose message mentions FileNotFoundException are also reported as
	 * file not found, and a null message becomes a placeholder.
	 */
	static void setRethrow(long p_notify, Exception e) {
		if (e instanceof NotImplemented) {
			setRethrow(p_notify, NotImplemented.message);
		} else if (e instanceof FileNotFoundException) {
			setRethrowFileNotFound(p_notify);
		} else if (e instanceof FileAlreadyExists) {
			setRethrow(p_notify, FileAlreadyExists.message);
		} else if (android.os.Build.VERSION.SDK_INT >= 26 && e instanceof DirectoryNotEmptyException) {
			setRethrow(p_notify, "directory not empty");
		} else {
			String msg = e.getMessage();
			if (msg == null) msg = "<no message>";
			if (msg.contains("java.io.FileNotFoundException")) {
				setRethrowFileNotFound(p_notify);
			} else {
				setRethrow(p_notify, msg);
			}
		}
	}
	public static native void setRethrow(long p_notify, String p_what);
	public static native long arrayItem(long arr, int p_index);
	public static native int arrayItemCount(long arr);

	public static native String getString(long p_obj);


	/**
	 * Empty, so error paths that call it carry on as if nothing happened.
	 */
	public static void BugCheck() { }
	/**
	 * Fails with an exception when no activity handles the URI or there is no main activity; the
	 * user then sees a long toast with the link.
	 */
	public static void openWebBrowser(String link) { 
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			MainActivity.mainActivity().startActivity(browserIntent);
		} catch(Exception e) {
			toastMessage("Failed to open link:\n" + link, true);
		}
	}
	/**
	 * Only one toast is kept. A new message cancels the previous one first, so messages do not
	 * queue up.
	 */
	static Toast theToast = null;
	static void hideToast() { if (theToast != null) {theToast.cancel(); theToast = null;} }
	static void toastMessage(String param) { toastMessage(param, false); }
	static void toastMessage(String param, boolean longMessage) { 
		MainActivity mainWindow = MainActivity.mainActivity();
		// Messages are silently dropped while no main activity exists.
		if (mainWindow == null) return;
		hideToast();
		theToast = Toast.makeText(mainWindow, param, longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		theToast.show();
	}
	static int androidVersion() {return android.os.Build.VERSION.SDK_INT;}
	static String [] detectStorage() {return detectStorage( anyContext() );}
	/**
	 * On API 30 and later, storage is listed only with all-files access and otherwise null is
	 * returned; earlier versions list without a check.
	 */
	static String [] detectStorage(Context ctx) {
		if (useStorageManagerPermission()) {
			if (!haveStorageManagerPermission()) return null;
		}
		DetectStorage.Entry [] units = DetectStorage.getStorageFolders(ctx);
		return foldersToStrings(units);
	}
	static String [] foldersToStrings(DetectStorage.Entry [] units) {
		String [] rv = new String[units.length];
		for(int w = 0; w < units.length; ++w) {
			// Each entry is the path, a tab, then the display name; for example path /a with name
			// B becomes /a, tab, B.
			rv[w] = units[w].path + "\t" + units[w].name;
		}
		return rv;
	}
	/**
	 * Each PickFolderFromNative call bumps this cookie. Callbacks compare against it, so only the
	 * newest pick completes.
	 */
	static private int PickFolderFromNativeCookie = 0;
	static private String PickFolderFromNativeResult = null;
	static private long PickFolderFromNativeNotify = 0;
	/**
	 * The previous notify is released and replaced, so an earlier pick that is still open never
	 * fires. On completion, the folder is stored and the notify is called with status 1 and then
	 * released. PickFolderFromNativeEpilogue returns the stored folder afterwards.
	 */
	static void PickFolderFromNative(Object parentContext, String parentDisplayPathObject, boolean writing, long completionNotify) {
	    final int cookie = ++PickFolderFromNativeCookie;
	    release(PickFolderFromNativeNotify);
	    PickFolderFromNativeNotify = completionNotify; addRef(completionNotify);
	    PickFolderArgs args = new PickFolderArgs();
	    args.context = (Fb2kMenuContext)parentContext;
	    args.title = parentDisplayPathObject;
	    args.forWriting = writing;
	    args.callback = (folder)->{
	        // A callback from a superseded pick returns here without touching the stored result or
	        // the newer notify.
	        if (cookie != PickFolderFromNativeCookie) return;
	        PickFolderFromNativeResult = folder;
	        callCompletionNotify(PickFolderFromNativeNotify, 1);
	        release(PickFolderFromNativeNotify); PickFolderFromNativeNotify = 0;
        };
	    PickFolder(args);
    }
    static String PickFolderFromNativeEpilogue() {return PickFolderFromNativeResult;}

	/**
	 * Runs the action at most once across threads. done is set only after op returns, so an op
	 * that throws runs again on the next call.
	 */
	static class OnceLock {
		private boolean done = false;
		synchronized void run(Runnable op) { if (!done) {op.run(); done = true;} }
	}
	public interface PickFolderReply {
	    void onFolder(String path);
    }

	public static class PickFolderArgs {
	    public Fb2kMenuContext context;
	    public String title = "Choose folder";
        public String initialPath = null;
        public boolean forWriting = false;
        public boolean allowProfileFolder = false;
        public PickFolderReply callback;
    }

	/**
	 * When the system picker is available and allowProfileFolder is set, the user first chooses
	 * between the profile music folder and a system pick. Without the system picker, the V4 picker
	 * starts with the detected storage roots. Whenever a permission prompt is raised, that attempt
	 * stops and the callback is not called.
	 */
	public static void PickFolder(PickFolderArgs args) {
	    if (PickFolderV3.APIavailable()) {
	        if (args.allowProfileFolder) {
                PickFolderPrivateOrOther.start(args.context, args.title, pick -> {
                    if (pick) {
                        if (promptForFSPermission(args.forWriting)) return;
                        PickFolderV3.run(args.callback);
                    } else {
                        // Choosing the profile folder answers at once, without any storage
                        // permission check.
                        args.callback.onFolder( profileMusicPath() );
                    }
                });
            } else {
                if (promptForFSPermission(args.forWriting)) return;
                PickFolderV3.run(args.callback);
            }
        } else {
	        if (promptForFSPermission(args.forWriting)) return;
	        // returnToParent runs after the callback, so the caller receives the folder before
	        // navigation moves back.
	        final PickFolderReply blind = (folder)->{
	            args.callback.onFolder(folder);
	            args.context.returnToParent();
            };
	        startPickFolderV4(args.context, blind, foldersToStrings( pickFolderRoots(args) ), args.forWriting);
        }
    }

	/**
	 * With allowProfileFolder, the profile music folder goes first and each detected root shifts
	 * up by one; for example, two roots give a three-entry array.
	 */
	private static DetectStorage.Entry[] pickFolderRoots(PickFolderArgs args) {
	    DetectStorage.Entry[] roots = DetectStorage.getStorageFolders( args.context.context() );
	    if (!args.allowProfileFolder) return roots;
	    DetectStorage.Entry[] ret = new DetectStorage.Entry[ roots.length + 1 ];
	    ret[0] = new DetectStorage.Entry("foobar2000 music folder", profileMusicPath());
	    for(int i = 0; i < roots.length; ++i) {
	        ret[i+1] = roots[i];
        }
	    return ret;
    }

	private static native void startPickFolderV4(Fb2kMenuContext parent, Object replyObj, String[] rootsEncoded, boolean forWriting);
	/**
	 * Casts the opaque reply back to PickFolderReply; exceptions, including a wrong type, are
	 * swallowed here.
	 */
	private static void endPickFolderV4(Object param, String path) { try { ((PickFolderReply)param).onFolder(path); } catch(Exception e) {} }

	static String getVendor() {return android.os.Build.MANUFACTURER;}
	static String getProduct() {return android.os.Build.PRODUCT;}
	static String getModel() {return android.os.Build.MODEL;}
	static boolean haveStorageManagerPermission() {
		// Below API 30 this is always false; detectStorage consults it only on API 30 and later.
		if (android.os.Build.VERSION.SDK_INT >= 30) return android.os.Environment.isExternalStorageManager();
		return false;
	}
	/**
	 * Posts to the main-thread handler, so the runnable is queued and never runs inline, even when
	 * called from the main thread.
	 */
	static public void inMainThread(Runnable param) {
		foobar2000instance.instance.mMTHandler.post(param);
	}
	/**
	 * Any failure, such as having no context, is treated as not callable.
	 */
	static boolean isIntentCallable(Intent intent) {
	    try {
	        return !anyContext().getPackageManager().queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY ).isEmpty();
        } catch(Throwable t) {
            return false;
        }
    }

    /**
     * Wraps one native timer handle. Setting a new timer clears the old one first, and after
     * shutdown no new timer is registered.
     */
    public static class Timer {
	    private boolean m_shutdown = false;
	    private long m_object = 0;
	    public Timer() {}

	    /**
	     * The Timer object is not kept; its one-shot wrapper clears its own handle when it fires.
	     */
	    public static void once(double span, Runnable op) { (new Timer()).setOnce(span, op); }

	    public void setCyclic(double span, Runnable op) { if (m_shutdown) return; clear(); m_object = registerTimer(span, op); }
	    public void setOnce(double span, Runnable op) {
	        if (m_shutdown) return; clear();
	        // Clearing before op runs drops the fired handle first, so op can set a new timer on
	        // this object without that new handle being released afterwards.
	        m_object = registerTimer(span, new Runnable() { public void run() { clear(); op.run(); }});
        }
	    public void clear() { release(m_object); m_object = 0; }
	    public void shutdown() { m_shutdown = true; clear(); }
    }

	/**
	 * These fixed messages are what setRethrow reports for the two exception types.
	 */
	static class NotImplemented extends Exception { NotImplemented() {super(message);} static final String message = "not implemented";};
	static class FileAlreadyExists extends Exception { FileAlreadyExists() {super(message);} static final String message = "file already exists";};
	private static native void beginAddNetFolderNative(Fb2kMenuContext menuContext, Object result);
	/**
	 * Casts the opaque result back to a string consumer; exceptions, including a wrong type, are
	 * swallowed.
	 */
	static void endAddNetFolder(Object result, String what) { try { ((Consumer<String>)result).accept(what); } catch(Exception e) {} }
	static void beginAddNetFolder(Fb2kMenuContext menuContext, Consumer<String> result) { beginAddNetFolderNative(menuContext, result); }
	/**
	 * Create passes the typed name, which may be empty; cancelling the dialog passes null instead.
	 */
	static void inputFolderName(Context context, Consumer<String> receiver) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);	    
		alert.setTitle("New Folder");
		alert.setMessage("Please enter name");
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		alert.setView(input);
		alert.setPositiveButton("Create", (dialog, whichButton)->{
			final String what = input.getText().toString();
			receiver.accept(what);
		});
		alert.setCancelable(true);
		alert.setOnCancelListener((dialog)->{
			receiver.accept(null);
		});
		alert.show();
	}
	/**
	 * Holds one native reference. The value constructor and set take an extra reference with
	 * addRef, attach adopts one without adding, detach hands it out without releasing, and clear
	 * releases it and zeroes the field.
	 */
	public static class RefHolder {
		public long m_ref;
		RefHolder() { m_ref = 0; };
		RefHolder(long what) { m_ref = what; addRef(what); }
		void set(long what) { clear(); m_ref = what; addRef(what); }
		void attach(long what) { clear(); m_ref = what; }
		long detach() {long rv = m_ref; m_ref = 0; return rv;}
		public void clear() { Utility.release(m_ref); m_ref = 0; }
		public void reset() { clear(); }

		public void callCompletionNotify(int status) {
			Utility.callCompletionNotify(m_ref, status);
		}
		public void callStringReceiver(String what) {
			Utility.callStringReceiver(m_ref, what);
		}
	}
	/**
	 * The reference on notify is held until the dialog ends. A name is forwarded only on Create,
	 * and either outcome clears the holder.
	 */
	static void inputFolderNameN(Object p_context, long notify) {
		RefHolder holder = new RefHolder(notify);
		Fb2kMenuContext context = (Fb2kMenuContext) p_context;
		inputFolderName(context.context(), (name)->{
			if (name != null) holder.callStringReceiver(name);
			holder.clear();
		});
	}
	static void inputText(Context context, String msg, String existing, Consumer<String> receiver) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage(msg);
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setText(existing);
		alert.setView(input);
		alert.setPositiveButton( "OK", (dialog, tag)->{
			final String what = input.getText().toString();
			receiver.accept(what);
		});
		alert.setCancelable(true);
		alert.setOnCancelListener( (dialog)->{receiver.accept(null);} );
		alert.show();
	}
	static void inputTextN(Object p_context, String msg, String existing, long notify) {
		RefHolder holder = new RefHolder(notify);
		Fb2kMenuContext context = (Fb2kMenuContext) p_context;
		inputText(context.context(), msg, existing, (name)->{
			if (name != null) holder.callStringReceiver(name);
			holder.clear();
		});
	}
	static Object currentThread() {return Thread.currentThread();}
	static native void endSaveAs(Object result);
	/**
	 * Only a successful result carrying a data URI is wrapped and passed on. Cancellation or
	 * missing data passes null, so each result path ends with an endSaveAs call.
	 */
	static void saveAsComplete(int resultCode, Intent data) {
		Uri uri = null;
		if (resultCode == Activity.RESULT_OK && data != null) uri = data.getData();
		if (uri != null) {
			endSaveAs(FileSystem.wrapUri(uri));
		} else {
			endSaveAs(null);
		}
	}
	/**
	 * A null MIME type falls back to application/binary. If the activity cannot be started, the
	 * save ends with null right away.
	 */
	static void beginSaveAs(String mimeType) {
		try {
			final Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			saveIntent.setType(mimeType != null ? mimeType : "application/binary");
			MainActivity.mainActivity().startActivityForResult(saveIntent, MainActivity.REQUEST_SAVEAS);
		} catch(Exception e) {
			endSaveAs(null);
		}
	}
	/**
	 * On API 30 and later the check is skipped and saving is assumed possible.
	 */
	static boolean canSaveAs() {
		try {
			if (suppressIntentChecks) return true;
			final Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			saveIntent.setType("application/binary");
			return isIntentCallable(saveIntent);
		} catch(Exception e) {return false;}
	}
	/**
	 * API 30 and later use all-files access, as a literal string, for both read and write; earlier
	 * versions use the separate read and write permissions.
	 */
	private static boolean useStorageManagerPermission() {return android.os.Build.VERSION.SDK_INT >= 30;}
	private static String permWrite() {
		if (useStorageManagerPermission()) return "android.permission.MANAGE_EXTERNAL_STORAGE";
		else
		return Manifest.permission.WRITE_EXTERNAL_STORAGE;
	}
	private static String permRead() {
		if (useStorageManagerPermission()) return "android.permission.MANAGE_EXTERNAL_STORAGE";
		else
		return Manifest.permission.READ_EXTERNAL_STORAGE;
	}
	public static boolean testPermission(String p_perm) {
		if (MainActivity.instance.isPermissionGranted(p_perm)) {
			return true;
		} else {
			return false;
		}
	}
	public static void promptForPermission(String perm) {
		MainActivity.instance.triggerRequestPermission(perm);
	}

	static boolean testFSPermissions(boolean forWriting) {
		final String perm = forWriting ? permWrite() : permRead();
		return testPermission(perm);
	}

    static String cfgPromptForPermissions = "Android.promptForPermissions";
	/**
	 * Returns true when it raised a permission request, which tells callers to stop. It returns
	 * false when prompting is disabled in config or the permission is already granted, so with
	 * prompting disabled the caller proceeds even without permission.
	 */
	static boolean promptForFSPermission(boolean forWriting) {
	    if (!getConfigBool(cfgPromptForPermissions, true)) return false;
		final String perm = forWriting ? permWrite() : permRead();
		if (!testPermission(perm)) {
			promptForPermission(perm);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * ABIs are joined by commas, with no leading or trailing separator.
	 */
	public static void printSystemInfo() {
		consoleOutput("Android device info:");
		consoleOutput("Manufacturer: " + getVendor());
		consoleOutput("Product: " + getProduct());
		consoleOutput("Model: " + getModel());
		consoleOutput("API level: " + androidVersion());
		{
			StringBuilder builder = new StringBuilder("Supported ABIs: ");
			final String [] abis = android.os.Build.SUPPORTED_ABIS;
			for(int w = 0; w < abis.length; ++w) {
				if (w > 0) builder.append(",");
				builder.append(abis[w]);
			}
			consoleOutput(builder.toString());
		}
	}

    /**
     * Any Throwable from the runnable, or a ClassCastException from a non-Runnable argument, is
     * swallowed.
     */
    public static void callRunnable(Object obj) {
        try {
            ((Runnable)obj).run();
        } catch(Throwable e) {
            BugCheck();
        }
    }

    /**
     * Only onTextChanged is forwarded, carrying the full new text as a String.
     */
    static class TextWatcherLite implements TextWatcher {
	    interface Callback { void onTextChanged(String newText); }
	    private final Callback m_callback;
	    TextWatcherLite(Callback callback) { m_callback = callback; }
	    @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
	        m_callback.onTextChanged(charSequence.toString());
        }
	    @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
	    @Override public void afterTextChanged(Editable editable) {}

    }
    static TextWatcher textWatcherLite(TextWatcherLite.Callback callback) { return new TextWatcherLite(callback); }

    static native String[] listSubFolders(String path);

	private static String repeatThis(String what, int count) {
		String rv = "";
		for(int w = 0; w < count; ++w) rv = rv + what;
		return rv;
	}
	/**
	 * Left-pads with zeros up to len; strings already that long or longer are returned unchanged.
	 */
	private static String zeroPad(String str, int len) {
		return str.length() < len ? repeatThis("0", len - str.length()) + str : str;
	}
	private static String myIntToString(int value, int len) {
		return zeroPad(Integer.toString(value), len);
	}
	/**
	 * Negative times show a dash, and fractional seconds are truncated. Hours appear only when
	 * nonzero, with minutes and seconds padded to two digits. For example, 3725000 ms is 3725 s,
	 * which is 1 hour, 2 minutes and 5 seconds, so 1:02:05; 65000 ms gives 1:05.
	 */
	public static String formatPlaybackTime(long ms) {
		if (ms < 0) return "-";
		final int total = (int) (ms / 1000);
		final int seconds = total % 60;
		final int totalMinutes = total / 60;
		final int minutes = totalMinutes % 60;
		final int hours = totalMinutes / 60;
		if (hours > 0) {
			return Integer.toString(hours) + ":" + myIntToString(minutes, 2) + ":" + myIntToString(seconds, 2);
		}
		return Integer.toString(minutes) + ":" + myIntToString(seconds, 2);
	}

	/**
	 * Converts an adapter position to its on-screen child, counting any ListView header views
	 * before it, and returns null when the row is off screen. For example, with 1 header and first
	 * visible 3, position 5 maps to child 1+5-3 = 3.
	 */
	public static View listGetItemView(AbsListView lv, int position) {
		if (lv == null) return null;
		final int first = lv.getFirstVisiblePosition();
		final int last = lv.getLastVisiblePosition();
		final int headers = lv instanceof ListView ? ((ListView) lv).getHeaderViewsCount() : 0;
		if (headers + position < first || headers + position > last) return null;
		return lv.getChildAt(headers + position - first);
	}

	/**
	 * Item index is pos / 65536 and the pixel offset is the remainder, applied as a negative top
	 * so the item sits that far above the list top. GridView restores only the item, not the
	 * offset. For example, 196648 restores item 3 shifted 40 pixels up.
	 */
	public static void exactScroll(AbsListView lv, long pos) {
		if (pos < 0) return;
		final int first = (int) (pos / exactScrollFactor);
		final int remainder = (int) (pos % exactScrollFactor);
		if (lv instanceof GridView) {
			lv.setSelection(first);
		} else {
			lv.setSelectionFromTop(first, -remainder);
		}
	}
	/**
	 * Encodes the first visible item plus how far its top has scrolled past the top padding.
	 * GridView records only the item.
	 */
	public static long getExactScroll(AbsListView lv) {
		if (lv instanceof GridView) {
			return (long) lv.getFirstVisiblePosition() * exactScrollFactor;
		}
		final View item0 = lv.getChildAt(0);
		long rv = (long) lv.getFirstVisiblePosition() * exactScrollFactor;
		if (item0 != null) {
			final int extra = lv.getPaddingTop() - item0.getTop();
			// Offsets of 0 or less, or 65536 and more, are dropped so the value still decodes; for
			// example, padding 8 and a child top of -32 give 40.
			if (extra > 0 && extra < exactScrollFactor) rv += extra;
		}
		return rv;

	}

	/**
	 * Copies the menu context with a new switch-to-view flag; a wrong type or any failure gives
	 * null.
	 */
	static Object alterContext(Object ctxobj, boolean switchToView) {
	    try {
	        Fb2kMenuContext newCtx = new Fb2kMenuContext((Fb2kMenuContext) ctxobj);
	        newCtx.setSwitchToView(switchToView);
	        return newCtx;
        } catch(Throwable t) {
	        return null;
        }
    }

	/**
	 * TV devices never default to the system picker. On API 30 and later it is assumed available;
	 * otherwise it depends on an activity answering the picker intent.
	 */
	static boolean defUseSystemFolderPicker() {
		if (isAndroidTV()) return false;
		if (suppressIntentChecks) return true;
		return isIntentCallable(PickFolderV3.getIntent());
	}

	/**
	 * Passes an existing menu context through, wraps a navigation item in a new context, and
	 * returns null for anything else.
	 */
	public static Object makeContext(Object src) {
		if (src instanceof Fb2kMenuContext) return src;
		if (src instanceof NavStackItem) return new Fb2kMenuContext( (NavStackItem)src );
		return null;
	}

	public interface PickItemListener {
		void onPickItem(int what);
	}
	public static class PickerItem {
        @SuppressWarnings("unused") @Keep
		public PickerItem(String pTitle) {
			title = pTitle;
		}
        @SuppressWarnings("unused") @Keep
        public PickerItem(String pTitle, String pSubTitle) {
            title = pTitle;
            subTitle = pSubTitle;
        }
        /**
         * subTitle stays empty when only a title is given.
         */
        public String title, subTitle = "";
		@Keep
		public String getTitle() { return title; }
        @Keep
        public String getSubTitle() { return subTitle; }
	}
	public static void startChoosePicture(long what) {
		PickFile.start(what, "image/*", "Choose default cover picture");
	}
	public static void startChooseSkin(long what) {
		PickFile.start(what, "*/*", "Choose skin file");
	}
	public static boolean canChooseFile() {
		return PickFile.available();
	}

	public static native void threadEntryProc(long p_what);

	/**
	 * Reads text in 1024-char chunks until the reader returns -1 or 0. The stream and reader are
	 * not closed here.
	 */
	public static String stringFromStream(InputStream stream, Charset charset) throws IOException {
		final int size = 1024;
		char buffer[] = new char[size];
		StringBuilder out = new StringBuilder();
		Reader in = new InputStreamReader(stream, charset);
		for (;;) {
			int rsz = in.read(buffer, 0, buffer.length);
			if (rsz <= 0)
				break;
			out.append(buffer, 0, rsz);
		}
		return out.toString();
	}

	/**
	 * Puts the separator only between items; an empty array gives an empty string, and a single
	 * item is returned as is.
	 */
	public static String combineStrings(String[] strings, String separator) {
		StringBuilder builder = null;
		for(String s : strings) {
			if (builder == null) builder = new StringBuilder(s);
			else builder.append(separator).append(s);
		}
		if (builder == null) return "";
		return builder.toString();
	}

	private static native void WalkAudioDevicesReply(long p_notify, int p_deviceID, String name);

	/**
	 * Both dock types share one label, and unknown types fall back to a bracketed numeric label.
	 */
	private static String deviceTypeStr(int type) {
		switch(type) {
			case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "Built-in Earpiece";
			case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "Built-in Speaker";
			case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "Wired Headset";
			case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "Wired Headphones";
			case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "Bluetooth Audio";
			case AudioDeviceInfo.TYPE_HDMI: return "HDMI";
			case AudioDeviceInfo.TYPE_DOCK: return "Dock";
			case AudioDeviceInfo.TYPE_DOCK_ANALOG: return "Dock";
			case AudioDeviceInfo.TYPE_TELEPHONY: return "Telephony";
			case AudioDeviceInfo.TYPE_USB_HEADSET: return "USB Headset";
			case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE: return "Built-in Speaker";
			case AudioDeviceInfo.TYPE_BLE_HEADSET: return "Bluetooth Headset";
			case AudioDeviceInfo.TYPE_BLE_SPEAKER: return "Bluetooth Speaker";
		}
		return "[type=" + type + "]";
	}

	/**
	 * Reports each output device to the native notify, skipping telephony and Bluetooth SCO. The
	 * product name is appended only when it differs from the device's own product string, so
	 * outputs reporting that string keep the short type name.
	 */
	public static void WalkAudioDevices(long p_notify) {
		AudioManager mgr = (AudioManager) anyContext().getSystemService(Context.AUDIO_SERVICE);
		AudioDeviceInfo [] devs = mgr.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		for (AudioDeviceInfo i : devs) {
			final int id = i.getId();
			final int type = i.getType();
			if (type == AudioDeviceInfo.TYPE_TELEPHONY) continue;
			if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) continue;
			String name = deviceTypeStr(type);
			final String product = i.getProductName().toString();
			if (!product.equals(Build.PRODUCT)) {
				name += " on " + product;
			}
			WalkAudioDevicesReply(p_notify, id, name);
		}
	}

}
