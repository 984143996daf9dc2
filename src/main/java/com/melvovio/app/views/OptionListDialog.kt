/*
 * Shows options in a plain system list dialog and reports the one tapped.
 */
package com.melvovio.app.views

import android.app.AlertDialog
import android.content.Context

import com.melvovio.app.utils.PickerOption

object OptionListDialog {

    /**
     * Lists each option's title. Choosing one closes the dialog and calls back with its id.
     */
    fun show(context: Context, options: List<PickerOption>, onSelected: (Int, PickerOption) -> Unit) {
        val titles = options.map { it.title }.toTypedArray()
        AlertDialog.Builder(context)
            .setItems(titles) { _, which -> onSelected(options[which].id, options[which]) }
            .show()
    }
}
