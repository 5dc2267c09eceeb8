/*
 * Shows the bookings tab by inflating fragment_nav_bookings through the Fragment layout
 * constructor, with no logic of its own.
 */
package com.bravolin.app.ui.navigation.bookings

import androidx.fragment.app.Fragment
import com.bravolin.app.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class NavBookingsFragment : Fragment(R.layout.fragment_nav_bookings)
