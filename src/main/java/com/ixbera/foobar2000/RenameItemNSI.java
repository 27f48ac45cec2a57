/*
 * Shows a single-field text editor that is pushed onto the navigation stack through run, which
 * fills the fields before the view is built. The lowercased prompt chooses the layout and becomes
 * a title-cased header, and editClass chooses the keyboard type. When fallbackMessage is given, a
 * message replaces the description and old-value views. Each edit updates mCurrentValue, and OK
 * hands that value to the callback and pops this item.
 */
package com.ixbera.foobar2000;

import android.text.InputType;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

public final class RenameItemNSI extends NavStackItemLite {
    /**
     * prompt must be non-null because it is lowercased here; text serves as both the starting
     * value and the old value shown.
     */
    static void run(Fb2kMenuContext context, String text, String description, Callback callback, String prompt, String editClass, String fallbackMessage) {
        RenameItemNSI nsi = new RenameItemNSI();
        nsi.mCurrentValue = text;
        nsi.mOldValue = text;
        nsi.mDescription = description;
        nsi.mCallback = callback;
        nsi.mPrompt = prompt.toLowerCase();
        nsi.m_editClass = editClass;
        nsi.m_fallbackMessage = fallbackMessage;
        context.pushView(nsi);
    }

    private String mPrompt;
    private String mCurrentValue;
    private String mOldValue;
    private String mDescription;
    private String m_editClass;
    private String m_fallbackMessage;

    private Callback mCallback;

    interface Callback {
        void onRenameOK(String str);
    }

    @Override
    protected int getViewResource()
    {
        // A fallback message takes priority over the "edit" prompt check.
        if (m_fallbackMessage != null)
        {
            return R.layout.rename_item_custommsg;
        }
        else if (mPrompt.equals("edit") || mPrompt.startsWith("edit "))
        {
            // This matches the prompt "edit" and prompts starting with "edit ", but not a word
            // such as "editor".
            return R.layout.rename_item_edit;
        }
        else
        {
            return R.layout.rename_item;
        }
    }
    
    protected Adapter headerItems()
    {
        StringBuilder caption = new StringBuilder();
        
        // Title-cases each word, so "enter url" becomes "Enter URL". Runs of spaces produce empty
        // parts, which are skipped so the caption never gets double spaces.
        for(String component : mPrompt.split(" "))
        {
            if (!component.isEmpty())
            {
                if (caption.length() > 0)
                {
                    caption.append(" ");
                }
                if (component.toLowerCase().equals("url"))
                {
                    caption.append("URL");
                }
                else
                {
                    caption.append(component.substring(0, 1).toUpperCase());
                    caption.append(component.substring(1));
                }
            }
        }

        HeaderBuilder hb = headerBuilder(caption.toString());
        return hb.build();
    }

    public void onViewCreated() {
        Utility.applyColorsToDialog(mRootView);

        mRootView.findViewById(R.id.buttonOK).setOnClickListener((self) -> onOK());

        if (m_fallbackMessage == null) {
            {
                final TextView description = (TextView) (mRootView.findViewById(R.id.description));
                // Some layouts lack these views, so each lookup is null-checked. mDescription must
                // be non-null whenever there is no fallback message.
                if (description != null)
                {
                    if ( !mDescription.isEmpty() )
                    {
                        description.setVisibility(View.VISIBLE);
                        description.setText(mDescription);
                    }
                    else
                    {
                        description.setVisibility(View.GONE);
                        description.setText("");
                    }

                }
            }
            {
                final TextView oldName = (TextView) (mRootView.findViewById(R.id.oldName));
                if (oldName != null)
                {
                    oldName.setText(mOldValue);
                }
            }

        } else {
            final TextView msg = (TextView) (mRootView.findViewById(R.id.message));
            if (msg != null)
            {
                msg.setText(m_fallbackMessage);
            }
        }

        EditText editText = ((EditText) (mRootView.findViewById(R.id.editText)));

        // A switch on a String throws if the value is null, so editClass must be non-null. Values
        // not listed keep the input type from the layout.
        switch (m_editClass) {
            case "password":
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case "integer":
            case "number":
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "URL":
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            case "noAutoCorrect":
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
        }
        // The text is set before the watcher is attached, so mCurrentValue already equals the
        // initial text either way.
        editText.setText(mCurrentValue);
        editText.addTextChangedListener(Utility.textWatcherLite((s) -> mCurrentValue = s));
    }

    /**
     * The keyboard is hidden before the pop. The callback receives the text as last edited, or the
     * original text if nothing changed.
     */
    private void onOK() {
        getActivity().hideSoftKeyboard();
        mCallback.onRenameOK(mCurrentValue);
        mStack.get().popItem(this);
    }

}
