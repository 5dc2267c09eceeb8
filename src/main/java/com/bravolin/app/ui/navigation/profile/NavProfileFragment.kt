package com.bravolin.app.ui.navigation.profile

/**
 * Fragment argument keys; nothing shown reads them.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
