package com.lantatro.simpleplaying.niceshooter;

import android.app.Activity;

/**
 * Stand-in for the game engine's player activity, not rebuilt here.
 */
public class PTPlayer extends Activity {
}
