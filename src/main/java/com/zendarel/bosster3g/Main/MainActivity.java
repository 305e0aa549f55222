package com.zendarel.bosster3g.Main;

import android.app.Activity;

public class MainActivity extends Activity {

}
