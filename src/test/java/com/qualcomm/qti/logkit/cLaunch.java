/*
 * Starts the app as the other tests do and prints the visible screen as text, one line per visible
 * control, asserting nothing.
 */
package com.qualcomm.qti.logkit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

/**
 * The app's start on this machine: Robolectric hosts it (see cAppTest) with the LKCore stand-in
 * running, and the filled screen is printed. Not a test: run it with
 * mvn -q test -Dtest=cLaunch
 */
public class cLaunch extends cAppTest
{
    @Test
    public void Launch()
    {
        StartApp();
        Print(mActivity.getWindow().getDecorView(), "");
    }

    static void Print(View view, String indent)
    {
        // An invisible view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // A spinner prints only its selection; a spinner with nothing selected prints nothing,
        // since it is neither a button nor a text view.
        if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null)
            System.out.println(indent + "[" + ((Spinner) view).getSelectedItem() + " v]");
        else if (view instanceof CompoundButton)
            System.out.println(indent + (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
                    + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText() + (view.isClickable() ? " (button)" : ""));
        // Spinners are not descended into, so their item views never print; the indent is passed
        // down unchanged, so the output is flat.
        if (view instanceof ViewGroup && !(view instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                Print(((ViewGroup) view).getChildAt(i), indent);
    }
}
