package app.ui2

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

object NavControllerUtils {

    /**
     * Возвращает [NavController] из [NavHostFragment.findNavController], но только если
     * текущий destination соответствует [destinationId].
     * Иначе возвращает null.
     */
    fun findNavControllerForDestination(
        destinationId: Int,
        fragment: Fragment
    ): NavController? {
        val currentDestination = NavHostFragment.findNavController(fragment).currentDestination
        // A null current destination also yields null, the same as a mismatch.
        return if (currentDestination?.id == destinationId) {
            NavHostFragment.findNavController(fragment)
        } else {
            null
        }
    }

}
