package com.belrevex.magiccallrecorderfree;

import android.app.Activity;

public class UnlockApp extends Activity {
}
