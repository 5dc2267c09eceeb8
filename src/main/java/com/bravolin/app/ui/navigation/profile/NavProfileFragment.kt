/*
 * Fragment that shows a fixed layout passed to the Fragment constructor and has no behaviour of
 * its own.
 */
package com.bravolin.app.ui.navigation.profile

import androidx.fragment.app.Fragment
import com.bravolin.app.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class NavProfileFragment : Fragment(R.layout.fragment_nav_profile)
