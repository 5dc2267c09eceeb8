package com.bravolin.app.ui.navigation.messages

import androidx.fragment.app.Fragment
import com.bravolin.app.R

class NavMessagesFragment : Fragment(R.layout.fragment_nav_messages)
