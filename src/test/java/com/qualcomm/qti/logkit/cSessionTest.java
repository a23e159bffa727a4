package com.qualcomm.qti.logkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;

import java.io.File;

public class cSessionTest extends cAppTest
{
    // J2: the Start control starts the enabled OnStart logs; Diag writes its .isf chunk
    @Test
    public void StartControlStartsSession()
    {
        StartApp();
        mActivity.findViewById(R.id.StartStop).performClick();
        WaitForService(120);
        Idle();
        assertEquals("Stop", ((Button) mActivity.findViewById(R.id.StartStop)).getText().toString());
        assertTrue(new File(SHARED, "Diag0.isf").length() > 0);
        assertTrue(new File(SHARED, "SystemInfo0.txt").length() > 0);
    }
}
