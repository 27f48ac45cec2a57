/*
 * Shows a settings list for the built-in FTP server: a start/stop switch, read-only and login
 * switches, user name, password and shared folder rows, each backed by a config key read and
 * written through Utility. list_getView builds each row from the current config, and
 * is_interactive decides which rows are enabled and clickable, locking every row except the switch
 * while the server runs. Clicks either toggle the row's switch or open an edit popup or folder
 * dialog, and each setter stores its value and redraws only the rows it affects. When the page is
 * hidden or disposed the server is stopped unless the persist setting is on. During first run the
 * folder row is left out, and footer buttons step back or on to the closing first-run page.
 */
package com.ixbera.foobar2000;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ixbera.foobar2000.FirstRun.FirstRunDone;

public final class FTPServerPage extends NavStackItemList {
    private static final String varPort = "ftp.port";

    private static final String varUserName = "ftp.userName";
    private static final String userNameDefault = "anonymous";

    private static final String varPassword = "ftp.password";

    private static final String varCanWrite = "ftp.canWrite";

    private static final String varCredentials = "ftp.useCredentials";

    /**
     * Cached copy of the login switch, kept in step with stored config by toggleCredentials; rows
     * read this field rather than config.
     */
    private boolean m_useCredentials = getUseCredentials();

    private final static String strDefaultFolder = "Music library and foobar2000 data";
    private final static String varSpecificFolder = "ftp.specificFolder";
    /**
     * Radio choice in the folder dialog: 0 for the default folder, 1 for a custom one, -1 before
     * the dialog has opened.
     */
    private int m_editFolderChoice = -1;

    /**
     * Row positions are list indices; the folder row is last, so shortening the count drops only
     * that row.
     */
    private static final int row_toggle = 0, row_readOnly = 1, row_credentials = 2, row_credentials_user = 3, row_credentials_password = 4, row_folder = 5;

    /**
     * First run shows five rows, positions 0 to 4, so the shared folder row cannot be reached
     * then.
     */
    private final static int row_total = 6, row_total_firstrun = 5;

    private final boolean m_firstRun;
    public FTPServerPage() {
        // Read once at construction and kept in a final field, so the row count and footer stay
        // fixed for this page.
        m_firstRun = foobar2000instance.firstRunInProgress;
        if (m_firstRun) {
            // During first run write access is switched on, so the read-only switch starts off.
            Utility.setConfigBool(varCanWrite, true);
        }
    }

    @Override
    protected int list_getCount() {
        return m_firstRun ? row_total_firstrun : row_total;
    }

    private View importView(View cv, int id, int layout, ViewGroup parent) {
        // Reuses the recycled view only when its id matches the wanted row kind; toggle and text
        // rows use different layouts, so any other view is replaced by a fresh inflate.
        if (cv != null && cv.getId() == id) return cv;
        return getLayoutInflater().inflate(layout, parent, false);
    }

    private static boolean getUseCredentials() {
        Boolean v = Utility.getConfigBool(varCredentials);
        // An explicit stored choice wins; otherwise login is inferred, e.g. user "anonymous" with
        // an empty password gives false, while any other name or any non-empty password gives
        // true.
        if (v != null) {
            return v;
        }

        //No stored setting: assume login is required if non-default credentials are set
        return Utility.getConfigString(varUserName, userNameDefault).equals(userNameDefault) == false || Utility.getConfigString(varPassword, "").isEmpty() == false;
    }

    private View row_text(View cv, ViewGroup parent, String label, String text) {
        View v = importView(cv, R.id.prefs_advanced_row_string, R.layout.prefs_advanced_row_string, parent);
        ((TextView) v.findViewById(R.id.textView)).setText(label);
        TextView value = v.findViewById(R.id.value);
        // An empty value hides the second line entirely instead of leaving a blank line.
        value.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        value.setText(text);
        return v;
    }
    private String strSharedFolder() {
        String strFolder = Utility.getConfigString(varSpecificFolder, "");
        // An empty stored path means the default shared area.
        if (strFolder.isEmpty()) return strDefaultFolder;
        String path = Utility.pathToDisplay(strFolder);
        // Converts the stored path to display form and lets DetectStorage name it against the
        // activity's storage folders.
        return DetectStorage.autoFolderName(path, DetectStorage.getStorageFolders(getActivity()));
    }

    @Override
    protected View list_getView(int position, View cv, ViewGroup parent) {
        View v = null;
        switch (position) {
            case row_toggle: {
                // While running, the label gains a second line with the server address.
                v = importView(cv, R.id.prefs_advanced_row, R.layout.prefs_advanced_row_toggle, parent);
                ((TextView) v.findViewById(R.id.textView)).setText(Utility.FTPisRunning() ? "Server running\n" + Utility.FTPaddress() : "Server running");
                CompoundButton w = v.findViewById(R.id.switcher);
                w.setChecked(Utility.FTPisRunning());
                // Toggle layouts are shared by three positions, so the listener is reassigned on
                // every bind to match this row.
                w.setOnCheckedChangeListener(this::toggleRunning);
            }
            break;
            case row_readOnly: {
                v = importView(cv, R.id.prefs_advanced_row, R.layout.prefs_advanced_row_toggle, parent);
                ((TextView) v.findViewById(R.id.textView)).setText("Read-only");
                CompoundButton w = v.findViewById(R.id.switcher);
                // Shows the inverse of the stored canWrite flag; an unset flag reads as read-only.
                w.setChecked(Utility.getConfigBool(varCanWrite, false) == false);
                w.setOnCheckedChangeListener(this::toggleReadOnly);
            }
            break;
            case row_credentials: {
                v = importView(cv, R.id.prefs_advanced_row, R.layout.prefs_advanced_row_toggle, parent);
                ((TextView) v.findViewById(R.id.textView)).setText("Require login");
                CompoundButton w = v.findViewById(R.id.switcher);
                w.setChecked(m_useCredentials);
                w.setOnCheckedChangeListener(this::toggleCredentials);
            }
            break;
            case row_credentials_user:
                v = row_text(cv, parent, "User name", Utility.getConfigString(varUserName, userNameDefault));
                break;
            case row_credentials_password:
                // The password itself is never shown; the row only says whether login is in use.
                v = row_text(cv, parent, "Password", m_useCredentials ? "Click to edit" : "none");
                break;
            case row_folder:
                v = row_text(cv, parent, "Shared folder", strSharedFolder());
                break;
        }
        if (v != null) {
            // Disabling the label, value and switch greys the row; ids absent from a given layout
            // come back null and are skipped.
            boolean clickable = is_interactive(position);
            for(int id : new int[] {R.id.textView, R.id.value, R.id.switcher}) {
                View w = v.findViewById(id);
                if (w != null) {
                    w.setEnabled(clickable);
                }
            }
        }
        return v;
    }

    private void toggleCredentials(CompoundButton v, boolean state) {
        // Field and config change together, then the user and password rows are redrawn because
        // their enabled state and text depend on this flag.
        m_useCredentials = state;
        Utility.setConfigBool(varCredentials, state);
        list_refreshItem(row_credentials_user);
        list_refreshItem(row_credentials_password);
    }

    private void toggleReadOnly(CompoundButton v, boolean state) {
        // Stored inverted: switch on means canWrite false.
        Utility.setConfigBool(varCanWrite, state == false);
    }

    private void toggleRunning(CompoundButton v, boolean state) {
        String ip = null;
        // Starting needs a local IP address; with none the switch is put back off and the server
        // is left untouched.
        if (state) {
            ip = Utility.deviceIPAddress();
            if (ip == null) {
                v.setChecked(false);
                Utility.toastMessage("No local network detected!", false);
                return;
            }
        }
        Utility.FTPtoggle(state, ip);
        // Checks the server's actual state after toggling; if it did not change, the switch is
        // reverted to match, otherwise every row is redrawn to lock or unlock it and show the
        // address.
        if (Utility.FTPisRunning() == state) {
            onRunningChangedEx(true);
        } else {
            v.setChecked(!state);
        }
    }

    private void setUserName(String v) {
        Utility.setConfigString(varUserName, v);
        list_refreshItem(row_credentials_user);
    }
    private void setPassword(String v) {
        Utility.setConfigString(varPassword, v);
        list_refreshItem(row_credentials_password);
    }
    /**
     * Popup is seeded with the current name; the entered text goes to setUserName, which stores it
     * and redraws the row.
     */
    private void editUserName() {
        Utility.EditTextPopup(getActivity(), "FTP user name", Utility.getConfigString(varUserName, userNameDefault), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, this::setUserName);
    }
    private void editPassword() {
        Utility.EditTextPopup(getActivity(), "FTP password", Utility.getConfigString(varPassword, ""), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, this::setPassword);
    }

    private boolean is_interactive(int position) {
        // While the server runs only the start/stop row stays active, so every setting row is
        // locked until it is stopped.
        if (position != row_toggle && Utility.FTPisRunning()) return false;
        // User and password rows additionally need login turned on.
        if (m_useCredentials == false && (position == row_credentials_user || position == row_credentials_password)) return false;
        return true;
    }
    @Override
    protected boolean list_itemClickable(int position) {
        return is_interactive(position);
    }

    private boolean list_itemLongClicked(int position, View view) {
        // Long-press on the running server row copies its address; returning false for other rows
        // leaves the press unhandled.
        if (position == row_toggle && Utility.FTPisRunning()) {
            String address = Utility.FTPaddress();
            Utility.SetClipboardString(address);
            Utility.toastMessage("Address copied to clipboard:\n" + address, false);
            return true;
        }
        return false;
    }

    private void editFolder() {
        final String items[] = {strDefaultFolder, "Specify other folder"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Shared folder");
        // Preselects the custom option whenever a folder path is stored.
        m_editFolderChoice = Utility.getConfigString(varSpecificFolder, "").isEmpty() ? 0 : 1;
        // Picking an item only updates the field; nothing is saved until OK.
        builder.setSingleChoiceItems(items, m_editFolderChoice, (dialog, which) -> m_editFolderChoice = which);
        builder.setPositiveButton("OK", (dialog, which) -> {
            switch (m_editFolderChoice) {
                case 0: {
                    // Clearing the path reverts to the default folder.
                    Utility.setConfigString(varSpecificFolder, "");
                    list_refreshItem(row_folder);
                }
                break;
                case 1: {
                    // The stored path changes only if the picker calls back into didPickFolder.
                    handlePickFolder();
                }
                break;
            }
        });
        builder.show();
    }

    @Override
    protected void list_itemClicked(int position, View view) {
        // Same gate as list_itemClickable, so a disabled row ignores the click.
        if (is_interactive(position)) {
            switch (position) {
                case row_toggle:
                case row_credentials:
                case row_readOnly:
                    ((CompoundButton) view.findViewById(R.id.switcher)).toggle();
                    break;
                case row_credentials_user:
                    editUserName();
                    break;
                case row_credentials_password:
                    editPassword();
                    break;
                case row_folder:
                    editFolder();
                    break;
            }
        }
    }

    public static void start(Fb2kMenuContext ctx) {
        ctx.pushView(new FTPServerPage());
    }

    @Override
    protected Adapter headerItems() {
        HeaderBuilder h = headerBuilder("FTP Server");
        h.addHelp(v -> Utility.FTPOpenHelp());
        return h.build();
    }

    @Override
    protected int getViewResource() {
        return R.layout.page_generic;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        Utility.applyColorsToDialog(mRootView);
        setOnItemLongClickListener(this::list_itemLongClicked);
        if (m_firstRun) {
            setFooterFirstRun(this::firstRunPrev, this::firstRunNext);
        }
        // Initial redraw of every row against the server's current state.
        onRunningChangedEx(false);
    }

    private void firstRunPrev(View v) {
        returnToParent();
    }
    private void firstRunNext(View v) {
        // Next pushes the closing first-run page with a note on where to find the feature later.
        pushView(new FirstRunDone("You can access the FTP Server feature later through the Tools menu."));
    }

    private void didPickFolder(String newFolder) {
        Utility.setConfigString(varSpecificFolder, newFolder);
        list_refreshItem(row_folder);
    }

    private void handlePickFolder() {
        Utility.PickFolderArgs args = new Utility.PickFolderArgs();
        args.context = new Fb2kMenuContext(this);
        args.title = "Choose shared folder";
        // Asks for a writable folder, starting at the stored path, or at an empty path when the
        // default is in use.
        args.forWriting = true;
        args.initialPath = Utility.getConfigString(varSpecificFolder, "");
        args.callback = this::didPickFolder;
        Utility.PickFolder(args);
    }

    private static int intFromEdit(EditText e) {
        try {
            String s = e.getText().toString();
            // Empty or unparsable text yields 0.
            if (!s.isEmpty()) return Integer.parseInt(s);
        } catch (Exception e2) {
        }
        return 0;
    }

    private void onRunningChangedEx(boolean animated) {
        // Does nothing before the root view exists; otherwise redraws all six positions one by
        // one.
        if (mRootView != null) {
            for(int i =0; i<row_total; ++i) {
                list_refreshItem(i);
            }
        }
    }

    @Override
    public void onHidden() {
        super.onHidden();
        // Leaving the page shuts the server down unless persist is set.
        autoStopServer();
    }
    private void autoStopServer() {
        //Stop the FTP server unless it is set to persist
        if (Utility.FTPisRunning() && !Utility.getConfigBool("ftp.server.persist", false)) {
            Utility.FTPtoggle(false, null);
            Utility.toastMessage("FTP server has been shut down", false);
            onRunningChangedEx(false);
        }
    }
    @Override
    public void onDisposed() {
        super.onDisposed();
        // When onHidden already stopped the server, FTPisRunning is false here and nothing more
        // happens.
        autoStopServer();
    }
}
