/*
 * Serves as one click handler for several login and recovery screens: the switchCase given at
 * construction picks the branch, and param is cast to that branch's type. Depending on the branch,
 * a click cancels a dialog, opens the terms page, launches an email app, navigates or pops back,
 * or toggles password visibility.
 */
package app.login

import android.app.Dialog
import android.content.Intent
import android.view.View
import com.evlemex.R
import com.evlemex.customViews.RecaptchaLogoView
import com.evlemex.feature_auth.presentation.checkEmail.AuthPasswordRecoveryCheckEmailFragment
import com.evlemex.feature_auth.presentation.recoveryFinish.AuthPasswordRecoveryFinishFragment
import com.evlemex.feature_auth.presentation.recoveryStepOne.AuthPasswordRecoveryStepOneFragment
import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment
import app.locale.ExternalLinkHelper
import app.ui2.NavControllerUtils

/**
 * param must match the type cast in the branch chosen by switchCase, or the click throws a
 * ClassCastException.
 */
class SwitchClickListener(private val param: Any, private val switchCase: Int) : View.OnClickListener {

    override fun onClick(v: View) {

        if (switchCase == 0) {
            val dialog = param as Dialog

            dialog.cancel()
        } else if (switchCase === 1) {
            val view = param as RecaptchaLogoView

            val sPoliciesTerms = "https://policies.google.com/terms"

            // The recaptcha view's context is used to open the terms page outside the app.
            ExternalLinkHelper.openUrlExternally(view.getContext(), sPoliciesTerms)
        } else if (switchCase === 2) {
            val fragment = param as AuthPasswordRecoveryCheckEmailFragment


            val context = fragment.requireContext()
            val intent: Intent

            // Any exception from starting the activity, such as no app handling the email
            // category, is swallowed and the click then does nothing.
            try {
                intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_APP_EMAIL)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (exception: Exception) {

            }
        } else if (switchCase === 3) {
            val fragment = param as AuthPasswordRecoveryFinishFragment

            // If no controller is found, the safe call skips navigation.
            val navController = NavControllerUtils.findNavControllerForDestination(R.id.recoveryFinishFragment, fragment)

            navController?.navigate(R.id.action_recoveryFinish_to_login, null)
        } else if (switchCase === 4) {
            val fragment = param as AuthPasswordRecoveryStepOneFragment

            val navController = NavControllerUtils.findNavControllerForDestination(2131296383, fragment)
            // A null controller means popBackStack is skipped.
            navController?.popBackStack()

        } else {
            val fragment = param as AuthRegisterFragment

            val state = fragment.viewModel.isPasswordVisible
            // Flip the boolean state with a compare-and-set retry loop.
            while (true) {
                val current = state.value
                val next = !(current as Boolean)
                if (state.compareAndSet(current, next)) {
                    break
                }
            }

        }

    }
}
