package com.dravaza.englishgrammar;

import android.app.Activity;

/** A screen that the app starts by Intent; the first commit holds nothing of it. */
public class DailyCurrentAffairsResult extends Activity {
}
