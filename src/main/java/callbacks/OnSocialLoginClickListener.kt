/*
 * A single-method callback for the Google button of the social login box.
 */
package callbacks

/** Told when the Google entry of a [com.evlemex.customViews.SocialLoginBox] is tapped. */
interface OnSocialLoginClickListener {
    fun onSocialLoginGoogleClicked()
}
