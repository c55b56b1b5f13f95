package app.ui

/** A state kept on a view under the view_state_tag key (see setTagData), apart from its plain tag. */
class ViewState
