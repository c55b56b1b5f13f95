/*
 * Stores a ViewState on a view under the view_state_tag id.
 */
package app.ui

import android.view.View

fun View.setTagData(state: ViewState) = setTag(R.id.view_state_tag, state)
