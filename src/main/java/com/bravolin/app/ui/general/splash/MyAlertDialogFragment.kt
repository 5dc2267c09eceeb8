/*
 * Builds a fixed-text update prompt. Its one button hands control back to the hosting splash
 * screen to open the store listing, and that screen creates it through newInstance.
 */
package com.bravolin.app.ui.general.splash

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.bravolin.app.R

class MyAlertDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity()).setTitle("تحديث جديد").setIcon(R.drawable.logo_small)
        val dialog = builder
            .setMessage("نسخة جديدة من التطبيق مع ميزات جديدة متاحة الآن للتحديث!")
            .setPositiveButton("Upgrade Now") { _, _ ->
                (getActivity() as SplashActivity).openPlayStore()
            }.create()
        return dialog
    }

    companion object {
        fun newInstance(): MyAlertDialogFragment {
            return MyAlertDialogFragment()
        }
    }
}
