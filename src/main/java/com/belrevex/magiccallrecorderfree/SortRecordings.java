package com.belrevex.magiccallrecorderfree;

import android.app.Activity;

public class SortRecordings extends Activity {
}
