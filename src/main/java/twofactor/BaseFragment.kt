package twofactor

import androidx.annotation.LayoutRes
import login.AuthBaseFragment

/** Hilt base of the two-factor screen; the same as [AuthBaseFragment]. */
abstract class BaseFragment(@LayoutRes layoutId: Int) : AuthBaseFragment(layoutId)
