package com.ixbera.foobar2000;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Engine stand-in: the option lists and choices behind PrefsAdvanced, over Engine.OptionList.
 */
@Implements(value = PrefsAdvanced.class, isInAndroidSdk = false)
public class ShadowPrefsAdvanced {
    @RealObject PrefsAdvanced real;

    private static Engine.Option row(long options, int index) {
        final Engine.OptionList l = Engine.get(options, Engine.OptionList.class);
        return l == null || index < 0 || index >= l.rows.size() ? null : l.rows.get(index);
    }
    private static Engine.Choices choices(long h) { return Engine.get(h, Engine.Choices.class); }

    @Implementation protected static long makeOptionList(String search) { return Engine.makeOptionList(search); }
    @Implementation protected static String optionType(long options, int index) { final Engine.Option o = row(options, index); return o == null ? "" : o.type; }
    @Implementation protected static String optionName(long options, int index) { final Engine.Option o = row(options, index); return o == null ? "" : o.name; }
    @Implementation protected static String optionEditPrompt(long options, int index) { return optionName(options, index); }
    @Implementation protected static long integerGet(long options, int index) { final Engine.Option o = row(options, index); return o == null ? 0 : Engine.getConfigInt(o.key, Integer.parseInt(o.def)); }
    /** Values outside the row's range are brought into it. */
    @Implementation protected static void integerSet(long options, int index, long value) {
        final Engine.Option o = row(options, index);
        if (o != null) Engine.setConfig(o.key, Long.toString(Math.max(o.min, Math.min(o.max, value))));
    }
    @Implementation protected static String optionStyle(long options, int index) { final Engine.Option o = row(options, index); return o == null ? "" : o.style; }
    @Implementation protected static long optionMin(long options, int index) { final Engine.Option o = row(options, index); return o == null ? 0 : o.min; }
    @Implementation protected static long optionMax(long options, int index) { final Engine.Option o = row(options, index); return o == null ? 0 : o.max; }
    @Implementation protected static long optionIncrement(long options, int index) { final Engine.Option o = row(options, index); return o == null ? 1 : o.increment; }
    /** Shows the value as it is kept: brought into the row's range. */
    @Implementation protected static String optionFormatInt(long options, int index, long value) {
        final Engine.Option o = row(options, index);
        if (o == null) return Long.toString(value);
        final long kept = o.max > o.min ? Math.max(o.min, Math.min(o.max, value)) : value;
        return kept + (o.unit.isEmpty() ? "" : " " + o.unit);
    }
    @Implementation protected static String stringGet(long options, int index) { final Engine.Option o = row(options, index); return o == null ? "" : o.value(); }
    @Implementation protected static void stringSet(long options, int index, String value) { final Engine.Option o = row(options, index); if (o != null) Engine.setConfig(o.key, value); }
    @Implementation protected static String stringGetDisplay(long options, int index) { return stringGet(options, index); }
    @Implementation protected static String buttonText(long options, int index) { final Engine.Option o = row(options, index); return o == null ? "" : o.text; }
    @Implementation protected static String choicesValue(long options, int index) { final Engine.Option o = row(options, index); return o == null ? "" : o.labels[o.choice()]; }
    @Implementation protected static boolean booleanGet(long options, int index) { final Engine.Option o = row(options, index); return o != null && Engine.getConfigBool(o.key, o.def.equals("1")); }
    @Implementation protected static void booleanSet(long options, int index, boolean value) { final Engine.Option o = row(options, index); if (o != null) Engine.setConfig(o.key, value ? "1" : "0"); }
    @Implementation protected static String buttonStatus(long options, int index) { final Engine.Option o = row(options, index); return o == null || o.status == null ? "" : o.status.get(); }
    @Implementation protected static String buttonDetail(long options, int index) {
        final Engine.Option o = row(options, index);
        return o != null && o.key != null ? Engine.getConfigString(o.key, "") : "";
    }
    @Implementation protected void buttonPressed(long options, int index, int code) {
        final Engine.Option o = row(options, index);
        if (o != null && o.press != null) o.press.accept(real, code);
    }
    @Implementation protected static long makeChoices(long options, int index) {
        final Engine.Option o = row(options, index);
        if (o == null || !o.type.equals("choices")) return 0;
        return Engine.newHandle(new Engine.Choices(o.labels, o.choice(), i -> Engine.setConfig(o.key, o.values[i])));
    }
    @Implementation protected static int choiceCount(long h) { final Engine.Choices c = choices(h); return c == null ? 0 : c.labels.length; }
    @Implementation protected static String getChoice(long h, int index) { final Engine.Choices c = choices(h); return c == null ? "" : c.labels[index]; }
    @Implementation protected static int getChoiceSelection(long h) { final Engine.Choices c = choices(h); return c == null ? -1 : c.selection; }
    @Implementation protected static void setChoiceSelection(long h, int choice) {
        final Engine.Choices c = choices(h);
        if (c == null) return;
        c.selection = choice;
        c.onSet.accept(choice);
    }
    @Implementation protected void advPrefsExiting() {}
    @Implementation protected void onHelp() {
        MessageBoxNSI.start(new Fb2kMenuContext(real), "Settings", "Tap a setting to change it; the search box finds settings by name.");
    }
}
