/*
 * Shows a warning dialog whose text is kept in the fragment arguments, so the text survives
 * recreation. Callers build it through newInstance with the message.
 */
package com.bravolin.app.ui.main

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.bravolin.app.R

class InActiveDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setTitle("Attention")
            .setIcon(R.drawable.ic_warn)
            .setMessage(
                arguments?.getString("message", "In active account")
                )
            .create()
    }

    companion object {
        fun newInstance(message: String?): InActiveDialog {
            val dialog = InActiveDialog()
            val bundle = Bundle()
            bundle.putString("message", message)
            dialog.arguments = bundle
            return dialog
        }
    }

}
