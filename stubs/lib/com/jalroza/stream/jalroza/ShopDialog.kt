// Stand-in for the shop (Premium plans and credits, bought through the store's billing, which nothing here
// serves): it says purchases are unavailable. Nothing is ever bought, so every premium check stays in force.
package com.jalroza.stream.jalroza

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class ShopDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle("Shop")
            .setMessage("Purchases are not available on this device.")
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
