package app.ui2

import androidx.fragment.app.Fragment
import o0.m_2

object NavControllerUtils {

    /**
     * Возвращает [m_2] из [q0.b.a], но только если
     * текущий destination соответствует [destinationId].
     * Иначе возвращает null.
     */
    fun findNavControllerForDestination(
        destinationId: Int,
        fragment: Fragment
    ): m_2? {
        val currentDestination = q0.b.a(fragment).f()
        // A null current destination also yields null, the same as a mismatch.
        return if (currentDestination?.s == destinationId) {
            q0.b.a(fragment)
        } else {
            null
        }
    }

}
