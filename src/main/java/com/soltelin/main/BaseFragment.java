package com.soltelin.main;

import android.support.v4.app.Fragment;

/**
 * Common base of the two list tabs.
 */
public class BaseFragment extends Fragment {
}
