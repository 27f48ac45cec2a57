/*
 * Hosts a two-page pager: page 0 is the browse view driven by the main navigation stack, and page
 * 1 is a playback view picked from the dim, classic and skinned fragments by config. The current
 * page is held in m_activePage, written to UI.mainPageIndex on every change, and restored in
 * onCreate. Lifecycle callbacks pass activity state on to the app instance, the navigation stack,
 * the service and the notification. The static instance field lets other code reload the pager,
 * recreate on a theme change or toggle keep-screen-on. Permission, file-pick and save-as results
 * are routed by request code.
 */
package com.ixbera.foobar2000;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class MainActivity extends FragmentActivity {

	private ViewPager pager() {
		return ( (ViewPager) findViewById( R.id.pager ) );
	}

	public MainActivity() {
	}
	
	public void hideSoftKeyboard() {
		View focus = getCurrentFocus();
		// With no focused view there is no window token to hide the keyboard from.
		if (focus == null) return;
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(),0);
	}
	
	
	//UI.mainPageIndex
	private int m_activePage = 0;

	
	//Android.useDimScreen
	public static final String keyUseDimScreen = "Android.useDimScreen";
	// = useSkinnedPlaybackScreen = !useClassicPlaybackScreen
	public static final String keyUseSkinnedScreen = "Android.useSkinnedPlaybackScreen";

	/**
	 * Utility.isAndroidTV() is passed as the fallback for this key.
	 */
	private static boolean useDimScreen() {
		return Utility.getConfigBool(keyUseDimScreen, Utility.isAndroidTV() );
	}
	/**
	 * Classic is the inverse of the skinned flag, whose fallback is Utility.havePointingInput(),
	 * so by that fallback a device without pointing input gets the classic screen.
	 */
	private static boolean useClassicScreen() {
		return !Utility.getConfigBool(keyUseSkinnedScreen, Utility.havePointingInput() );
	}
	
	
    public void switchToPlayback() {
        setActivePage(1);
    }
    
    public void switchToBrowse() {
    	setActivePage(0);
    }
	
    public void setActivePage(int pageIndex) {
		// During first run the adapter reports only one page, so every request is forced to page
		// 0.
		if (foobar2000instance.firstRunInProgress) pageIndex = 0;
    	try {
    		// A real change reaches onPageSelected through the listener set in onCreate, and that
    		// is where m_activePage is updated.
    		if (pageIndex != m_activePage) {
		    	pager().setCurrentItem(pageIndex);
    		}
    	} catch (Exception e) {
    		// If moving the pager throws, no page-change callback will record the index, so it is
    		// stored here directly.
    		m_activePage = pageIndex;
    	}
	    // Runs even when the page did not change, so the config write and the browse notification
	    // happen on every call. On a change it runs a second time through onPageSelected.
	    onViewChanged(pageIndex);
    }
    
    private boolean isPaused = false;

    /**
     * Returning to page 0 notifies the main navigation stack. Every index is saved under
     * UI.mainPageIndex, and onCreate reads it back when there is no saved state.
     */
    private void onViewChanged(int i) {
    	if (i == 0) {
    		NavStack.StackMain.onReturnTo();
    	}
    	Utility.setConfigInt("UI.mainPageIndex", i);
    }

    /**
     * Creates each fragment lazily and caches it. Page 1 is resolved from current config on every
     * getItem call, so after a mode change a reload picks a different cached fragment.
     */
    private static class MainPagerData extends FragmentStatePagerAdapter {
    	
    	private Fragment m_fragmentBrowse = null;
    	private Fragment m_fragmentPlayback = null;
    	private Fragment m_fragmentDim = null;
    	private Fragment m_fragmentPlaybackClassic = null;
    	
    	MainPagerData(FragmentManager fm) {
			super(fm);
		}

		private Fragment getFragDim() {
			if (m_fragmentDim == null) m_fragmentDim = new DimScreenFragment();
			return m_fragmentDim;
		}
    	private Fragment getFragPlaybackClassic() {
    		if (m_fragmentPlaybackClassic == null) m_fragmentPlaybackClassic = new PlaybackFragment();
    		return m_fragmentPlaybackClassic;
    	}

		private Fragment getFragPlayback() {
			if (m_fragmentPlayback == null) m_fragmentPlayback = new PlaybackFragmentSkinned();
			return m_fragmentPlayback;
		}    	
    	private Fragment getFragBrowse() {
    		// The browse page is a lightweight fragment that inflates the nav host layout and
    		// asks, through Utility.inMainThread, for the navigation stack's top item to be
    		// refreshed. A refresh failure is logged and does not escape.
    		if (m_fragmentBrowse == null) m_fragmentBrowse = FragmentLite.create(new FragmentLite.ViewCreator() {
				@Override
				public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
					Utility.inMainThread(new Runnable() {
                        public void run() {
                            try {
                                NavStack.StackMain.refreshTopItem();
                            } catch (Exception e2) {
                                Utility.consoleOutput("NavStack refresh failure"); Utility.printException(e2);
                            }
                        }
                    } );
                    return inflater.inflate(R.layout.fragment_navhost, container, false);
				}});
    		return m_fragmentBrowse;
    	}
		@Override
		public Fragment getItem(int position) {
			if (position == 0) return getFragBrowse();
			if (position == 1) {
				if (useDimScreen()) {
					return getFragDim();
				} else if (useClassicScreen()) {
					return getFragPlaybackClassic();
				} else {
					return getFragPlayback();
				}
			}
			// Only positions 0 and 1 exist.
			throw new IllegalArgumentException();
		}
		@Override
		public int getCount() {
			// The playback page is hidden while first run is in progress.
			return foobar2000instance.firstRunInProgress ? 1 : 2;
		}
		/**
		 * Tells notifyDataSetChanged which fragments keep their slot. Browse stays at 0, and the
		 * playback fragment matching current config stays at 1. Anything else gets POSITION_NONE,
		 * so the pager drops it and calls getItem again. For example, after switching from skinned
		 * to dim, the skinned fragment no longer equals getItem(1), so it is replaced.
		 */
		@Override
		public int getItemPosition(Object object) {
			if (object == m_fragmentBrowse) return 0;
			if (foobar2000instance.firstRunInProgress) return POSITION_NONE;
			if (object == getItem(1)) return 1;
			return POSITION_NONE;
		}
	}

    private MainPagerData m_mainPagerData = null;
	
    /**
     * Makes the pager re-run getItemPosition so a changed playback mode takes effect; errors are
     * swallowed.
     */
    private void reloadMainPager_() {
    	if (m_mainPagerData != null) {
    		try {
    			m_mainPagerData.notifyDataSetChanged();
			} catch(Exception e) {}
    	}
    }
    /**
     * Recreating reruns onCreate, which applies the new theme before the views are inflated.
     */
    static void onThemeChanged() {
    	MainActivity mainActivity = MainActivity.instance;
    	if (mainActivity != null) {
    		mainActivity.recreate();
    	}
    }
    /**
     * Each static entry point acts only on the live activity and does nothing when there is none.
     */
    static void reloadMainPager() {
    	MainActivity mainActivity = MainActivity.instance;
    	if (mainActivity != null) mainActivity.reloadMainPager_();
    }
    static void playbackScreenModeChanged() {
    	reloadMainPager();
    }

	private static final int REQUEST_PERMISSION = 1;
	public void triggerRequestPermission(String PermissionString) {
		// On API 30 and later, all-files access is granted on a settings screen instead of through
		// a runtime dialog, and its result comes back in onActivityResult under
		// REQUEST_PERMISSION. On Android TV only a message is shown.
		if (Build.VERSION.SDK_INT >= 30 && PermissionString.equals(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
			if (Utility.isAndroidTV()) {
				foobar2000instance.instance.popupMessage("Permissions needed", "Please open Settings, App Permissions and grant foobar2000 full access to files and media");
			} else {
				try {
					Intent i = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
					startActivityForResult(i, REQUEST_PERMISSION);
				} catch(Exception e) {
					Utility.printException(e);
				}
			}
			return;
		}
		// Every other permission uses the runtime dialog, which is answered in
		// onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, new String[]{PermissionString},REQUEST_PERMISSION);
	}
	
	public boolean isPermissionGranted(String PermissionString) {
		// On API 30 and later, all-files access is reported by
		// Environment.isExternalStorageManager and not by checkSelfPermission.
		if (Build.VERSION.SDK_INT >= 30 && PermissionString.equals(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
			return Environment.isExternalStorageManager();
		}
		return ActivityCompat.checkSelfPermission(this, PermissionString) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_PERMISSION:{
                // Only the first result is checked, because each request asks for a single
                // permission.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                	foobar2000instance.instance.refreshAutoLibraryFolders();
                	PrefsPermissions.onGranted(permissions[0]); //indicate which permission state was changed
                }
                return;
            }
        }
    }
	
    @Override
    public void onContextMenuClosed(Menu menu) {
    	super.onContextMenuClosed(menu);
    	Utility.flushContextMenu();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown; the menu key is handled in onKeyUp.
        return false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
   		return false;
    }

    /**
     * Holds the most recently created activity. onDestroy clears it only if it still points to
     * that activity, so a newer instance is not lost when an older one is destroyed.
     */
    static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The global context and app instance are set up first, and the theme is set before
        // super.onCreate and setContentView so the views inflate with it.
        instance = this;
    	
    	Utility.fillGlobalContext(this);
        MainNotification.startup();

        Intent i = getIntent();
        // A bundle carried in the launching intent is used as saved state when the system supplied
        // none.
        if (i.hasExtra("bundle") && savedInstanceState == null) {
        	savedInstanceState = i.getExtras().getBundle("bundle");
        }

        foobar2000instance.globalInit(this);
        MainService.start(this);
        
        Utility.readThemeColors();
        setTheme(Utility.themeResourceID());

    	super.onCreate(savedInstanceState);
        
        this.setContentView( R.layout.activity_main );

        {
			ViewPager vp = (ViewPager) findViewById(R.id.pager);
			vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				@Override
				public void onPageSelected(int position) {
					// This callback is the normal path that keeps m_activePage in step with swipes
					// and setCurrentItem.
					m_activePage = position;
					onViewChanged(position);
				}
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			if (m_mainPagerData == null) {
				m_mainPagerData = new MainPagerData(getSupportFragmentManager());
			}
			vp.setAdapter(m_mainPagerData);
		    // A long press on the pager opens the playback fragment's context menu, but only while
		    // the playback page is shown.
		    vp.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                	if (isPlaybackPageActive()) {
            			playbackMenuFix();
            			return true;
            		}
                	return false;
                }
            });
		    // Restored state only moves the pager off page 0. Without saved state the persisted
		    // config page is used, so a stored value of 1 reopens playback.
		    if (savedInstanceState != null) {
		    	int page = savedInstanceState.getInt("PageActive");
		    	if (page > 0) setActivePage(page);
		    } else {
		    	setActivePage(Utility.getConfigInt("UI.mainPageIndex", 0));
		    }
        }

        NavStack.StackMain.attachActivity(this);
        
        applyScreenRequired();
        
        handleIntent(i);
        
    }
    private void playbackMenuFix() {
		try {
			// getItem(1) returns the cached fragment for the current mode, whose view may still be
			// null; any exception is ignored.
			View v = m_mainPagerData.getItem(1).getView();
			if (v != null) {
				v.showContextMenu();
			}
		} catch(Exception e) {
			
		}
	}
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// onCreate reads this back under the same key.
    	outState.putInt("PageActive",m_activePage);
    }
    @Override
    public void onDestroy() {
    	NavStack.StackMain.detachActivity(this);
    	if (instance == this) instance = null;
    	super.onDestroy();
    	MainNotification.shutdownCheck();
    }
    @Override
    public void onResume() {
    	isPaused = false;
    	super.onResume();
    	MainService.autoStart(this);
    	if (foobar2000instance.instance != null) foobar2000instance.instance.toggleAppActive(true);
    	NavStack.StackMain.attachActivity(this);
    	NavStack.StackMain.refreshTopItemCheck();
    	MainNotification.shutdownCheck();
    }
    
    @Override
    protected void onNewIntent(Intent i) {
    	super.onNewIntent(i);
    	handleIntent(i);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
		// A configuration change such as rotation recreates the activity at once, so it is not
		// treated as the app going to the background.
		if (this.isChangingConfigurations()) return;
    	isPaused = true;
    	if (foobar2000instance.instance != null) foobar2000instance.instance.toggleAppActive(false);
    	NavStack.StackMain.onHidden();
    	MainNotification.shutdownCheck();
    }
    
    void handleIntent(Intent i) {
		if (i == null) return;
		
    	String action = i.getAction();
    	if (action == null) return;
    	
    	// Only the show-playing action is acted on, whether it arrives at creation or through
    	// onNewIntent.
    	if (action.equals("com.ixbera.showplaying")) {
			switchToPlayback();
    	}
    }
    
    /**
     * The fields are static, so the last back-press time survives recreation of the activity.
     */
    private static long mBackPressTime;
    private static boolean mBackPressTimeValid;

    @Override
    public void onBackPressed() {
    	// Back first steps from playback to browse, then lets the navigation stack handle it, then
    	// asks the app whether quitting is allowed. Only after all three does a double press exit.
    	if (m_activePage > 0) {
    		setActivePage(m_activePage - 1);
    	} else if (NavStack.StackMain.onBackPressed()) {
    	} else if (!foobar2000instance.instance.canQuitNow()) {
    	} else {
    		long time = System.currentTimeMillis();
    		// A second press within 2000 ms exits. Presses at t=0 and t=1500 exit; with presses at
    		// t=0 and t=2500, the second only rearms the timer and shows the toast again.
    		if (mBackPressTimeValid && mBackPressTime + 2000 >= time) {
    			MainService.stop();
    			finish();
    		} else {
    			mBackPressTimeValid = true;
    			mBackPressTime = time;
    			Toast toast = Toast.makeText(this, "Press back again to exit.", Toast.LENGTH_SHORT);
    			toast.show();
    		}
    	}
    }
    
    final static int REQUEST_PICKFOLDERv3 = 1000;
    final static int REQUEST_PICKFILE = 1001;
    final static int REQUEST_SAVEAS = 1002;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results are dispatched by request code, and any unknown code goes to the superclass.
    	if (requestCode == REQUEST_PICKFOLDERv3) {
    		PickFolderV3.handleResult(resultCode, data);
    	} else if (requestCode == REQUEST_PICKFILE) {
    		PickFile.handleResult(resultCode, data);
    	} else if (requestCode == REQUEST_SAVEAS) {
    		Utility.saveAsComplete(resultCode, data);
    	} else if (requestCode == REQUEST_PERMISSION) {
    		// back from the all-files access screen
    		if (isPermissionGranted(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
    			foobar2000instance.instance.refreshAutoLibraryFolders();
    			PrefsPermissions.onGranted(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    		}
    	} else {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// The hardware menu key opens a context menu instead; failures are logged and the key is
    	// still consumed.
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
    		try {
    			handleMenuButton();
    		} catch(Exception e) {
    			Utility.consoleOutput("Showing context menu failed"); Utility.printException(e);
    		}
    		return true;
    	}
    	return super.onKeyUp(keyCode, event);
    }
    
    private void handleMenuButton() {
    	if (isPlaybackPageActive()) {
    		pager().showContextMenu();
    	} else {
    		View v = getCurrentFocus();
    		if (v != null) v.showContextMenu();
    	}
    }
    
    /**
     * Fills the pager's context menu from whichever playback fragment is current, chosen by its
     * type. It returns false on the browse page or for an unknown fragment.
     */
    boolean handlePagerContextMenuInner(ContextMenu menu) {
    	if (!isPlaybackPageActive()) return false;
    	// m_activePage is 1 here because of the check above.
    	Fragment frag = m_mainPagerData.getItem(m_activePage);
    	if (frag instanceof DimScreenFragment) {
    		return DimScreenFragment.setupContextMenu( menu );
    	} else if (frag instanceof PlaybackFragment) {
    		return ((PlaybackFragment)frag).setupContextMenu(menu);
    	} else if (frag instanceof PlaybackFragmentSkinned) {
    		return PlaybackViewSkinned.setupContextMenu(menu);
    	} else {
    		return false;
    	}
    }

    static boolean handlePagerContextMenu(ContextMenu menu) {
    	MainActivity main = MainActivity.mainActivity();
    	if (main == null) return false;
    	return main.handlePagerContextMenuInner(menu);
    }
    
	/**
	 * A runtime keep-screen-on request that applyScreenRequired combines with the TV-only config
	 * option.
	 */
	private static boolean g_screenRequired = false;
    static boolean screenRequiredConfig() {
    	return Utility.isAndroidTV() && Utility.getConfigBool("Android.keepDisplayUpAlways",false);
    }

    /**
     * Per activity and starting false, so the call in onCreate sets the flag on a new window when
     * it is needed.
     */
    private boolean m_screenRequired = false;
    
	/**
	 * The window flag changes only when the combined value flips. For example, a runtime request
	 * of true with the option off gives true and sets FLAG_KEEP_SCREEN_ON; clearing the request
	 * then clears the flag.
	 */
	void applyScreenRequired() {
		boolean newValue = g_screenRequired || screenRequiredConfig();
		if (newValue != m_screenRequired) {
			m_screenRequired = newValue;
			getWindow().setFlags(m_screenRequired ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON : 0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	static void setScreenRequired(boolean state) {
		if (g_screenRequired != state) {
			g_screenRequired = state;
			MainActivity me = MainActivity.instance;
			if (me != null) me.applyScreenRequired();
		}
	}
	static void keepDisplayUpAlwaysChanged() {
		MainActivity me = MainActivity.instance;
		if (me != null) me.applyScreenRequired();
	}
	
	static MainActivity mainActivity() {return MainActivity.instance;}
	
	public boolean isBrowsePageActive() {
		if (m_activePage == 0) return true;
		return false;
	}
    
    public boolean isPaused() {
        return isPaused;
    }
    
    public boolean isPlaybackPageActive() {
    	if (m_activePage == 1) return true;
    	return false;
    }
}
