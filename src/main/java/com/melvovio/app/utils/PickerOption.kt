/*
 * One selectable choice: an id and the title a list shows for it.
 */
package com.melvovio.app.utils

class PickerOption(val id: Int, val title: String)
